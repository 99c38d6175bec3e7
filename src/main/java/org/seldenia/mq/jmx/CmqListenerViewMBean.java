package org.seldenia.mq.jmx;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import org.seldenia.mq.jmx.annotation.ManagedAttribute;
import org.seldenia.mq.jmx.annotation.ManagedOperation;
import org.seldenia.mq.jmx.annotation.ManagedResource;

/**
 * 用于对监听中的对象进行监控
 */
@ManagedResource(objectName = "org.seldenia.mq:name=consumer", description = "General view of rabbit consumer")
public interface CmqListenerViewMBean {

    /**
     * @return the identifier of the consumer, the queue name by default
     */
    @ManagedAttribute(description = "Identifier of this consumer, can be container")
    String getName();

    /**
     * @return address of subscribed destination
     */
    @ManagedAttribute(description = "what to receive by the consumer")
    String getAddress();

    /**
     * @return address of subscribed destination
     */
    @ManagedAttribute(description = "what to receive by the consumer")
    String getDestination();

    /**
     * Messages delivered by the MQ server
     */
    @ManagedAttribute(description = "messages delivered by rabbit")
    long getEnqueuedCount();

    /**
     * Delivered but pending consuming by the consumer.
     */
    @ManagedAttribute(description = "delivered but not consumed by consumer")
    long getPendingMessagesCount();

    /**
     * The total number of messages consumed by the consumer from rabbit server.
     */
    @ManagedAttribute(description = "How many messages the consumer processed")
    long getProcessedMessagesCount();

    /**
     * The average time consumed by consumer on processing one message.
     */
    @ManagedAttribute(description = "Time in millis one message can be consumed")
    double getAverageProcessTimeOneMessage();

    /**
     * The average number of messages consumed by consumer per seconds
     */
    @ManagedAttribute(description = "Average processing time per sencod")
    double getProcessTimePerSecond();

    /**
     * The average waiting time on consuming.
     */
    @ManagedAttribute(description = "Average waiting time before to be delivered to consumer")
    double getAverageAwaitTimeBeforeDelivered();

    /**
     * The average number of messages waiting for consuming per seconds
     */
    @ManagedAttribute(description = "Average waiting time per second")
    double getAwaitTimePerSecBeforeDelivered();

    /**
     * The total number of messages send for respond.
     */
    @ManagedAttribute(description = "How many messages send response to publisher")
    long getResponsedMessages();

    /**
     * Messages the consume can't consume successfully.
     *
     * @throws OpenDataException
     */
    @ManagedOperation(description = "Messages the consume can't consume successfully.")
    TabularData getFailedMessages() throws OpenDataException;

    /**
     * Number of messages hanged in the DLQ.
     */
    @ManagedAttribute(description = "Number of messages hanged in the DLQ.")
    long getFailedMessagesCount();

    /**
     * info of executor processes message acks.
     *
     * @throws OpenDataException
     */
    @ManagedAttribute(description = "info of executor processes message acks.")
    CompositeData getProcessMAExecutor() throws OpenDataException;

}
