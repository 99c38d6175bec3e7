/*
 * Sends byte messages with AMQP properties, optionally to a named exchange and routing key, and
 * receives bytes.
 */
package org.seldenia.mq.amqp;

import com.rabbitmq.client.AMQP;

public interface AmqpTemplate{
	
	void send(byte[] message, AMQP.BasicProperties properties);
	
	void send(String exchange, String routingKey, byte[] message, AMQP.BasicProperties properties);

	byte[] receive();
	
	byte[] receive(String queueName);
	
}
