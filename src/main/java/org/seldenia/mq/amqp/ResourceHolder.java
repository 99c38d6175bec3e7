/*
 * Holds a connection and channels under a Service lifecycle, letting callers fetch, add, remove
 * and destroy them.
 */
package org.seldenia.mq.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import org.seldenia.mq.Service;

public interface ResourceHolder extends Service{
	
	Connection getConnection();

	Channel getChannel();
	
	void addChannel(final Channel channel);
	
	void addConnection(final Connection connection);
	
	void destroy();

	void removeChannel(Channel channel);

}
