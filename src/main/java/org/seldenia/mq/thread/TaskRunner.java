package org.seldenia.mq.thread;

import java.util.concurrent.ExecutorService;

import org.seldenia.mq.util.ThreadPoolUtils;

/**
 * Runs a task on an executor after each wakeup, until the task reports no more work or
 * maxIterationsPerRun is reached; a wakeup during a run makes it run once more.
 */
public class TaskRunner implements Runnable {

    private final Task task;
    private final ExecutorService executor;
    private final boolean dedicated;
    private final int maxIterationsPerRun;
    private boolean queued;
    private boolean iterating;
    private boolean shutdown;
    private Thread runningThread;

    TaskRunner(Task task, ExecutorService executor, int maxIterationsPerRun, boolean dedicated) {
        this.task = task;
        this.executor = executor;
        this.maxIterationsPerRun = maxIterationsPerRun;
        this.dedicated = dedicated;
    }

    public synchronized void wakeup() {
        if (queued || shutdown) {
            return;
        }
        queued = true;
        if (!iterating) {
            executor.execute(this);
        }
    }

    /**
     * Waits for a running iteration to finish; later wakeups are ignored.
     */
    public void shutdown() throws InterruptedException {
        synchronized (this) {
            shutdown = true;
            while (iterating && runningThread != Thread.currentThread()) {
                wait();
            }
        }
        if (dedicated) {
            ThreadPoolUtils.shutdownNow(executor);
        }
    }

    public void run() {
        synchronized (this) {
            if (shutdown) {
                return;
            }
            queued = false;
            iterating = true;
            runningThread = Thread.currentThread();
        }
        // Only true from iterate() means more work; more is false while it runs, so a task that
        // throws is not run again.
        boolean more = true;
        try {
            for (int i = 0; i < maxIterationsPerRun && more; i++) {
                more = false;
                more = task.iterate();
            }
        } finally {
            synchronized (this) {
                iterating = false;
                runningThread = null;
                if (shutdown) {
                    notifyAll();
                } else if (queued || more) {
                    queued = true;
                    executor.execute(this);
                }
            }
        }
    }
}
