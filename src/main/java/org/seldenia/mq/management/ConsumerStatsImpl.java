package org.seldenia.mq.management;

/**
 * ConsumerStats keep track of statistics for a consumer.
 * 
 */
public class ConsumerStatsImpl extends StatisticImpl {
    private String containerUrl;
    
    /* Messages sent to consumer. */
    private CountStatisticImpl delivered;
    
    private CountStatisticImpl pendingMessages;
    
    /* Messages which has been done by consumer. */
    private CountStatisticImpl processedMessages;
    
    private CountStatisticImpl respondedMessages;
    
    private TimeStatisticImpl messageRateTime;
    
    private TimeStatisticImpl messageWaitTime;

    /**
     * Builds a container entry named "stats" with unit "many", not a statistic of its own.
     */
    public ConsumerStatsImpl(String containerUrl) {
        this(containerUrl, "stats", "many", "Used only as container, not Statistic");
    }
    
    /**
     * Constructor of ConsumerStats
     * 
     * @param containerUrl the Parent container of the consumer.
     * @param name
     * @param unit
     * @param description
     */
    public ConsumerStatsImpl(String containerUrl, String name, String unit, String description) {
        super(name, unit, description);
        this.containerUrl = containerUrl;
        this.delivered = new CountStatisticImpl("delivered", "Number of messages delivered");
        this.pendingMessages = new CountStatisticImpl("pendingMessages", "Number of pending messages");
        this.processedMessages = new CountStatisticImpl("processedMessages", "Number of messages processed");
        this.respondedMessages = new CountStatisticImpl("respondedMessages", "Number of MessageResponse we send to publisher");
        this.messageRateTime = new TimeStatisticImpl("messageRateTime", "Time spent by a message before being delivered");
        this.messageWaitTime = new TimeStatisticImpl("messageWaitTime", "Time taken to process a message (thoughtput rate)");
    }
    
    /**
     * Counts a processed message and records the time since the previous one.
     */
    public void onStats() {
        // start is the time of the previous processed sample. increment() moves it forward, so the
        // difference is the gap since the previous processed message. The read, increment and
        // addTime are separate steps, not one atomic action.
        long start = this.processedMessages.getLastSampleTime();
        this.processedMessages.increment();
        long end = this.processedMessages.getLastSampleTime();
        messageRateTime.addTime(end - start);
    }
    
    /**
     * 
     * @return container
     */
    public String getContainerUrl() {
        return this.containerUrl;
    }
    
    /**
     * @return the messages
     */
    public CountStatisticImpl getMessages() {
        return this.delivered;
    }

    public CountStatisticImpl getPendingMessages() {
        return pendingMessages;
    }
    
    public CountStatisticImpl getProcessedMessages() {
        return processedMessages;
    }

    public CountStatisticImpl getRespondedMessages() {
        return respondedMessages;
    }

    /**
     * 
     * @return messageRateTime
     */
    public TimeStatisticImpl getMessageRateTime() {
        return messageRateTime;
    }
    
    public TimeStatisticImpl getMessageWaitTime() {
        return messageWaitTime;
    }
}
