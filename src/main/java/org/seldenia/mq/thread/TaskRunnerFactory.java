/*
 * Hands out TaskRunners: in dedicated mode each runner gets a new single-thread executor,
 * otherwise all runners share one lazily built pool. Both kinds of executor take threads from the
 * same ThreadFactory, so their threads carry the factory's name, daemon flag and priority and
 * share one running number. getExecutor creates the shared pool on first use under the instance
 * lock. shutdown stops and forgets only that shared pool, so a later getExecutor call builds a
 * fresh one.
 */
package org.seldenia.mq.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.seldenia.mq.util.ThreadPoolUtils;

/**
 * Creates TaskRunners on a shared pool, or each on its own thread when dedicated.
 */
public class TaskRunnerFactory {

    private final String name;
    private final int priority;
    private final boolean daemon;
    private final int maxIterationsPerRun;
    private final boolean dedicatedTaskRunner;
    /**
     * Shared by both kinds of executor, so thread names are numbered across the whole factory,
     * e.g. name-1 for a pooled thread and name-2 for the next dedicated one.
     */
    private final AtomicLong threadNum = new AtomicLong();
    private ThreadPoolExecutor executor;

    public TaskRunnerFactory(String name, int priority, boolean daemon, int maxIterationsPerRun,
            boolean dedicatedTaskRunner) {
        this.name = name;
        this.priority = priority;
        this.daemon = daemon;
        this.maxIterationsPerRun = maxIterationsPerRun;
        this.dedicatedTaskRunner = dedicatedTaskRunner;
    }

    public TaskRunner createTaskRunner(Task task) {
        if (dedicatedTaskRunner) {
            return new TaskRunner(task, Executors.newSingleThreadExecutor(threadFactory), maxIterationsPerRun, true);
        }
        return new TaskRunner(task, getExecutor(), maxIterationsPerRun, false);
    }

    /**
     * The pool of the pooled runners.
     */
    public synchronized ThreadPoolExecutor getExecutor() {
        if (null == executor) {
            // Core size 0 with a SynchronousQueue means no task waits in a queue: each submission
            // goes to an idle thread or starts a new one, up to Integer.MAX_VALUE threads, and
            // threads idle for 30 seconds end.
            executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(), threadFactory);
        }
        return executor;
    }

    public synchronized void shutdown() {
        ThreadPoolUtils.shutdownNow(executor);
        // Clearing the field makes the next getExecutor call build a new pool instead of returning
        // the stopped one; with no pool built yet, shutdownNow receives null and does nothing.
        executor = null;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads name, daemon and priority each time a thread is created, not when the factory is
     * built.
     */
    private final ThreadFactory threadFactory = new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name + "-" + threadNum.incrementAndGet());
            thread.setDaemon(daemon);
            thread.setPriority(priority);
            return thread;
        }
    };
}
