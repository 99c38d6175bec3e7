/*
 * Groups per-destination statistics under a container statistic, together with a list of
 * destination URLs. Each statistic is created once, when the object is built. Callers fetch the
 * statistics through the getters and update them in place. Three of them can be swapped out
 * through setters.
 */
package org.seldenia.mq.management;

import java.util.ArrayList;
import java.util.List;

/**
 * DestinationStatistics hold collected statistics on destinations.
 * 
 */
public class DestinationStatistics extends StatisticImpl {

    private CountStatisticImpl enqueues;

    private CountStatisticImpl dequeues;

    private CountStatisticImpl consumers;

    private CountStatisticImpl inflights;
    
    private CountStatisticImpl expired;
    
    private CountStatisticImpl dispatched;
    
    /**
     * This statistic is created by its field initializer, which runs before the constructor body;
     * all the others are created in the constructor. setMessages can replace it.
     */
    private CountStatisticImpl messages = new CountStatisticImpl("messages",
            "The number of messages that are being held by the publisher");
    
    /* The number of messages consumed. */
    private CountStatisticImpl messageProcessed;

    private CountStatisticImpl messagesCached;
    
    private TimeStatisticImpl processTime;
    
    /**
     * A plain ArrayList of URLs. addDestination appends without checking for duplicates, and
     * getDestinations returns this same list, so changes a caller makes to it show up here.
     */
    private List<String> destinations;
    
    public DestinationStatistics() {
        // The no-argument form labels this object as a container; only its child statistics carry
        // data.
        this("stats", "many", "Used only as container, not Statistic");
    }
    
    public DestinationStatistics(String name, String unit, String description) {
        super(name, unit, description);

        // Each CountStatisticImpl here uses the two-argument constructor, which gives it the unit
        // "count". processTime is a TimeStatisticImpl, whose two-argument constructor sets its own
        // unit instead.
        this.enqueues = new CountStatisticImpl("enqueues", "The number of messages that have been persisted");
        this.dequeues = new CountStatisticImpl("dequeues", "The number of messages that have been acknowledged from the destination");
        this.dispatched = new CountStatisticImpl("dispatched", "The number of messages that have been dispatched from the publisher");
        this.inflights = new CountStatisticImpl("inflights", "The number of messages dispatched but awaiting acknowledgement");
        this.messageProcessed = new CountStatisticImpl("messageProcessed", "The number of messages that do processed by consumer");
        this.processTime = new TimeStatisticImpl("processTime", "Information around length of time messages are held by a destination");
        this.messagesCached = new CountStatisticImpl("messageCached", "The number of messages that are held in the publisher's memory cache");
        this.expired = new CountStatisticImpl("expired", "The number of messages that have expired");
        this.consumers = new CountStatisticImpl("consumers", "The number of consumers that are subscribing to messages from the destination");
        this.destinations = new ArrayList<String>();
    }
    
    public void addDestination(String destUrl) {
        this.destinations.add(destUrl);
    }

    /**
     * @return the enqueues
     */
    public CountStatisticImpl getEnqueues() {
        // Like every getter here, this returns the live statistic rather than a copy, so
        // incrementing the returned counter changes what this object reports.
        return enqueues;
    }

    /**
     * @return the dequeues
     */
    public CountStatisticImpl getDequeues() {
        return dequeues;
    }

    /**
     * @return the consumers
     */
    public CountStatisticImpl getConsumers() {
        return consumers;
    }

    /**
     * @return the inflights
     */
    public CountStatisticImpl getInflights() {
        return inflights;
    }

    /**
     * @return the expired
     */
    public CountStatisticImpl getExpired() {
        return expired;
    }

    /**
     * @return the messages
     */
    public CountStatisticImpl getMessages() {
        return messages;
    }

    /**
     * @param messages the messages to set
     */
    public void setMessages(CountStatisticImpl messages) {
        // Replaces the statistic object itself, not its count. A reference a caller obtained
        // earlier from getMessages keeps counting on the old object, which this class no longer
        // reports.
        this.messages = messages;
    }

    /**
     * @return the messageProcessed
     */
    public CountStatisticImpl getMessageProcessed() {
        return messageProcessed;
    }

    /**
     * @param messageProcessed the messageProcessed to set
     */
    public void setMessageProcessed(CountStatisticImpl messageProcessed) {
        // Same replacement rule as setMessages: references obtained earlier from the getter keep
        // pointing at the old counter.
        this.messageProcessed = messageProcessed;
    }

    /**
     * @return the messagesCached
     */
    public CountStatisticImpl getMessagesCached() {
        return messagesCached;
    }

    /**
     * @param messagesCached the messagesCached to set
     */
    public void setMessagesCached(CountStatisticImpl messagesCached) {
        // Same replacement rule as setMessages: references obtained earlier from the getter keep
        // pointing at the old counter.
        this.messagesCached = messagesCached;
    }

    /**
     * @return the dispatched
     */
    public CountStatisticImpl getDispatched() {
        return dispatched;
    }

    /**
     * @return the processTime
     */
    public TimeStatisticImpl getProcessTime() {
        return processTime;
    }

    /**
     * @return the destinations
     */
    public List<String> getDestinations() {
        return destinations;
    }
}
