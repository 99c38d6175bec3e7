package org.seldenia.mq.jmx;

import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.seldenia.mq.CmqMessageListenerContainer;
import org.seldenia.mq.SimpleMessageListenerContainer;
import org.seldenia.mq.protocol.InboundMessage;
import org.seldenia.mq.util.StringUtils;
import org.seldenia.mq.util.URL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查看监听的对象
 */
public class CmqListenerView implements CmqListenerViewMBean {

    private static final Logger LOG = LoggerFactory.getLogger(CmqListenerView.class);

    private SimpleMessageListenerContainer listenerContainer;
    private String name;

    public CmqListenerView(SimpleMessageListenerContainer listenerContainer, String name) {
        this.listenerContainer = listenerContainer;
        this.name = name;
    }

    /**
     * @return the identifier of the consumer, the queue name by default
     */
    @Override
    public String getName() {
        // A null or empty name falls back to the destination string.
        if (!StringUtils.hasLength(name)) {
            return getDestination();
        }
        return name;
    }

    /**
     * @return address of subscribed destination
     */
    @Override
    public String getAddress() {
        org.seldenia.mq.util.URL url =
                new org.seldenia.mq.util.URL(listenerContainer.getExchangeName(), listenerContainer.getConsumerBindingKey());
        // Same URL as getDestination plus a "queue" parameter; addParameter's result is
        // reassigned, so the returned value is used.
        url = url.addParameter("queue", listenerContainer.getConsumerQueueName());
        return url.toString();
    }

    /**
     * @return address of subscribed destination
     */
    @Override
    public String getDestination() {
        org.seldenia.mq.util.URL url =
                new org.seldenia.mq.util.URL(listenerContainer.getExchangeName(), listenerContainer.getConsumerBindingKey());
        return url.toString();
    }

    /**
     * Messages delivered by the MQ server
     */
    @Override
    public long getEnqueuedCount() {
        return listenerContainer.getConsumerStats().getMessages().getCount();
    }

    /**
     * Delivered but pending consuming by the consumer.
     */
    @Override
    public long getPendingMessagesCount() {
        return listenerContainer.getConsumerStats().getPendingMessages().getCount();
    }

    /**
     * The total number of messages consumed by the consumer from AMQP server.
     */
    @Override
    public long getProcessedMessagesCount() {
        return listenerContainer.getConsumerStats().getProcessedMessages().getCount();
    }

    /**
     * The average time consumed by consumer on processing one message.
     */
    @Override
    public double getAverageProcessTimeOneMessage() {
        return listenerContainer.getConsumerStats().getMessageRateTime().getAverageTime();
    }

    /**
     * The average number of messages consumed by consumer per seconds
     */
    @Override
    public double getProcessTimePerSecond() {
        return listenerContainer.getConsumerStats().getMessageRateTime().getAveragePerSecond();
    }

    /**
     * The average waiting time on consuming.
     */
    @Override
    public double getAverageAwaitTimeBeforeDelivered() {
        return listenerContainer.getConsumerStats().getMessageWaitTime().getAverageTime();
    }

    /**
     * The average number of messages waiting for consuming per seconds
     */
    @Override
    public double getAwaitTimePerSecBeforeDelivered() {
        return listenerContainer.getConsumerStats().getMessageWaitTime().getAveragePerSecond();
    }

    /**
     * The total number of message ACKs send for the consumer.
     */
    @Override
    public long getResponsedMessages() {
        return listenerContainer.getConsumerStats().getRespondedMessages().getCount();
    }

    /**
     * Messages the consume can't consume successfully.
     *
     * @throws OpenDataException
     */
    @Override
    public TabularData getFailedMessages() throws OpenDataException {
        // Rebuilt on every call from the dropped messages of each receive consumer's retry
        // template.
        OpenTypeSupport.AbstractOpenTypeFactory tf = OpenTypeSupport.getOpenTypeFactory(InboundMessage.class);
        String[] indexes = {"id"};
        // Rows are indexed by "id", so each dropped message must have a distinct id. A duplicate
        // makes put throw KeyAlreadyExistsException, which is not caught here.
        TabularType tabularType = new TabularType("DroppedMessageType", "Dropped messages", tf.getCompositeType(), indexes);
        TabularDataSupport dataTable = new TabularDataSupport(tabularType);
        List<SimpleMessageListenerContainer.AsyncMessageProcessingConsumer> receiveConsumers = listenerContainer.getReceiveConsumers();
        for (SimpleMessageListenerContainer.AsyncMessageProcessingConsumer c : receiveConsumers) {
            List<InboundMessage> doppedMessages = c.getRetryTemplate().getDroppedMessages();
            for (InboundMessage im : doppedMessages) {
                try {
                    dataTable.put(OpenTypeSupport.convert(im));
                } catch (OpenDataException e) {
                    // A message that cannot be converted is logged and left out, so the table may
                    // hold fewer rows than getFailedMessagesCount.
                    LOG.warn("Can not covert {} to {}, due to: {}", im, TabularType.class.getName(), e);
                }
            }
        }
        return dataTable;
    }

    /**
     * Number of messages hanged in the DLQ.
     */
    @Override
    public long getFailedMessagesCount() {
        // Sums the dropped counts over all receive consumers; the result is 0 when there are none.
        long count = 0L;
        List<SimpleMessageListenerContainer.AsyncMessageProcessingConsumer> receiveConsumers = listenerContainer.getReceiveConsumers();
        for (SimpleMessageListenerContainer.AsyncMessageProcessingConsumer c : receiveConsumers) {
            count += c.getRetryTemplate().getDroppedMessagesCount();
        }
        return count;
    }

    /**
     * info of executor processes message acks.
     *
     * @throws OpenDataException
     */
    @Override
    public CompositeData getProcessMAExecutor() throws OpenDataException {
        // The cast throws ClassCastException when the container is not a
        // CmqMessageListenerContainer.
        return OpenTypeSupport.convert(((CmqMessageListenerContainer) listenerContainer).getProcessResponseExecutor());
    }

}
