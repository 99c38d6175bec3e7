/*
 * Binds a destination-name pattern to optional ack, dispatch and redelivery policies, plus one
 * flag. configure copies those settings onto a RabbitDestination group by group, so one entry can
 * set up every destination it is applied to. Matching names against destinationName happens
 * outside this class; here the pattern is only stored.
 */
package org.seldenia.mq.region.policy;

import org.seldenia.mq.region.RabbitDestination;

/**
 * Policy for the destinations whose "exchange://routingKey" matches destinationName, a regular
 * expression; "*" is the default entry. configure applies the policies that are set.
 */
public class DestinationPolicyEntry {

    private String destinationName;
    private boolean ensureMessageToBeProcessed;
    private MessageAckPolicy messageAckPolicy;
    private MessageDispatchPolicy messageDispatchPolicy;
    private MessageRedeliveryPolicy messageRedeliveryPolicy;

    public void configure(RabbitDestination destination) {
        // Always applied, even when never set. Left unset it writes false and overrides whatever
        // the destination held.
        destination.setEnsureMessageToBeProcessed(ensureMessageToBeProcessed);
        // Each group is copied only when its policy is present. A missing group leaves the
        // destination's own values for those settings untouched.
        if (null != messageAckPolicy) {
            // All values of the group are copied as they are; no range or consistency is checked
            // here.
            destination.setConsumeVirtualHost(messageAckPolicy.getConsumeVirtualHost());
            destination.setProcessQueueName(messageAckPolicy.getProcessQueueName());
            destination.setProcessExchange(messageAckPolicy.getProcessExchange());
            destination.setProcessExchangeType(messageAckPolicy.getProcessExchangeType());
            destination.setQosEnabled(messageAckPolicy.isQosEnabled());
            destination.setPrefetchCount(messageAckPolicy.getPrefetchCount());
            destination.setConcurrentMessageAckConsumers(messageAckPolicy.getConcurrentMessageAckConsumers());
            destination.setPollMessageThreads(messageAckPolicy.getPollMessageThreads());
            destination.setMessageConsumedCallback(messageAckPolicy.getMessageConsumedCallback());
            destination.setFlushIntervalInMillis(messageAckPolicy.getFlushIntervalInMillis());
            destination.setFlushImmediately(messageAckPolicy.isFlushImmediately());
            destination.setBatchUpdateSleepInterval(messageAckPolicy.getBatchUpdateSleepInterval());
        }
        if (null != messageDispatchPolicy) {
            // Dispatch settings cover both the optimisation flag and the publishing side: virtual
            // host and publisher confirms.
            destination.setOptimizedDispatch(messageDispatchPolicy.isOptimizedDispatch());
            destination.setPublishVirtualHost(messageDispatchPolicy.getPublishVirtualHost());
            destination.setPublishConfirmEnabled(messageDispatchPolicy.isPublishConfirmEnabled());
        }
        if (null != messageRedeliveryPolicy) {
            // Period and delay are copied in this order; both come from the same policy object, so
            // they stay a matched pair.
            destination.setReplayUnProcessedMsgsPeriod(messageRedeliveryPolicy.getReplayUnProcessedMsgsPeriod());
            destination.setReplayUnProcessedMsgsDelay(messageRedeliveryPolicy.getReplayUnProcessedMsgsDelay());
            // the scan delay first: the extension is checked against it
            destination.setUnprocessedMessageScanDelay(messageRedeliveryPolicy.getUnprocessedMessageScanDelay());
            destination.setTimeForwardExtension(messageRedeliveryPolicy.getTimeForwardExtension());
            // Retry attempts last. The order matters only for the scan delay and extension pair.
            destination.setMessageRetryAttempts(messageRedeliveryPolicy.getMessageRetryAttempts());
        }
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public void setEnsureMessageToBeProcessed(boolean ensureMessageToBeProcessed) {
        this.ensureMessageToBeProcessed = ensureMessageToBeProcessed;
    }

    public void setMessageAckPolicy(MessageAckPolicy messageAckPolicy) {
        this.messageAckPolicy = messageAckPolicy;
    }

    public void setMessageDispatchPolicy(MessageDispatchPolicy messageDispatchPolicy) {
        this.messageDispatchPolicy = messageDispatchPolicy;
    }

    public void setMessageRedeliveryPolicy(MessageRedeliveryPolicy messageRedeliveryPolicy) {
        this.messageRedeliveryPolicy = messageRedeliveryPolicy;
    }
}
