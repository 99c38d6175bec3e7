package org.seldenia.mq.retry;

/**
 * Retry settings of a listener container, copied onto each consumer's RabbitRetryTemplate. The
 * defaults are the template's.
 */
public class MessageRetryPolicy {

	private boolean dropMessageWhenRedeliveryAttemptsExceedsLimit = true;
	private int maxAttempts = 7;
	private int initialInterval = 1000;
	private int maxInterval = 30000;
	private double multiplier = 1.5;
	private long pollRetryMessageTimeout = 100;
	private String deadLetterExchange = "DEFAULT_DLX";
	private String deadLetterExchangeType = "direct";
	private String deadLetterRoutingKey = "DEFAULT_DLK";
	private String deadLetterQueueName = "DEFAULT_DLQ";

	public void configure(RabbitRetryTemplate template) {
		template.setDropMessageWhenRedeliveryAttemptsExceedsLimit(dropMessageWhenRedeliveryAttemptsExceedsLimit);
		template.setMaxAttempts(maxAttempts);
		template.setInitialInterval(initialInterval);
		template.setMaxInterval(maxInterval);
		template.setMultiplier(multiplier);
		template.setPollRetryMessageTimeout(pollRetryMessageTimeout);
		template.setDeadLetterExchange(deadLetterExchange);
		template.setDeadLetterExchangeType(deadLetterExchangeType);
		template.setDeadLetterRoutingKey(deadLetterRoutingKey);
		template.setDeadLetterQueueName(deadLetterQueueName);
	}

	public boolean isDropMessageWhenRedeliveryAttemptsExceedsLimit() {
		return dropMessageWhenRedeliveryAttemptsExceedsLimit;
	}

	public void setDropMessageWhenRedeliveryAttemptsExceedsLimit(boolean dropMessageWhenRedeliveryAttemptsExceedsLimit) {
		this.dropMessageWhenRedeliveryAttemptsExceedsLimit = dropMessageWhenRedeliveryAttemptsExceedsLimit;
	}

	public int getMaxAttempts() {
		return maxAttempts;
	}

	public void setMaxAttempts(int maxAttempts) {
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

	public long getPollRetryMessageTimeout() {
		return pollRetryMessageTimeout;
	}

	public void setPollRetryMessageTimeout(long pollRetryMessageTimeout) {
		this.pollRetryMessageTimeout = pollRetryMessageTimeout;
	}

	public String getDeadLetterExchange() {
		return deadLetterExchange;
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
		this.deadLetterQueueName = deadLetterQueueName;
	}
}
