/*
 * Declares the management interface that MBeanAssembler publishes for DestinationView, which
 * implements it directly under the name DestinationView plus "MBean". Under the standard MBean
 * rules, getters and isCachedEnabled become attributes, and setMemoryLimit makes MemoryLimit
 * writable. MBeanAssembler reads the annotation descriptions back to describe each attribute and
 * operation in the MBeanInfo.
 */
package org.seldenia.mq.jmx;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import org.seldenia.mq.jmx.annotation.ManagedAttribute;
import org.seldenia.mq.jmx.annotation.ManagedOperation;

public interface DestinationViewMBean
{
    @ManagedAttribute(description = "Name of this destination.")
    String getName();

    @ManagedAttribute(description = "Number of messages that are being held by the publisher.")
    long getTotalEnqueueCount();

    @ManagedAttribute(description = "Number of messages that have been acknowledged from the destination.")
    long getTotalDequeueCount();

    @ManagedAttribute(description = "Number of messages that are being held by the publisher.")
    long getTotalMessageCount();

    @ManagedAttribute(description = "Number of messages that have been dispatched from the publisher.")
    long getDispatchedCount();

    @ManagedAttribute(description = "Number of messages dispatched but awaiting acknowledgement.")
    long getInflights();

    @ManagedAttribute(description = "Number of messages that do processed by consumer.")
    long getProcessedMessageCount();

    @ManagedAttribute(description = "Information around length of time messages are held by a destination.")
    double getAverageProcessTime();

    @ManagedAttribute(description = "Information around length of time (in one second) messages are held by a destination.")
    double getAverageProcessTimePerSecond();

    @ManagedAttribute(description = "Number of messages that are held in the publisher's memory cache.")
    long getCachedMessages();

    @ManagedAttribute(description = "Percent of memory limit used.")
    long getMemoryPercentUsage();

    @ManagedAttribute(description = "Memory limit, in bytes, used for holding undelivered messages.")
    long getMemoryLimit();

    /**
     * Paired with getMemoryLimit, this makes MemoryLimit a read-write attribute rather than an
     * operation.
     */
    @ManagedAttribute(description = "Change memory limit dynamically.")
    void setMemoryLimit(long limit);

    /**
     * browse is not a getter, so the standard MBean rules expose it as an operation, and
     * MBeanAssembler looks only for ManagedOperation when describing operations.
     */
    @ManagedAttribute(description = "Messages not published to broker.")
    TabularData browse() throws OpenDataException;

    /**
     * This takes a parameter, so it is an operation, and its ManagedOperation description is the
     * text MBeanAssembler reports for it.
     */
    @ManagedOperation(description = "Message not be deleted.")
    CompositeData browseMessage(String identity)
            throws OpenDataException;

    /**
     * Like browse, cursorSize does not follow getter naming, so it is published as an operation.
     */
    @ManagedAttribute(description = "Number of messages hold by cursor.")
    int cursorSize();

    @ManagedAttribute(description = "Cache is enabled.")
    boolean isCachedEnabled();

    @ManagedAttribute(description = "Number of pre-cached messages.")
    int getPageCacheCount();

    @ManagedAttribute(description = "Messages processed by consumer.")
    TabularData getUnprocessedMessages() throws OpenDataException;
}
