/*
 * The publisher's record of a message: routing by exchange and routing key, producer id and
 * sequence, retry count, reply target and encoding. toByteArray encodes the body for publishing,
 * and getSerializedSize measures that same encoding. Identity rests on the message id alone,
 * through equals and hashCode, so collections treat two copies with one id as the same message.
 */
package org.seldenia.mq.protocol;

import java.nio.charset.Charset;

import org.seldenia.mq.util.StringUtils;

/**
 * A message as stored by the publisher and published to the broker. Two messages are equal when
 * their ids are.
 */
public class Message {

    private String messageId;
    private String body;
    private String exchangeName;
    private String routingKey;
    private String producerId;
    // No sequence until the store assigns one; the audit ignores a negative sequence.
    private long producerSequence = -1;
    private String remark;
    private long timestamp;
    private int retryAttempts;
    private String replyExchange;
    private String replyQueue;
    private String encoding = StringUtils.DEFAULT_ENCODING;

    /**
     * The body in its encoding, as published.
     */
    public byte[] toByteArray() {
        // A null body becomes an empty array, so getSerializedSize reports 0 rather than failing.
        return null == body ? new byte[0] : body.getBytes(Charset.forName(encoding));
    }

    public int getSerializedSize() {
        return toByteArray().length;
    }

    /**
     * Adds one per call with no upper bound checked here, and returns this so the call can be
     * chained.
     */
    public Message increaseMessageRetryAttempt() {
        retryAttempts++;
        return this;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public String getProducerId() {
        return producerId;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public long getProducerSequence() {
        return producerSequence;
    }

    public void setProducerSequence(long producerSequence) {
        this.producerSequence = producerSequence;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    public String getReplyExchange() {
        return replyExchange;
    }

    public void setReplyExchange(String replyExchange) {
        this.replyExchange = replyExchange;
    }

    public String getReplyQueue() {
        return replyQueue;
    }

    public void setReplyQueue(String replyQueue) {
        this.replyQueue = replyQueue;
    }

    public String getEncoding() {
        return encoding;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also accepts subclasses, which are compared by id like any other
        // Message.
        if (!(obj instanceof Message)) {
            return false;
        }
        String otherId = ((Message) obj).messageId;
        // Null-safe: two messages that both lack an id are equal to each other.
        return null == messageId ? null == otherId : messageId.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal ids give equal hashes, and a null id hashes to 0.
        return null == messageId ? 0 : messageId.hashCode();
    }

    @Override
    public String toString() {
        return "{id: " + messageId + ", container: " + exchangeName + "://" + routingKey + ", producer: " + producerId
                + "-" + producerSequence + ", retryAttempts: " + retryAttempts + "}";
    }
}
