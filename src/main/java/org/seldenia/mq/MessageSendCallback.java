/*
 * Notified with the Message once sending has succeeded; may throw IOException.
 */
package org.seldenia.mq;

import java.io.IOException;

import org.seldenia.mq.protocol.Message;

public interface MessageSendCallback {
	
	/**
	 * 消息发送成功后回调
	 * @param messageEventArg
	 * @throws IOException
	 */
	void onMessageSend(Message messageEventArg) throws IOException;
	
}
