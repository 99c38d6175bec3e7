/*
 * Static helpers for a RabbitMQ client: quiet closing of connections and channels, transaction
 * commit, rollback and selection, consumer cancellation, and splitting an address string into
 * protocol and host or into query parameters. commit and rollback presume declareTransactional has
 * already put the channel into transaction mode. Parse failures are rethrown as IOException built
 * by IOExceptionSupport.
 */
package org.seldenia.mq.util;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(AmqpUtils.class);
	
	public static final int DEFAULT_PORT = 5672;

	public static void close(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception ex) {
				LOG.debug("Ignoring Connection exception - assuming already closed: " + ex);
			}
		}
	}

	public static void close(Channel channel) {
		// A null or already closed channel is skipped; Throwable is caught too, so even an Error
		// from close does not escape.
		if (channel != null && channel.isOpen()) {
			try {
				channel.close();
			} catch (IOException ex) {
				LOG.debug("Could not close RabbitMQ Channel", ex);
			} catch (Throwable ex) {
				LOG.debug("Unexpected exception on closing RabbitMQ Channel", ex);
			}
		}
	}

	public static void commit(Channel channel) throws IOException {
		if (null != channel) {
			channel.txCommit();
		}
	}

	public static void rollback(Channel channel) throws IOException {
		if (null != channel) {
			channel.txRollback();
		}
	}
	
	/**
	 * The channel must not be null. Cancelling first stops new deliveries; basicRecover(true) then
	 * requeues messages delivered but not yet acknowledged.
	 */
	public static void closeMessageConsumer(Channel channel, String consumerTag, boolean transactional) throws IOException {
		if ( ! channel.isOpen()) {
			return;
		}
		channel.basicCancel(consumerTag);
		if (transactional) {
			/*
			 * Re-queue in-flight messages (transacted sessions only)
			 */
			channel.basicRecover(true);
		}
	}

	public static void declareTransactional(Channel channel) throws IOException {
		channel.txSelect();
	}
	
	public static String[] getExchangeTypeAndName(String dispatcher) throws IOException {
		String[] result = new String[2];
		try {
			URL mockedUrl = new URL(dispatcher);
			result[0] = mockedUrl.getProtocol();
			result[1] = mockedUrl.getHost();
		} catch (MalformedURLException e) {
			throw IOExceptionSupport.create(dispatcher + " is invalid." , e);
		}
		return result;
	}
	
	public static Map<String , String> getValueInVirutalHost(String source) throws IOException {
		Map<String , String> result = new HashMap<String , String>();
		try {
			URI mockedURL = new URI(source);
			String queryString = mockedURL.getQuery();
			if (null == queryString) {
				return result;
			}
			String[] splitedStr = queryString.split("&");
			for (String s : splitedStr) {
				// a parameter without a value maps to an empty string
				String[] keyValuePair = s.split("=", 2);
				result.put(keyValuePair[0], 1 < keyValuePair.length ? keyValuePair[1] : "");
			}
		} catch (URISyntaxException e) {
			throw IOExceptionSupport.create(source + " is invalid." , e);
		}
		
		return result;
	}
	
}
