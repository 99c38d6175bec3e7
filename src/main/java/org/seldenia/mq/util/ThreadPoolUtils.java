/*
 * Builds thread pools whose threads are daemons named name-1, name-2 and so on, and shuts
 * executors down either at once or after a bounded wait. All three shutdown methods return without
 * action for a null executor. createDefaultExecutor is createThreadPool with both sizes fixed to
 * twice the processor count, an unbounded queue and rejection by exception.
 */
package org.seldenia.mq.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daemon thread pools and their shutdown; null executors are ignored.
 */
public class ThreadPoolUtils {

	private static final Logger LOG = LoggerFactory.getLogger(ThreadPoolUtils.class);

	/**
	 * Ten seconds, in milliseconds, used by the one-argument shutdownGraceful.
	 */
	public static final long DEFAULT_SHUTDOWN_AWAIT_TERMINATION = 10 * 1000L;

	public static ThreadPoolExecutor createThreadPool(final String name, int corePoolSize, int maximumPoolSize,
			BlockingQueue<Runnable> queue, long keepAliveSeconds, RejectedExecutionHandler handler) {
		return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds,
				TimeUnit.SECONDS, queue, new ThreadFactory() {
					// Each pool has its own counter, so numbering starts at 1 in every pool.
					private AtomicLong threadNum = new AtomicLong();

					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, name + "-" + threadNum.incrementAndGet());
						thread.setDaemon(true);
						return thread;
					}
				}, handler);
	}

	/**
	 * Two threads per processor, which end when idle for a minute.
	 */
	public static ThreadPoolExecutor createDefaultExecutor(String name) {
		// Example: 4 processors give 8 core and 8 maximum threads. With an unbounded
		// LinkedBlockingQueue the pool never grows past its core size, so a ninth concurrent task
		// waits in the queue.
		int size = Runtime.getRuntime().availableProcessors() * 2;
		ThreadPoolExecutor executor = createThreadPool(name, size, size, new LinkedBlockingQueue<Runnable>(), 60,
				new ThreadPoolExecutor.AbortPolicy());
		// Core threads also end after 60 idle seconds, so an unused pool holds no threads.
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	public static void shutdownNow(ExecutorService executor) {
		if (null != executor) {
			executor.shutdownNow();
		}
	}

	public static void shutdownGraceful(ExecutorService executor) {
		shutdownGraceful(executor, DEFAULT_SHUTDOWN_AWAIT_TERMINATION);
	}

	/**
	 * Lets queued tasks finish for up to timeoutMillis, then interrupts what still runs.
	 */
	public static void shutdownGraceful(ExecutorService executor, long timeoutMillis) {
		if (null == executor) {
			return;
		}
		// Stops new submissions but lets queued and running tasks finish.
		executor.shutdown();
		try {
			if (!executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)) {
				LOG.warn("Forcing shutdown of {} after {} ms", executor, timeoutMillis);
				// Tasks still running after the wait are interrupted, and queued tasks that never
				// started are dropped.
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller, then forces the shutdown instead of
			// waiting longer.
			Thread.currentThread().interrupt();
			executor.shutdownNow();
		}
	}
}
