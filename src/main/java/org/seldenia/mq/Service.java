/*
 * Minimal start and stop lifecycle contract implemented by CmqService and the services it holds.
 */
package org.seldenia.mq;

public interface Service {

	void start() throws Exception;
	
	void stop() throws Exception;
	
}
