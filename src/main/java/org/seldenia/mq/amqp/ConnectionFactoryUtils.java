/*
 * Shares one RabbitResourceHolder and returns it with an open connection and channel, reusing the
 * held ones and creating replacements through a ResourceFactory when either is missing or closed.
 * The factory is built on the first getResourceHolder call around that call's ConnectionFactory,
 * and the first non-null listener is kept; destroy clears both, so the next call rebuilds them. A
 * registered listener is told of each created connection and channel and of each one released by
 * removeChannel or destroy. doStop destroys, then stops and drops the holder and sets the shutdown
 * flag, which makes destroy and doStop return at once until doStart clears it.
 */
package org.seldenia.mq.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.List;

import org.seldenia.mq.ResourceCreationListener;
import org.seldenia.mq.ServiceSupport;
import org.seldenia.mq.rabbit.RabbitResourceHolder;
import org.seldenia.mq.util.Assertion;
import org.seldenia.mq.util.IOExceptionSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionFactoryUtils extends ServiceSupport{
	private static final Logger LOG = LoggerFactory.getLogger(ConnectionFactoryUtils.class);

	private RabbitResourceHolder rabbitResourceHolder;
	
	private ResourceFactory resourceFactory;

	private ResourceCreationListener resourceListener;

	/**
	 * Read outside the lock by doStop; set only by doStart and doStop.
	 */
	private volatile boolean shutdown;

	public ConnectionFactoryUtils() {
		super();		
	}
	
	@Override
	public void doStart() throws Exception {
		this.shutdown = false;
		if(null == this.rabbitResourceHolder) {
			this.rabbitResourceHolder = new RabbitResourceHolder();			
		}
		this.rabbitResourceHolder.start();
	}
	
	public synchronized RabbitResourceHolder getResourceHolder(final ConnectionFactory connectionFactory, final ResourceCreationListener resourceListener) throws IOException{
		if (null == this.resourceFactory) {
			 // Built only once, so later calls reuse it and their ConnectionFactory is only
			 // null-checked in doGetResourceHolder until destroy clears this field.
			 this.resourceFactory = new ResourceFactory() {

				@Override
				public Connection getConnection(RabbitResourceHolder resourceHolder) {
					return resourceHolder.getConnection();
				}

				@Override
				public Channel getChannel(RabbitResourceHolder resourceHolder) {
					return resourceHolder.getChannel();
				}
				
				@Override
				public Connection createConnection() throws IOException {
					return connectionFactory.newConnection();
				}
				
				@Override
				public Channel createChannel(final Connection conn) throws IOException {
					return conn.createChannel();
				}
			};
		}
		// The first listener supplied is kept.
		if (null == this.resourceListener) {
			this.resourceListener = resourceListener;	
		}
		return this.doGetResourceHolder(connectionFactory, this.resourceFactory);
	}

	/**
	 * Reuses the held connection and channel, creating new ones when missing or closed.
	 * Any I/O failure destroys all held resources before being rethrown.
	 */
	protected synchronized RabbitResourceHolder doGetResourceHolder(final ConnectionFactory connectionFactory, final ResourceFactory resourceFactory) throws IOException{
        Assertion.notNull(connectionFactory, "ConnectionFactory must not be null.");
        Assertion.notNull(resourceFactory, "Factory of raw resources must not be null.");

		final RabbitResourceHolder holder = getRabbitResourceHolder();

		Connection conn = resourceFactory.getConnection(holder);
		Channel ch = null;

		try {
			if (null == conn || !conn.isOpen()) {
				conn = resourceFactory.createConnection();
				// The listener is told of the new connection before the holder stores it.
				if (null != this.resourceListener) {
					this.resourceListener.onCreateConnection(conn);
				}
				holder.addConnection(conn);
			}

			ch = resourceFactory.getChannel(holder);
			if (null == ch || !ch.isOpen()) {
				// Created on conn, which is either the held connection or the one just made.
				ch = resourceFactory.createChannel(conn);
				if (null != this.resourceListener) {
					this.resourceListener.onCreateChannel(ch);
				}
				holder.addChannel(ch);
			}

		}catch(final IOException e) {
			LOG.error("Fail to get Channel, due to: " + e, e);
			// Notifies the listener and releases all held resources before the rethrow; does
			// nothing once shutdown is set.
			destroy();
			throw e;
		}
		
		return holder;
	}

	/**
	 * The listener is told even when no holder exists.
	 */
	public synchronized void removeChannel(final Channel ch) {
		if (null != this.resourceListener) {
			this.resourceListener.onDestroyChannel(ch);					
		}
		if(null != this.rabbitResourceHolder) {
			this.rabbitResourceHolder.removeChannel(ch);			
		}
	}
	
	public synchronized void destroy() {
		if (this.shutdown) {
			return;
		}
		if (null != this.rabbitResourceHolder) {
			if (null != this.resourceListener) {
				List<Channel> l = this.rabbitResourceHolder.getChannels();
				for (final Channel ch : l) {
					this.resourceListener.onDestroyChannel(ch);					
				}
				l.clear();
				l = null;
				this.resourceListener.onDestroyConnection(this.rabbitResourceHolder.getConnection());
				// Cleared so that the next getResourceHolder call keeps the listener it is given.
				this.resourceListener = null;
			}			
			
			this.rabbitResourceHolder.destroy();			
		}
		if(null != this.resourceFactory) {
			// Dropped so that the next getResourceHolder builds a factory around the
			// ConnectionFactory it receives.
			this.resourceFactory = null;
		}
	}

	@Override
	public void doStop() throws Exception {
		if (this.shutdown) {
			return;
		}
		// destroy must run before the flag is set, because it returns at once when shutdown is
		// true.
		destroy();
		this.shutdown = true;
		if(null != this.rabbitResourceHolder) {
			this.rabbitResourceHolder.stop();
			// A later getRabbitResourceHolder call creates and starts a new holder.
			this.rabbitResourceHolder = null;			
		}
	}

	/**
	 * Lazily creates and starts the resource holder.
	 */
	public synchronized RabbitResourceHolder getRabbitResourceHolder() throws IOException {
		if(null == this.rabbitResourceHolder) {
			this.rabbitResourceHolder = new RabbitResourceHolder();	
			try {
				this.rabbitResourceHolder.start();				
			}catch(final Exception e) {
				throw IOExceptionSupport.create("Fail to start rabbitResourceHolder", e);
			}
		}
		
		return rabbitResourceHolder;
	}	

}
