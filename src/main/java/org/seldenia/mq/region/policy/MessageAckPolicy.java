/*
 * Mutable bean of settings for consuming and acknowledging messages: virtual host, processing
 * queue and exchange, QoS and prefetch, consumer and poll thread counts, a consumed-message
 * callback, and flush and batch timing. Several defaults come from RabbitDestination constants.
 * None of the setters check their values.
 */
package org.seldenia.mq.region.policy;

import org.seldenia.mq.MessageConsumedCallback;
import org.seldenia.mq.region.RabbitDestination;

public class MessageAckPolicy {

    /**
     * Defaults to the "/" virtual host.
     */
    private String consumeVirtualHost = "/";
    /**
     * Has no initializer, so it stays null until set.
     */
    private String processQueueName;
    private String processExchange = RabbitDestination.DEFAULT_PROCESS_EXCHANGE;
    /**
     * Defaults to "direct"; any string is accepted.
     */
    private String processExchangeType = "direct";
    /**
     * QoS is on unless turned off.
     */
    private boolean qosEnabled = true;
    /**
     * Zero or negative values are stored unchecked.
     */
    private int prefetchCount = RabbitDestination.DEFAULT_PREFETCH_COUNT;
    private int concurrentMessageAckConsumers = RabbitDestination.DEFAULT_CNCR_MA_CNSUM;
    /**
     * Defaults to zero.
     */
    private int pollMessageThreads = 0;
    /**
     * Null unless set.
     */
    private MessageConsumedCallback messageConsumedCallback;

    /**
     * Default 3000; the name marks the value as milliseconds.
     */
    private long flushIntervalInMillis = 3000;
    /**
     * Defaults to false.
     */
    private boolean flushImmediately = false;
    /**
     * Defaults to 500.
     */
    private long batchUpdateSleepInterval = 500;

    public String getProcessQueueName() {
        return processQueueName;
    }

    public void setProcessQueueName(String processQueueName) {
        this.processQueueName = processQueueName;
    }

    public String getProcessExchange() {
        return processExchange;
    }

    public void setProcessExchange(String processExchange) {
        this.processExchange = processExchange;
    }

    public String getProcessExchangeType() {
        return processExchangeType;
    }

    public void setProcessExchangeType(String processExchangeType) {
        this.processExchangeType = processExchangeType;
    }

    public boolean isQosEnabled() {
        return qosEnabled;
    }

    public void setQosEnabled(boolean qosEnabled) {
        this.qosEnabled = qosEnabled;
    }

    public int getPrefetchCount() {
        return prefetchCount;
    }

    public void setPrefetchCount(int prefetchCount) {
        this.prefetchCount = prefetchCount;
    }

    public int getConcurrentMessageAckConsumers() {
        return concurrentMessageAckConsumers;
    }

    public void setConcurrentMessageAckConsumers(int concurrentMessageAckConsumers) {
        this.concurrentMessageAckConsumers = concurrentMessageAckConsumers;
    }

    public int getPollMessageThreads() {
        return pollMessageThreads;
    }

    public void setPollMessageThreads(int pollMessageThreads) {
        this.pollMessageThreads = pollMessageThreads;
    }

    public MessageConsumedCallback getMessageConsumedCallback() {
        return messageConsumedCallback;
    }

    public void setMessageConsumedCallback(MessageConsumedCallback messageConsumedCallback) {
        this.messageConsumedCallback = messageConsumedCallback;
    }

    public String getConsumeVirtualHost() {
        return consumeVirtualHost;
    }

    public void setConsumeVirtualHost(String consumeVirtualHost) {
        this.consumeVirtualHost = consumeVirtualHost;
    }

    public long getFlushIntervalInMillis() {
        return flushIntervalInMillis;
    }

    public void setFlushIntervalInMillis(long flushIntervalInMillis) {
        this.flushIntervalInMillis = flushIntervalInMillis;
    }

    public boolean isFlushImmediately() {
        return flushImmediately;
    }

    public void setFlushImmediately(boolean flushImmediately) {
        this.flushImmediately = flushImmediately;
    }

    public long getBatchUpdateSleepInterval() {
        return batchUpdateSleepInterval;
    }

    public void setBatchUpdateSleepInterval(long batchUpdateSleepInterval) {
        this.batchUpdateSleepInterval = batchUpdateSleepInterval;
    }
}
