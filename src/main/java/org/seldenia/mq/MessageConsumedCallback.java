package org.seldenia.mq;

import org.seldenia.mq.protocol.Message;

/**
 * 在存在下级Destination的场景中，消息被转下级Destination时回调。
 * 
 *
 */
public interface MessageConsumedCallback {

	/**
	 * 消费完成时，在原有基础上修改Message
	 * @param messageEventArg
	 */
	void messageConsumed(Message messageEventArg);
	
}
