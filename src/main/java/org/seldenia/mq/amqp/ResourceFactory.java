/*
 * Separates looking up the connection and channel already in a RabbitResourceHolder from creating
 * new ones, which may fail with IOException.
 */
package org.seldenia.mq.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;

import org.seldenia.mq.rabbit.RabbitResourceHolder;

public interface ResourceFactory{

	Channel getChannel(RabbitResourceHolder resourceHolder);
	
	Channel createChannel(Connection conn) throws IOException;
	
	Connection getConnection(RabbitResourceHolder resourceHolder);
	
	Connection createConnection() throws IOException;

}
