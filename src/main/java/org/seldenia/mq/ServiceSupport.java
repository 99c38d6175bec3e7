package org.seldenia.mq;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * start() runs doStart() once until the next stop(); stop() runs doStop() once after a start, even
 * while doStart() is still running on another thread. A start() after stop() runs doStart() again.
 * A doStart() that throws leaves the service not started.
 */
public abstract class ServiceSupport implements Service {

	private final AtomicBoolean started = new AtomicBoolean();
	private final AtomicBoolean stopped = new AtomicBoolean();

	public void start() throws Exception {
		if (started.compareAndSet(false, true)) {
			stopped.set(false);
			boolean success = false;
			try {
				doStart();
				success = true;
			} finally {
				if (!success) {
					started.set(false);
				}
			}
		}
	}

	public void stop() throws Exception {
		if (started.compareAndSet(true, false)) {
			stopped.set(true);
			doStop();
		}
	}

	public boolean isStarted() {
		return started.get();
	}

	public boolean isStopped() {
		return stopped.get();
	}

	protected abstract void doStart() throws Exception;

	protected abstract void doStop() throws Exception;
}
