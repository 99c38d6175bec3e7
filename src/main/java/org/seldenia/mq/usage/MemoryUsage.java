/*
 * Tracks a usage count against a limit so that senders can block or fail when the count is too
 * high. usage and limit are changed under one monitor, and waitForSpace sleeps on that monitor
 * until the percentage drops below a mark or its deadline passes. Decreases, limit changes and
 * stop call notifyAll so that waiters re-check. start does nothing; stop interrupts the executor
 * set through setExecutor and wakes the waiters.
 */
package org.seldenia.mq.usage;

import java.util.concurrent.ThreadPoolExecutor;

import org.seldenia.mq.Service;
import org.seldenia.mq.util.ThreadPoolUtils;

/**
 * Bytes of messages held in memory against a limit.
 */
public class MemoryUsage extends Usage implements Service {

    /**
     * Guards usage and limit and is the monitor that waitForSpace waits on; each change that can
     * free space calls notifyAll on it.
     */
    private final Object usageMutex = new Object();
    private long usage;
    private long limit;
    private ThreadPoolExecutor executor;

    public MemoryUsage(String name) {
        super(name);
    }

    public void start() throws Exception {
    }

    /**
     * Shuts the executor down and releases threads waiting for space.
     */
    public void stop() throws Exception {
        ThreadPoolUtils.shutdownNow(executor);
        synchronized (usageMutex) {
            // Waiters wake and re-check the percentage; if it is still at or above their mark they
            // wait again until their own deadline.
            usageMutex.notifyAll();
        }
    }

    public void increaseUsage(long value) {
        synchronized (usageMutex) {
            // No notify here, since a higher count can never let a waiter through.
            usage += value;
        }
    }

    public void decreaseUsage(long value) {
        synchronized (usageMutex) {
            usage -= value;
            usageMutex.notifyAll();
        }
    }

    /**
     * Usage as a percentage of the limit; a limit of 0 or less counts as full.
     */
    public int getPercentUsage() {
        synchronized (usageMutex) {
            // Example: usage 750 and limit 1000 give 75; usage 1500 gives 150, because nothing
            // caps the result at 100. The product is taken in long before the cast to int.
            return 0 < limit ? (int) (usage * 100 / limit) : 100;
        }
    }

    public boolean isFull() {
        synchronized (usageMutex) {
            // With a limit of 0 this is true even at zero usage, in line with the 100 percent that
            // getPercentUsage reports.
            return usage >= limit;
        }
    }

    /**
     * @return true once usage is below highWaterMarkPercent, false when timeout ms pass first
     */
    public boolean waitForSpace(long timeout, int highWaterMarkPercent) throws InterruptedException {
        // The deadline is fixed once, so repeated or spurious wakeups do not stretch the total
        // wait; a timeout of 0 returns false at once unless usage is already below the mark.
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (usageMutex) {
            // getPercentUsage re-enters the same monitor, which Java allows. Example: with a mark
            // of 80 and usage at 85 percent, the thread waits until a decrease or a limit change
            // brings it under 80.
            while (getPercentUsage() >= highWaterMarkPercent) {
                long remaining = deadline - System.currentTimeMillis();
                if (0 >= remaining) {
                    return false;
                }
                // wait releases the monitor so other threads can lower usage, and waiting only for
                // the remaining time keeps the original deadline.
                usageMutex.wait(remaining);
            }
            return true;
        }
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        synchronized (usageMutex) {
            this.limit = limit;
            // A higher limit can drop the percentage below a waiter's mark.
            usageMutex.notifyAll();
        }
    }

    public void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    @Override
    public String toString() {
        synchronized (usageMutex) {
            return "Usage(" + getName() + ") percentUsage=" + getPercentUsage() + "%, usage=" + usage + ", limit="
                    + limit;
        }
    }
}
