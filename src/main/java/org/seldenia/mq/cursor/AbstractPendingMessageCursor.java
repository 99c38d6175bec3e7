/*
 * Shared state and settings for the pending-message cursors. start() creates the duplicate audit
 * once from the maxAuditDepth and maxProducersToAudit settings, and hasSpace() gates on the memory
 * usage and its high water mark. Filling, sizing and cache control are left abstract for each
 * cursor to supply.
 */
package org.seldenia.mq.cursor;

import org.seldenia.mq.audit.MessageAuditWithNoSync;
import org.seldenia.mq.region.BaseDestination;
import org.seldenia.mq.usage.MemoryUsage;

/**
 * Base of the cursors: memory limit, batch size and the duplicate audit.
 */
public abstract class AbstractPendingMessageCursor implements PendingMessageCursor {

    protected int maxBatchCacheSize = BaseDestination.MAX_PAGE_SIZE;
    protected MemoryUsage memoryUsage;
    protected boolean useCache = true;
    protected MessageAuditWithNoSync audit;
    private boolean enableAudit = true;
    /**
     * Read only when start() builds the audit. Changing it later affects only an audit built by a
     * later start that finds no audit set.
     */
    private int maxAuditDepth = MessageAuditWithNoSync.DEFAULT_WINDOW_SIZE;
    private int maxProducersToAudit = MessageAuditWithNoSync.MAXIMUM_PRODUCER_COUNT;
    private int usageHighWaterMark = 70;
    private boolean started;

    public synchronized void start() throws Exception {
        // An audit passed to setMessageAudit beforehand is kept rather than replaced. stop() does
        // not clear the audit, so a restart reuses the same one and its history. With enableAudit
        // false and none set, audit stays null.
        if (!started && enableAudit && null == audit) {
            audit = new MessageAuditWithNoSync(maxAuditDepth, maxProducersToAudit);
        }
        started = true;
    }

    public synchronized void stop() throws Exception {
        started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public abstract void fillBatch();

    public abstract void decrementSize();

    public abstract void decrementSize(int count);

    public abstract void setCacheEnabled(boolean cacheEnabled);

    /**
     * True while memory usage is below the high water mark, or when no memory usage is set.
     */
    public boolean hasSpace() {
        // The comparison is strict. With the mark at 70, usage at 69 percent still has space,
        // while usage at 70 percent does not.
        return null == memoryUsage || memoryUsage.getPercentUsage() < usageHighWaterMark;
    }

    public void setMemoryUsage(MemoryUsage memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public MemoryUsage getMemoryUsage() {
        return memoryUsage;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public boolean isEnableAudit() {
        return enableAudit;
    }

    public void setEnableAudit(boolean enableAudit) {
        this.enableAudit = enableAudit;
    }

    public int getMaxBatchSize() {
        return maxBatchCacheSize;
    }

    public void setMaxBatchSize(int maxBatchSize) {
        this.maxBatchCacheSize = maxBatchSize;
    }

    public MessageAuditWithNoSync getMessageAudit() {
        return audit;
    }

    /**
     * Call before start() to supply a shared audit; afterwards it replaces the audit start()
     * built.
     */
    public void setMessageAudit(MessageAuditWithNoSync messageAudit) {
        this.audit = messageAudit;
    }

    public int getMaxProducersToAudit() {
        return maxProducersToAudit;
    }

    public void setMaxProducersToAudit(int maxProducersToAudit) {
        this.maxProducersToAudit = maxProducersToAudit;
    }

    public int getMaxAuditDepth() {
        return maxAuditDepth;
    }

    public void setMaxAuditDepth(int maxAuditDepth) {
        this.maxAuditDepth = maxAuditDepth;
    }

    public int getUsageHighWaterMark() {
        return usageHighWaterMark;
    }

    public void setUsageHighWaterMark(int usageHighWaterMark) {
        this.usageHighWaterMark = usageHighWaterMark;
    }
}
