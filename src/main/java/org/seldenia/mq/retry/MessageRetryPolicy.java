/*
 * Holds retry and dead-letter settings with defaults, and copies them all onto a
 * RabbitRetryTemplate in configure. One policy can configure many templates. The fields are
 * primitives and strings, so templates receive values, not shared mutable state.
 */
package org.seldenia.mq.retry;

/**
 * Retry settings of a listener container, copied onto each consumer's RabbitRetryTemplate. The
 * defaults are the template's.
 */
public class MessageRetryPolicy {

	/**
	 * Defaults for all ten settings. Each setter below only replaces one value and checks nothing,
	 * so inconsistent values such as a maxInterval below initialInterval are passed on as they
	 * are.
	 */
	private boolean dropMessageWhenRedeliveryAttemptsExceedsLimit = true;
	private int maxAttempts = 7;
	private int initialInterval = 1000;
	private int maxInterval = 30000;
	private double multiplier = 1.5;
	private long pollRetryMessageTimeout = 100;
	/**
	 * Dead-letter exchange, type, routing key and queue default to fixed names, so every template
	 * configured without overrides points at the same dead-letter target.
	 */
	private String deadLetterExchange = "DEFAULT_DLX";
	private String deadLetterExchangeType = "direct";
	private String deadLetterRoutingKey = "DEFAULT_DLK";
	private String deadLetterQueueName = "DEFAULT_DLQ";

	/**
	 * Overwrites all ten template settings unconditionally, so any value already on the template
	 * is lost. Setters called on this policy after configure do not reach templates configured
	 * earlier.
	 */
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

	public void setDropMessageWhenRedeliveryAttemptsExceedsLimit(boolean dropMessageWhenRedeliveryAttemptsExceedsLimit) {
		this.dropMessageWhenRedeliveryAttemptsExceedsLimit = dropMessageWhenRedeliveryAttemptsExceedsLimit;
	}

	public void setMaxAttempts(int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public void setInitialInterval(int initialInterval) {
		this.initialInterval = initialInterval;
	}

	public void setMaxInterval(int maxInterval) {
		this.maxInterval = maxInterval;
	}

	public void setMultiplier(double multiplier) {
		this.multiplier = multiplier;
	}

	public void setPollRetryMessageTimeout(long pollRetryMessageTimeout) {
		this.pollRetryMessageTimeout = pollRetryMessageTimeout;
	}

	public void setDeadLetterExchange(String deadLetterExchange) {
		this.deadLetterExchange = deadLetterExchange;
	}

	public void setDeadLetterExchangeType(String deadLetterExchangeType) {
		this.deadLetterExchangeType = deadLetterExchangeType;
	}

	public void setDeadLetterRoutingKey(String deadLetterRoutingKey) {
		this.deadLetterRoutingKey = deadLetterRoutingKey;
	}

	public void setDeadLetterQueueName(String deadLetterQueueName) {
		this.deadLetterQueueName = deadLetterQueueName;
	}
}
