/*
 * Contract for a per-destination message store with service lifecycle: adding messages and
 * references over a caller-supplied JDBC connection, fetching, removing, recovering and
 * acknowledging messages by id or sequence, and batching. AbstractMessageStore supplies defaults
 * for several methods, including the asynchronous adds and isEmpty().
 */
package org.seldenia.mq.store;

import java.io.IOException;
import java.sql.Connection;
import java.util.Collection;
import java.util.concurrent.Future;

import org.seldenia.mq.Service;
import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.store.jdbc.TransactionContext;

public interface MessageStore extends Service {
    public abstract void addMessage(Connection connection, Message message) throws IOException;

    /**
     * AbstractMessageStore ignores the hint and forwards to the two-argument form.
     */
    public abstract void addMessage(Connection connection, Message message, boolean canOptimizeHint) throws IOException;

    public abstract boolean checkMessageReferenceExist(Connection connection, Message message) throws IOException;

    public abstract void addMessageReference(Connection connection, Message message) throws IOException;

    /**
     * In AbstractMessageStore the add is done synchronously and an already-completed future is
     * returned.
     */
    public abstract Future<Object> asyncAddQueueMessage(Connection connection, Message message) throws IOException;

    public abstract Future<Object> asyncAddMessage(Connection connection, Message message, boolean canOptimizeHint) throws IOException;

    public abstract Message getMessage(String messageId) throws IOException;

    public abstract void removeMessage(String messageId) throws IOException;

    public abstract void removeAsyncMessage(String messageId) throws IOException;

    public abstract void removeAllMessages() throws IOException;

    /**
     * Recovered rows are handed to the listener; the caller chooses the status filter, the
     * starting offset in sequenceIds and the maximum number of records.
     */
    public abstract void recover(long[] sequenceIds, int offset, byte status, int maxRecords, MessageRecoveryListener listener) throws IOException;

    public abstract void recoverReference(long messageSequence, final String container, final MessageRecoveryListener listener) throws IOException;

    public abstract int getMessageCount() throws IOException;

    public abstract void resetBatching();

    public abstract void recoverNextMessages(int maxReturned, MessageRecoveryListener listener) throws Exception;

    public abstract void setMessageRetryAttempts(Message... message) throws IOException;

    public abstract byte getMessageStatusForMessageId(String messageId) throws IOException;

    /**
     * Takes a TransactionContext rather than a Connection, so all the ids are acknowledged within
     * that context.
     */
    public abstract void batchAcknowledgeMessage(TransactionContext transactionContext, Collection<String> messageIds) throws IOException;

    public abstract void acknowledgeMessageReference(String messageId, byte status) throws IOException;

    public abstract void dispose();

    public abstract void setBatch(String messageId) throws IOException;

    public abstract void setBatch(Message message);

    public abstract long getLocalStoreSequenceIdForMessageId(String messageId) throws IOException;

    /**
     * AbstractMessageStore answers this as getMessageCount() == 0.
     */
    public abstract boolean isEmpty() throws Exception;
}
