package org.seldenia.mq;

import java.sql.Connection;

import org.seldenia.mq.protocol.InboundMessage;

/**
 * Listeners get one JDBC connection per message; the container commits it after onMessage returns
 * and rolls back when it throws.
 */
public abstract class CmqMessageListener implements MessageListener {

	/**
	 * Raw byte messages are ignored by this listener type; the container
	 * delivers messages through {@link #onMessage(Connection, InboundMessage)} instead.
	 */
	public final void onMessage(byte[] message) throws Exception {
		//do nothing
	}

	/**
	 * Implement this method, use the jdbc connection as you will.
	 * The msgListenerContainer would commit the connection automatically
	 * @param conn
	 * @param inboundMessage
	 * @throws Exception
	 */
	public abstract void onMessage(Connection conn, InboundMessage inboundMessage) throws Exception;

}
