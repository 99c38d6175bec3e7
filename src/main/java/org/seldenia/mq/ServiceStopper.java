/*
 * Stops a series of services without letting one failure stop the rest. Each exception is logged
 * and only the first is kept, so a caller can stop every service and then call throwFirstException
 * to surface that failure.
 */
package org.seldenia.mq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops services one after another, keeping the first failure for throwFirstException.
 */
public class ServiceStopper {

	private static final Logger LOG = LoggerFactory.getLogger(ServiceStopper.class);

	private Exception firstException;

	public void stop(Service service) {
		if (null == service) {
			return;
		}
		try {
			service.stop();
		} catch (Exception e) {
			LOG.warn("Could not stop service: " + service + ". Reason: " + e, e);
			if (null == firstException) {
				firstException = e;
			}
		}
	}

	public void throwFirstException() throws Exception {
		if (null != firstException) {
			throw firstException;
		}
	}
}
