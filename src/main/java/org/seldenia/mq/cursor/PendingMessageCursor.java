/*
 * Declares the contract for a pending-message cursor: memory accounting with a high-water mark
 * behind hasSpace, an optional cache, a maximum batch size, and a duplicate audit with producer
 * and depth limits. Iteration goes through reset, hasNext, next, remove() and release, while new
 * messages enter through addMessageLast and addMessageFirst and size and isEmpty report how many
 * are pending.
 */
package org.seldenia.mq.cursor;

import java.io.IOException;

import org.seldenia.mq.audit.MessageAuditWithNoSync;
import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.usage.MemoryUsage;

public interface PendingMessageCursor {

    public void setMemoryUsage(MemoryUsage memoryUsage);

    public MemoryUsage getMemoryUsage();

    public boolean isUseCache();

    public void setUseCache(boolean useCache);

    public boolean isEnableAudit();

    public int getMaxBatchSize();

    public void setMaxBatchSize(int maxBatchSize);

    public MessageAuditWithNoSync getMessageAudit();

    public void setMessageAudit(MessageAuditWithNoSync messageAudit);

    public void setMaxProducersToAudit(int maxProducersToAudit);

    public int getMaxProducersToAudit();

    public void setMaxAuditDepth(int maxAuditDepth);

    public int getMaxAuditDepth();

    public void setEnableAudit(boolean enableAudit);

    public boolean isEmpty();

    public boolean isEmtpy(String container);

    public void reset() throws IOException;

    public void release();

    public void addMessageLast(Message node);

    public void addMessageFirst(Message node);

    public void remove(Message node);

    public int getUsageHighWaterMark();

    public void setUsageHighWaterMark(int usageHighWaterMark);

    public boolean hasSpace();

    public int size() throws IOException;

    public void clear() throws IOException;

    public boolean isCacheEnabled();

    public boolean hasNext();

    public Message next();

    public void remove();
}
