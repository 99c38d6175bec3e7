/*
 * Runs named periodic tasks on a single daemon thread. start() creates the executor, and only then
 * can executePeriodically schedule a task, keeping its Future keyed by the task so a repeat call
 * or cancel can drop the earlier schedule. stop() discards the executor and the map, and a later
 * start() builds a fresh executor.
 */
package org.seldenia.mq.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.seldenia.mq.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs tasks periodically on one daemon thread; tasks are scheduled only while it is started.
 */
public class Scheduler implements Service {

    private static final Logger LOG = LoggerFactory.getLogger(Scheduler.class);

    private final String name;
    /**
     * Keyed by the task object itself, so only the same Runnable, or one equal to it, replaces or
     * cancels an earlier schedule.
     */
    private final Map<Runnable, Future<?>> scheduled = new ConcurrentHashMap<Runnable, Future<?>>();
    private ScheduledThreadPoolExecutor executor;

    public Scheduler(String name) {
        this.name = name;
    }

    public synchronized void start() throws Exception {
        if (null == executor) {
            // A single thread runs tasks one at a time. Daemon threads do not keep the JVM alive.
            executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, name);
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
    }

    public synchronized void stop() throws Exception {
        if (null != executor) {
            // shutdownNow interrupts a running task. Nulling the executor lets start() build a new
            // one and makes executePeriodically refuse until then.
            executor.shutdownNow();
            executor = null;
        }
        scheduled.clear();
    }

    public void executePeriodically(Runnable task, long period) {
        executePeriodically(task, period, period);
    }

    public synchronized void executePeriodically(final Runnable task, long delay, long period) {
        if (null == executor) {
            LOG.warn("{} is not started, {} is not scheduled.", name, task);
            return;
        }
        // Cancelling first ensures the same task is never scheduled twice.
        cancel(task);
        // The delay runs from the end of one run to the start of the next. With delay 0 and period
        // 1000, a run that takes 300 ms starts at 0, 1300 and 2600.
        scheduled.put(task, executor.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                // Catching everything matters: a periodic task that throws would suppress all its
                // later runs.
                try {
                    task.run();
                } catch (Throwable e) {
                    LOG.error(name + " - task failed: " + e, e);
                }
            }
        }, delay, period, TimeUnit.MILLISECONDS));
    }

    public void cancel(Runnable task) {
        Future<?> future = scheduled.remove(task);
        if (null != future) {
            // Passing false lets a run already in progress finish. This method is not synchronized
            // and relies on the concurrent map.
            future.cancel(false);
        }
    }

    public String getName() {
        return name;
    }
}
