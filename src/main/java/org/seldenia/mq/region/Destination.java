/*
 * Contract for a message destination that runs as a Service and as a Task. It covers sending
 * within a JDBC connection, acknowledgement and lifecycle notifications (sent, delivered,
 * consumed, discarded), browsing, and the tuning properties that BaseDestination stores.
 */
package org.seldenia.mq.region;

import java.io.IOException;
import java.sql.Connection;

import org.seldenia.mq.Service;
import org.seldenia.mq.management.DestinationStatistics;
import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.protocol.OutboundMessage;
import org.seldenia.mq.store.MessageStore;
import org.seldenia.mq.thread.Task;
import org.seldenia.mq.usage.MemoryUsage;

public interface Destination extends Service, Task {

    /**
     * The sender supplies the JDBC Connection together with a callback that commits on a
     * connection, so a send can be tied to the caller's database work.
     */
    void send(Connection connection, ConnectionCommitCallback connectionCommitCallback, OutboundMessage message)
                                                                                                                throws Exception;

    void acknowledge(final Message ack) throws IOException;

    void messageSent(Message defaultMessage);

    void messageDelivered(Message defaultMessage);

    /**
     * Unlike the other notifications, this one takes only the message id, not the Message.
     */
    void messageConsumed(String messageId) throws IOException;

    void messageDiscarded(Message defaultMessage);

    String getDestinationName();

    MessageStore getMessageStore();

    boolean isDisposed();

    void dispose();

    Message[] browse();

    DestinationStatistics getDestinationStatistics();

    MemoryUsage getMemoryUsage();

    int getMaxProducersToAudit();

    void setMaxProducersToAudit(int maxProducersToAudit);

    int getMaxAuditDepth();

    void setMaxAuditDepth(int maxAuditDepth);

    boolean isEnableAudit();

    void setEnableAudit(boolean enableAudit);

    boolean isActive();

    int getMaxPageSize();

    void setMaxPageSize(int maxPageSize);

    boolean isUseCache();

    void setUseCache(boolean useCache);

    int getCursorMemoryHighWaterMark();

    void setCursorMemoryHighWaterMark(int consumerMemoryHighWaterMark);

}
