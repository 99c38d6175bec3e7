/*
 * Declares the read-only attributes a JMX client sees for one connection, each marked with
 * ManagedAttribute and implemented by ConnectionView. The methods that walk the channel list may
 * throw IOException, and only the credentials composite declares OpenDataException.
 */
package org.seldenia.mq.jmx;

import java.io.IOException;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import org.seldenia.mq.jmx.annotation.ManagedAttribute;

public interface ConnectionViewMBean {

    @ManagedAttribute(description = "The address of the peer we're connected to.")
    String getAddress();

    @ManagedAttribute(description = "the AMQP username and password to use when connecting to the broker")
    CompositeData getCredentials() throws OpenDataException;

    @ManagedAttribute(description = "Determine whether the component is currently open")
    boolean isOpen();

    /**
     * Takes the channel number to look up; in ConnectionView an unknown number yields false.
     */
    @ManagedAttribute(description = "The flow control is active or not")
    boolean isSlowChannel(int channelNumber) throws IOException;

    @ManagedAttribute(description = "The negotiated heartbeat interval")
    int getHeartbeat();

    @ManagedAttribute(description = "the maximum frame size, in octets; zero if unlimited")
    int getFrameMax();

    /**
     * In ConnectionView this is zero when no channel exists.
     */
    @ManagedAttribute(description = "Max channel sequence number we used")
    int getMaxChannelNumber() throws IOException;

    @ManagedAttribute(description = "Number of channels we created")
    int getChannelsCount() throws IOException;

    @ManagedAttribute(description = "Negotiated client properties to the server")
    CompositeData getClientConfiguration();

    @ManagedAttribute(description = "Server properties including the product name and version of the server.")
    CompositeData getServerConfiguration();

}
