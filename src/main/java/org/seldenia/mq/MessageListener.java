/*
 * Callback that receives each message body as raw bytes.
 */
package org.seldenia.mq;

public interface MessageListener {

	void onMessage(byte[] message) throws Exception;
	
}
