/*
 * Base class for destinations that holds the configuration they share, with defaults: audit
 * limits, page size, cache flag, memory limit, cursor high-water mark and blocked-producer warning
 * interval. It also holds the started and stopped flags and a flow-control helper that blocks a
 * sender until memory frees up. memoryUsage is never assigned in this class, so a subclass must
 * set it before waitForSpace or getMemoryUsage is used.
 */
package org.seldenia.mq.region;

import java.util.concurrent.atomic.AtomicBoolean;

import org.seldenia.mq.management.DestinationStatistics;
import org.seldenia.mq.store.MessageStore;
import org.seldenia.mq.thread.Scheduler;
import org.seldenia.mq.usage.MemoryUsage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDestination implements Destination {

    private static final Logger LOG = LoggerFactory.getLogger(BaseDestination.class);

    /**
     * Only the starting value of maxPageSize; setMaxPageSize stores any value per instance without
     * checking it.
     */
    public static final int MAX_PAGE_SIZE = 200;

    public static final long DEFAULT_BLOCKED_PRODUCER_WARNING_INTERVAL = 10000;

    /**
     * 128 * 1024 * 1024 = 134,217,728 is computed in int arithmetic, which fits below
     * Integer.MAX_VALUE, and only then widened to long.
     */
    public static final long DEFAULT_MEMORY_LIMIT = 128 * 1024 * 1024;

    protected AtomicBoolean started = new AtomicBoolean();
    protected AtomicBoolean stopped = new AtomicBoolean();
    protected String destinationName;
    private DestinationStatistics destinationStatistics = new DestinationStatistics();
    private int maxProducersToAudit = 1024;
    private int maxAuditDepth = 2048;
    private boolean enableAudit = true;
    private int maxPageSize = MAX_PAGE_SIZE;
    private boolean useCache = true;
    private long memoryLimit = DEFAULT_MEMORY_LIMIT;
    protected int cursorMemoryHighWaterMark = 70;
    protected MemoryUsage memoryUsage;
    private long blockedProducerWarningInterval = DEFAULT_BLOCKED_PRODUCER_WARNING_INTERVAL;
    /**
     * Built once in the constructor and named after the destination, so "orders" yields a
     * scheduler named "orders-Scheduler".
     */
    protected final Scheduler scheduler;

    /**
     * volatile, so a store assigned on one thread is seen by other threads without locking.
     */
    protected volatile MessageStore store;

    public BaseDestination(MessageStore store, String physicalName) {
        this.store = store;
        destinationName = physicalName;
        scheduler = new Scheduler(physicalName + "-Scheduler");

    }

    /**
     * Each pass blocks in memoryUsage.waitForSpace for up to timeout; the loop ends when space is
     * reported or the destination is stopped. Repeated timeouts trigger a warning at most once per
     * blockedProducerWarningInterval.
     */
    protected void waitForSpace(long timeout, int highWaterMark) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Starting nextWarnTime at start makes the first timed-out wait log at once instead of
        // waiting a whole interval.
        long nextWarnTime = start;
        while (!memoryUsage.waitForSpace(timeout, highWaterMark)) {
            // Checked after every failed wait so that stopping the destination releases a blocked
            // sender; the method then returns without an exception, just as it does when space
            // frees up.
            if (stopped.get()) {
                LOG.warn("Service is stopped, send aborted.");
                return;
            }
            long now = System.currentTimeMillis();
            // With a 1000 ms timeout and a 10000 ms interval, the first warning reports 1s of
            // blocking and the next about 11s; integer division truncates the seconds.
            if (now >= nextWarnTime) {
                LOG.warn(memoryUsage + ", (blocking for: " + ((now - start) / 1000) + "s)");
                nextWarnTime = now + blockedProducerWarningInterval;
            }
        }
    }

    @Override
    public boolean isDisposed() {
        return false;
    }

    @Override
    public void dispose() {

    }

    /**
     * True only between start and stop: started must be set and stopped still clear.
     */
    @Override
    public boolean isActive() {
        return this.started.get() && !this.stopped.get();
    }

    @Override
    public String getDestinationName() {
        return destinationName;
    }

    public DestinationStatistics getDestinationStatistics() {
        return destinationStatistics;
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

    public boolean isEnableAudit() {
        return enableAudit;
    }

    public void setEnableAudit(boolean enableAudit) {
        this.enableAudit = enableAudit;
    }

    public int getMaxPageSize() {
        return maxPageSize;
    }

    public void setMaxPageSize(int maxPageSize) {
        this.maxPageSize = maxPageSize;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public long getMemoryLimit() {
        return memoryLimit;
    }

    public int getCursorMemoryHighWaterMark() {
        return cursorMemoryHighWaterMark;
    }

    public void setCursorMemoryHighWaterMark(int cursorMemoryHighWaterMark) {
        this.cursorMemoryHighWaterMark = cursorMemoryHighWaterMark;
    }

    public long getBlockedProducerWarningInterval() {
        return blockedProducerWarningInterval;
    }

    public void setBlockedProducerWarningInterval(long blockedProducerWarningInterval) {
        this.blockedProducerWarningInterval = blockedProducerWarningInterval;
    }

    public void setMemoryLimit(long memoryLimit) {
        this.memoryLimit = memoryLimit;       
    }

    public MemoryUsage getMemoryUsage() {
        return memoryUsage;
    }

}
