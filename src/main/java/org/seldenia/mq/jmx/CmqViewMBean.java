package org.seldenia.mq.jmx;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import org.seldenia.mq.jmx.annotation.ManagedAttribute;
import org.seldenia.mq.jmx.annotation.ManagedOperation;
import org.seldenia.mq.jmx.annotation.ManagedResource;

/**
 * 对CmqService的监控
 */
@ManagedResource
public interface CmqViewMBean {

    /**
     * @return the name of the service
     */
    @ManagedAttribute(description = "The name of the service")
    String getCmqServiceName();

    /**
     * @return the version of the service
     */
    @ManagedAttribute(description = "The version of the service")
    String getCmqServiceVersion();

    /**
     * @return the address of rabbit server
     */
    @ManagedAttribute(description = "Address of rabbitmq server, like rabbit://127.0.0.1:5672")
    String getRabbitAddress();

    /**
     * Run the garbage collector
     */
    @ManagedOperation(description = "Run the garbage collector")
    void gc();

    /**
     * Stop the service and it's all components
     */
    @ManagedOperation(description = "Stop the service and it's all components")
    void stop();

    /**
     * @return ThreadPoolExecutor to dispatch message to rabbit.
     * @throws OpenDataException
     */
    @ManagedAttribute(description = "TaskRunner to dispatch message to rabbit.")
    CompositeData getPooledTaskRunner() throws OpenDataException;

    /**
     * Gets the destinations associated with the service
     */
    @ManagedAttribute(description = "Destinations exist in rabbit")
    ObjectName[] getDestinations();

    /**
     * Adds a destination to the service
     *
     * @param physicalName to add
     */
    @ManagedOperation(description = "Adds a rabbit destination to the service")
    void addDestination(String physicalName);

    /**
     * Removes a destination from the service
     *
     * @param physicalName to remove
     */
    @ManagedOperation(description = "Removes a destination from the service")
    void removeDestination(String physicalName);

    /**
     * Runs the <code>org.apache.log4j.PropertyConfigurator</code> if it is on
     * the classpath. This ensures that the virtual machine is running the
     * latest <code>log4j.properties</code> configuration resource.
     */
    @ManagedOperation(description = "Reloads log4j.properties from the classpath")
    void reloadLog4jProperties() throws Throwable;

    /**
     * @return the location of the data directory
     */
    @ManagedAttribute(description = "The location of the data directory")
    String getDataDirectory();

    /**
     * @return scheduler to execute jobs periodically
     */
    @ManagedAttribute(description = "Scheduler to execute jobs periodically")
    ObjectName getJobScheduler();

}
