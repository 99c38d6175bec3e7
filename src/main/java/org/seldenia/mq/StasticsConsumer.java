/*
 * Extends QueueingConsumer to count messages into the owning container's consumer stats. Each
 * delivery put into the buffer raises enqueued and the container's message and pending counters,
 * and each one taken by nextDelivery raises dequeued. When buffering or taking fails, this
 * consumer's counts are subtracted from the container's counters and the exception is rethrown.
 */
package org.seldenia.mq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

public class StasticsConsumer extends QueueingConsumer {
	
	private SimpleMessageListenerContainer container;
	/**
	 * Counts deliveries buffered by handleDelivery; minus dequeued, it gives how many are buffered
	 * but not yet taken.
	 */
	private volatile long enqueued;
	private volatile long dequeued;

	public StasticsConsumer(SimpleMessageListenerContainer container)
			throws IOException {
		super(container.getChannel());
		this.container = container;
	}
	
	@Override
	public void handleDelivery(String consumerTag,Envelope envelope,AMQP.BasicProperties properties,byte[] body) throws IOException{
		/**
		 * basic.deliver
			consumer-tag
			delivery-tag
			exchange
			routing-key
		*/
		try{
			super.handleDelivery(consumerTag, envelope, properties, body);
			// Counted only after the delivery was buffered, so a delivery that fails to buffer is
			// not counted.
			enqueued++;
			container.getConsumerStats().getMessages().increment();
			container.getConsumerStats().getPendingMessages().increment();
		}catch(IOException e){
			subtractBufferedMessages();
			throw e;
		}
	}
	
	@Override
	public Delivery nextDelivery() throws InterruptedException, ShutdownSignalException, ConsumerCancelledException {
		try{
			Delivery recd=super.nextDelivery();
			dequeued++;
			return recd;
		}catch(InterruptedException e){
			subtractBufferedMessages();
			throw e;
		}catch(ShutdownSignalException e){

			subtractBufferedMessages();
			throw e;
		}catch(ConsumerCancelledException e){
			subtractBufferedMessages();
			throw e;
		}
	}
	
	@Override
	public Delivery nextDelivery(long timeout) throws InterruptedException, ShutdownSignalException, ConsumerCancelledException {
		try{
			Delivery recd=super.nextDelivery(timeout);
			// a poll that timed out took nothing
			if(null!=recd){
				dequeued++;
			}
			return recd;
		}catch(InterruptedException e){
			subtractBufferedMessages();
			throw e;
		}catch(ShutdownSignalException e){

			subtractBufferedMessages();
			throw e;
		}catch(ConsumerCancelledException e){
			subtractBufferedMessages();
			throw e;
		}
	}
	
	
	
	private void subtractBufferedMessages(){
		container.getConsumerStats().getMessages().subtract(enqueued);
		// Takes back everything this consumer added: with 5 buffered and 3 taken, messages drops
		// by 5 and pending drops by 2.
		container.getConsumerStats().getPendingMessages().subtract(enqueued-dequeued);
	}

	public long getEnqueued(){
		return enqueued;
	}
	
	public long getDequeued(){
		return dequeued;
	}
	
}
