/*
 * Delays and limits the redelivery of RabbitMQ messages whose processing failed, and reads back
 * the messages held in a dead-letter queue. A consumer reports each failure through retry, which
 * records the message id in a map and schedules a delayed entry. That entry's delay grows by
 * multiplier up to maxInterval. A background daemon thread takes entries once they are due and
 * rejects the delivery tag on the shared channel: it requeues while attempts stay below
 * maxAttempts and does not requeue once they reach it. start must run before retries are served,
 * since it declares the dead-letter exchange, queue and binding and launches the thread; stop ends
 * the thread and clears all pending state.
 */
package org.seldenia.mq.retry;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.seldenia.mq.protocol.InboundMessage;
import org.seldenia.mq.util.Assertion;
import org.seldenia.mq.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitRetryTemplate {

	private static final Logger LOG = LoggerFactory.getLogger(RabbitRetryTemplate.class);

	// 当重发次数超过定义的重发次数时，是否删除这条消息
	private boolean dropMessageWhenRedeliveryAttemptsExceedsLimit = true;

	// 一条消息的最多重发次数
	private int maxAttempts = 7;
	// 第一次重发有重发时长
	private int initialInterval = 1000;
	// 重发间隔的上限
	private int maxInterval = 30000;
	// 每次重发间隔的增长倍数
	private double multiplier = 1.5;

	// poll重发消息的超时时间(ms)，不大于0时阻塞等待
	private long pollRetryMessageTimeout = 100;
	/**
	 * Orders pending retries by absolute trigger time; take and poll hand out an entry only once
	 * its getDelay has reached zero.
	 */
	private DelayQueue<DelayedMessage> retryControlDelayedMessages = new DelayQueue<DelayedMessage>();
	/**
	 * start replaces this with a fresh thread whenever it is not alive, because a Thread object
	 * can be started only once; the initial instance is never started.
	 */
	private RetryControlDelayedMessagesTask retryControlDelayedMessagesTask = //
			new RetryControlDelayedMessagesTask();

	// 1. 失败的消息总共被发送过多少次
	// 2. 这条消息, 最后一次的delivery tag是多少
	// 3. 触发的时间，即下次什么时候会发送消息给broker
	private Map<String, DelayedMessage> allFailedMessages = new HashMap<>();

	// 死信队列
	private String deadLetterExchange = "DEFAULT_DLX";
	/**
	 * Passed to exchangeDeclare in start together with the exchange name, so both must be set
	 * before start.
	 */
	private String deadLetterExchangeType = "direct";
	private String deadLetterRoutingKey = "DEFAULT_DLK";
	private String deadLetterQueueName = "DEFAULT_DLQ";

	// 通道及启停状态
	private volatile Channel ch;
	private volatile boolean shutdown;
	private volatile boolean started;
	/**
	 * Serialises start and stop; the flags are volatile because the retry thread reads shutdown
	 * without taking this lock.
	 */
	private ReentrantLock stateLock = new ReentrantLock();

	public RabbitRetryTemplate() {
	}

	public RabbitRetryTemplate(Channel ch) {
		Assertion.notNull(ch);
		this.ch = ch;
	}

	public void start() throws Exception {
		// Interruptible, so a caller waiting behind a concurrent stop can be cancelled; a second
		// start while already started does nothing.
		this.stateLock.lockInterruptibly();
		try {
			if (this.started) {
				return;
			}
			// 确保死信消息队列可用
			this.ch.exchangeDeclare(getDeadLetterExchange(), getDeadLetterExchangeType());
			// Declares a durable, non-exclusive, non-auto-delete queue; the broker refuses the
			// declaration if a queue of the same name exists with different arguments.
			this.ch.queueDeclare(getDeadLetterQueueName(), true, false, false, null);
			this.ch.queueBind(getDeadLetterQueueName(), getDeadLetterExchange(), getDeadLetterRoutingKey());

			// cleared before the thread starts, which exits at once while it is set
			this.shutdown = false;
			// 确保重发控制线程在运行
			if (!this.retryControlDelayedMessagesTask.isAlive()) {
				this.retryControlDelayedMessagesTask = new RetryControlDelayedMessagesTask();
				this.retryControlDelayedMessagesTask.setName("RetryMessagesTask");
				this.retryControlDelayedMessagesTask.setDaemon(true);
				this.retryControlDelayedMessagesTask.start();
			}
			this.started = true;
			this.shutdown = false;
		} finally {
			this.stateLock.unlock();
		}
	}

	public void stop() throws Exception {
		this.stateLock.lock();
		try {
			// Only the first stop after a start does work, because start clears shutdown; a stop
			// before any start joins the unstarted thread, which returns at once.
			if (this.shutdown) {
				return;
			}
			this.shutdown = true;
			try {
				if (this.retryControlDelayedMessagesTask.isAlive()) {
					// The interrupt wakes a blocking take or timed poll, which ends run through
					// its InterruptedException handler; join then waits for that exit.
					this.retryControlDelayedMessagesTask.interrupt();
				}
				this.retryControlDelayedMessagesTask.join();
			} finally {
				// Runs even if join is interrupted, so pending entries and failure records are
				// dropped and a later retry of the same id starts again at attempt zero.
				gc();
				this.started = false;
			}
		} finally {
			this.stateLock.unlock();
		}
	}

	private void gc() {
		this.retryControlDelayedMessages.clear();
		synchronized (this.allFailedMessages) {
			this.allFailedMessages.clear();
		}
	}

	public List<InboundMessage> getDroppedMessages() {
		List<InboundMessage> messages = new ArrayList<>();
		try {
			int count = 0;
			GetResponse response = null;
			do {
				// Fetches without auto-ack and acks each message explicitly; the loop ends on a
				// null response (empty queue) or when the count of messages left after this one is
				// zero.
				response = ch.basicGet(getDeadLetterQueueName(), false);
				if (null == response) {
					break;
				}
				long deliveryTag = response.getEnvelope().getDeliveryTag();
				byte[] body = response.getBody();
				AMQP.BasicProperties props = response.getProps();
				String encoding = props.getContentEncoding();
				String messageId = props.getMessageId();
				count = response.getMessageCount();
				try {
					ch.basicAck(deliveryTag, false);
				} catch (IOException e) {
					// A failed ack is only logged; the message is still returned to the caller
					// even though it stays in the queue.
					LOG.error("Failt to ack message: {}, it will be still in {}. Reason: {}", messageId, getDeadLetterQueueName(), e);
				}
				InboundMessage inbound = new InboundMessage(messageId, StringUtils.getString(body, encoding));
				messages.add(inbound);
			} while (0 != count);
		} catch (IOException e) {
			// A fetch failure ends the loop and returns the messages gathered so far.
			LOG.error("Fail to get message from {}, due to: {}", getDeadLetterQueueName(), e);
		}
		return messages;
	}

	public long getDroppedMessagesCount() {
		try {
			// Redeclaring with the same arguments as start returns the current message count and
			// creates the queue if it is absent; on IOException the count is reported as 0.
			AMQP.Queue.DeclareOk declareOk = ch.queueDeclare(getDeadLetterQueueName(), true, false, false, null);
			return declareOk.getMessageCount();
		} catch (IOException e) {
			LOG.error("Could not retrieve message count in {}, reason: {}", getDeadLetterQueueName(), e);
		}
		return 0L;
	}

	/**
	 * 控制消息 (延时消息队列), 存储的是已经"MQ Client"发送过来的可以进行重发的消息
	 */
	class DelayedMessage implements Delayed {
		String messageId;
		long deliveryTag;
		/**
		 * Absolute epoch time in ms at which the entry becomes due, despite the constructor's
		 * parameter name; retry sets it to now plus the computed delay.
		 */
		long trigger;
		/**
		 * Is 0 when the record is first created, and each further retry call for the same id
		 * raises it by one.
		 */
		int attempts;

		public DelayedMessage(String messageId, long deliveryTag, long delay) {
			this.messageId = messageId;
			this.deliveryTag = deliveryTag;
			this.trigger = delay;
		}

		@Override
		public int compareTo(Delayed delayedMessage) {
			// Orders by trigger so the queue head is the entry due earliest; the cast expects only
			// DelayedMessage instances in the queue.
			long other = ((DelayedMessage) delayedMessage).trigger;
			int returnValue = 0;
			if (this.trigger < other) {
				returnValue = -1;
			} else if (this.trigger > other) {
				returnValue = 1;
			}
			return returnValue;
		}

		@Override
		public long getDelay(TimeUnit unit) {
			// Turns negative once the trigger has passed, which makes the entry available to take
			// and poll.
			long remaining = this.trigger - System.currentTimeMillis();
			return unit.convert(remaining, TimeUnit.MILLISECONDS);
		}

		public void setAttempts(int attempts) {
			this.attempts = attempts;
		}

		public int getAttempts() {
			return this.attempts;
		}

		@Override
		public String toString() {
			return "{id: " + messageId + ", deliveryTag: " + deliveryTag + ", trigger:" + trigger + ", attempts: " + this.attempts + "}";
		}
	}

	/**
	 * 重发控制组件 (延时消息队列), 根据配置的策略通知broker重发消息
	 */
	class RetryControlDelayedMessagesTask extends Thread {

		@Override
		public void run() {
			DelayedMessage message = null;
			try {
				while (!shutdown) {
					// 超时时间大于0时限时poll，否则阻塞等待
					if (0 < pollRetryMessageTimeout) {
						message = retryControlDelayedMessages.poll(pollRetryMessageTimeout, TimeUnit.MILLISECONDS);
					} else {
						message = retryControlDelayedMessages.take();
					}
					if (null == message) {
						// A timed poll returns null when nothing became due within the timeout,
						// and the loop then rechecks shutdown.
						continue;
					}

					String messageId = message.messageId;
					// 重发时间到达 -->
					// 1. 判断这条消息的重发次数 >= maxAttempts?
					{
						int currentAttempts = message.getAttempts();
						// With the defaults, this branch is reached only after the eighth retry
						// call for an id, when attempts has reached 7.
						if (currentAttempts >= maxAttempts) { // a. true 重发已经到达上限
							if (LOG.isDebugEnabled()) {
								LOG.debug("Message redeliverying has been reached limit: {}, just redirect {} to {}", //
										maxAttempts, //
										message, //
										(getDeadLetterExchange() + "://" + getDeadLetterRoutingKey()));
							}
							try {
								// b. true 拒绝这条消息
								if (isDropMessageWhenRedeliveryAttemptsExceedsLimit()) {
									// Without requeue, the broker discards the message or
									// dead-letters it if the queue is configured to do so.
									ch.basicReject(message.deliveryTag, false); // requeue false
								}
							} catch (IOException e) {
								LOG.error("Fail to redirect " + message + " to " + //
										(getDeadLetterExchange() + "://" + getDeadLetterRoutingKey() + //
												" or drop it, reason: " + e),
										e);
							} finally {
								// c. true 不再跟踪这条消息的重发
								synchronized (allFailedMessages) {
									// Removing the record means a later retry for the same id
									// starts a fresh count.
									allFailedMessages.remove(messageId); // c.
								}
							}

						} else { // a. false
							// b. false 通知broker将这条消息重新入队
							if (LOG.isDebugEnabled()) {
								LOG.debug("{}, \"Invoke\" broker to redelivery {}", //
										currentAttempts, //
										message);
							}
							try {
								// The record stays in allFailedMessages, so when the redelivered
								// copy fails and retry is called again, attempts grows and the
								// next delay lengthens.
								ch.basicReject(message.deliveryTag, true); // requeue true
							} catch (IOException e) {
								LOG.error("Fail to notify broker to redelivery " + message + ", continuous to do next reject", e);
							}
						}
					}
				}
			} catch (InterruptedException e) {
				// An interrupt from stop is the normal exit while take or poll is waiting.
				LOG.info("{}, RetryControlDelayedMessagesTask is stopping", getName());
			}
		}
	}

	/**
	 * 根据重发次数计算下一次重发的延时(ms)，不超过maxInterval
	 */
	private long getNextDeliveryTime(int attempts) {
		// Worked example with the defaults, truncating after each step: attempts 1 gives 1500, 2
		// gives 2250, 3 gives 3375 and 7 gives 17083; at 9 the result of 38436 is capped to 30000.
		long nextDeliveryTime = initialInterval;
		if (attempts > 0) {
			for (int i = 0; i < attempts; i++) {
				nextDeliveryTime = (long) (nextDeliveryTime * this.multiplier);
			}
		}
		if (nextDeliveryTime > this.maxInterval) {
			nextDeliveryTime = this.maxInterval;
		}
		return nextDeliveryTime;
	}

	/**
	 * 登记一次消费失败，延时之后通知broker重发这条消息
	 */
	public void retry(String messageId, long deliveryTag) {
		// Lookup, insert and update all run under the map's monitor, the same lock that succeeded,
		// gc and the retry thread take.
		synchronized (this.allFailedMessages) {
			// 查找这条消息之前的失败记录
			DelayedMessage node = this.allFailedMessages.get(messageId);
			long nextDeliveryTime;
			if (null == node) { // a.是否第一次失败
				// The first failure waits initialInterval and leaves attempts at 0;
				// getNextDeliveryTime is used only from the second failure on.
				nextDeliveryTime = initialInterval; // 1. true insert
				node = new DelayedMessage(messageId, deliveryTag, System.currentTimeMillis() + nextDeliveryTime);
				this.retryControlDelayedMessages.put(node);
				this.allFailedMessages.put(messageId, node);
			} else { // 2. false update
				// Keeps the latest delivery tag, because a redelivered copy carries a new tag and
				// the reject must name that delivery.
				node.deliveryTag = deliveryTag;
				node.setAttempts(node.attempts + 1);
				nextDeliveryTime = getNextDeliveryTime(node.attempts);
				node.trigger = System.currentTimeMillis() + nextDeliveryTime;
				this.retryControlDelayedMessages.put(node);
			}
			LOG.warn("We'll notify broke to resend {} in {}ms.", node, nextDeliveryTime);
		}
	}

	/**
	 * Forgets the failures of a message that has now been processed, so a later failure of the
	 * same id starts again from the first attempt.
	 */
	public void succeeded(String messageId) {
		synchronized (this.allFailedMessages) {
			// Only the record is dropped; an entry already in the delay queue is still handled by
			// the retry thread when it becomes due.
			this.allFailedMessages.remove(messageId);
		}
	}

	// --------------------------------------getter | setter--------------------------------------
	public Channel getChannel() {
		return ch;
	}

	/**
	 * With the no-argument constructor, this must be set before start, which declares the
	 * dead-letter objects on this channel.
	 */
	public void setChannel(Channel channel) {
		this.ch = channel;
	}

	public long getPollRetryMessageTimeout() {
		return pollRetryMessageTimeout;
	}

	public void setPollRetryMessageTimeout(long pollRetryMessageTimeout) {
		// A value of zero or below makes the retry thread block in take until an entry is due or
		// stop interrupts it.
		this.pollRetryMessageTimeout = pollRetryMessageTimeout;
	}

	public int getMaxAttempts() {
		return maxAttempts;
	}

	public void setMaxAttempts(int maxAttempts) {
		// Attempts are compared against this with >=, so a value of 0 rejects without requeue on
		// the first due entry.
		this.maxAttempts = maxAttempts;
	}

	public int getInitialInterval() {
		return initialInterval;
	}

	public void setInitialInterval(int initialInterval) {
		this.initialInterval = initialInterval;
	}

	public int getMaxInterval() {
		return maxInterval;
	}

	public void setMaxInterval(int maxInterval) {
		this.maxInterval = maxInterval;
	}

	public double getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(double multiplier) {
		this.multiplier = multiplier;
	}

	public String getDeadLetterExchange() {
		return deadLetterExchange;
	}

	public boolean isDropMessageWhenRedeliveryAttemptsExceedsLimit() {
		return dropMessageWhenRedeliveryAttemptsExceedsLimit;
	}

	public void setDropMessageWhenRedeliveryAttemptsExceedsLimit(boolean dropMessageWhenRedeliveryAttemptsExceedsLimit) {
		// When false, entries that reach the limit get no reject from this class and only lose
		// their tracking record.
		this.dropMessageWhenRedeliveryAttemptsExceedsLimit = dropMessageWhenRedeliveryAttemptsExceedsLimit;
	}

	public void setDeadLetterExchange(String deadLetterExchange) {
		this.deadLetterExchange = deadLetterExchange;
	}

	public String getDeadLetterExchangeType() {
		return deadLetterExchangeType;
	}

	public void setDeadLetterExchangeType(String deadLetterExchangeType) {
		this.deadLetterExchangeType = deadLetterExchangeType;
	}

	public String getDeadLetterRoutingKey() {
		return deadLetterRoutingKey;
	}

	public void setDeadLetterRoutingKey(String deadLetterRoutingKey) {
		this.deadLetterRoutingKey = deadLetterRoutingKey;
	}

	public String getDeadLetterQueueName() {
		return deadLetterQueueName;
	}

	public void setDeadLetterQueueName(String deadLetterQueueName) {
		// start, getDroppedMessages and getDroppedMessagesCount all read this name, so change it
		// before start so that all three refer to the same queue.
		this.deadLetterQueueName = deadLetterQueueName;
	}
}
