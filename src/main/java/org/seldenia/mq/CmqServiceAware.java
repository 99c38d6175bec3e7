/*
 * Lets a Service receive its CmqService when added through addService.
 */
package org.seldenia.mq;

public interface CmqServiceAware {

	void setCmqService(CmqService cmqService);
	
}
