package org.seldenia.mq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;

/**
 * Only the creation callbacks may throw IOException; the destroy callbacks declare no checked
 * exceptions.
 */
public interface ResourceCreationListener {

	/**
	 * 在创建Channel时触发监听
	 * @param channel
	 */
	void onCreateChannel(Channel channel) throws IOException;
	
	/**
	 * 在Channel被销毁时触发监听
	 * @param channel
	 */
	void onDestroyChannel(Channel channel);
	
	/**
	 * 在Connection创建时触发监听
	 * @param connection
	 */
	void onCreateConnection(Connection connection) throws IOException;
	
	/**
	 * 在Connection销毁时触发监听
	 * @param connection
	 */
	void onDestroyConnection(Connection connection);
	
}
