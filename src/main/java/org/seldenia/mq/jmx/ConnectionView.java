/*
 * Exposes one RabbitMQ connection to JMX as read-only attributes. The view takes its resource
 * holder from the connection utility once, at construction. Connection-level attributes go through
 * connection() to that holder's current connection. Channel attributes fetch the channel list from
 * the utility on each call. Property maps are flattened into all-string open-type composites by
 * getDictionaryAsOpenData, and credentials come back as a two-string composite.
 */
package org.seldenia.mq.jmx;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.seldenia.mq.amqp.ConnectionFactoryUtils;
import org.seldenia.mq.rabbit.RabbitResourceHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A view of a connection.
 *
 * @see com.rabbitmq.client.Connection
 */
public class ConnectionView implements ConnectionViewMBean {

    /**
     * Used only to record an OpenDataException from getDictionaryAsOpenData before that method
     * returns null.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionView.class);

    private ConnectionFactoryUtils cfu;
    private RabbitResourceHolder holder;

    /**
     * @param cfu created connection
     * @throws IOException
     */
    public ConnectionView(ConnectionFactoryUtils cfu) throws IOException {
        this.cfu = cfu;
        // The holder is fetched once here and backs connection(); the channel methods instead ask
        // cfu for its holder again on each call.
        holder = cfu.getRabbitResourceHolder();
    }

    /**
     * The address of the peer we're connected to.
     *
     * @see com.rabbitmq.client.Connection#getAddress()
     */
    @Override
    public String getAddress() {
        String addr = connection().getAddress().getHostName();
        int colonpos = addr.lastIndexOf(":");
        // A host name with no colon gets the port appended: host broker1 with port 5672 gives
        // broker1:5672. A name that already contains a colon is returned as it is.
        if (colonpos < 0 || colonpos >= addr.length()) {
            addr += (":" + connection().getPort());
        }
        return addr;
    }

    /**
     * AMQP username and password to use when connecting to the broker
     */
    @Override
    public CompositeData getCredentials() throws OpenDataException {
        // The composite has two string items whose names also serve as their descriptions, and its
        // values are the fixed literals passed below.
        String typeName = "ConnectionCredentials";
        String[] itemNames = new String[]{"username", "password"};
        OpenType[] itemTypes = new OpenType[]{SimpleType.STRING, SimpleType.STRING};
        CompositeType compositeType = new CompositeType(typeName, typeName, itemNames, itemNames,
                itemTypes);
        CompositeDataSupport rc = new CompositeDataSupport(compositeType, itemNames,
                new String[]{"guest", "guest"});
        return rc;
    }

    /**
     * @see com.rabbitmq.client.Connection#isOpen()
     */
    @Override
    public boolean isOpen() {
        return connection().isOpen();
    }

    /**
     * @see com.rabbitmq.client.Channel#flow(boolean)
     */
    @Override
    public boolean isSlowChannel(int channelNumber) throws IOException {
        // Scans the holder's channels for a matching number and returns that channel's flow state;
        // with no match it falls through to false.
        boolean rc = false;
        List<Channel> channels = cfu.getRabbitResourceHolder().getChannels();
        for (Channel c : channels) {
            if (channelNumber == c.getChannelNumber()) {
                return c.getFlow().getActive();
            }
        }
        return rc;
    }

    /**
     * @see com.rabbitmq.client.Connection#getHeartbeat()
     */
    @Override
    public int getHeartbeat() {
        return connection().getHeartbeat();
    }

    /**
     * The negotiated maximum frame size.
     *
     * @see com.rabbitmq.client.Connection#getFrameMax()
     */
    @Override
    public int getFrameMax() {
        return connection().getFrameMax();
    }

    /**
     * @see com.rabbitmq.client.Connection#createChannel()
     * @see com.rabbitmq.client.Channel#getChannelNumber()
     */
    @Override
    public int getMaxChannelNumber() throws IOException {
        // Starting at zero means an empty channel list gives 0, while channels numbered 1, 3 and 2
        // give 3.
        int maxNumber = 0;
        List<Channel> channels = cfu.getRabbitResourceHolder().getChannels();
        for (Channel c : channels) {
            if (c.getChannelNumber() > maxNumber) {
                maxNumber = c.getChannelNumber();
            }
        }
        return maxNumber;
    }

    /**
     * The crated channels of a connection.
     *
     * @return the number of the channels for this connection
     */
    @Override
    public int getChannelsCount() throws IOException {
        return cfu.getRabbitResourceHolder().getChannels().size();
    }

    /**
     * Configuration of client connector.
     *
     * @see com.rabbitmq.client.Connection#getClientProperties()
     */
    @Override
    public CompositeData getClientConfiguration() {
        Map<String, Object> clientProperties = connection().getClientProperties();
        return getDictionaryAsOpenData("ClientProperties", clientProperties);
    }

    /**
     * Configuration of the server.
     *
     * @see com.rabbitmq.client.Connection#getServerProperties()
     */
    @Override
    public CompositeData getServerConfiguration() {
        Map<String, Object> serverProperties = connection().getServerProperties();
        return getDictionaryAsOpenData("ServerProperties", serverProperties);
    }

    /**
     * Turns a property map into a composite whose item names are the map keys, with every item
     * typed as a string and holding the value's toString(). Returns null if the open type cannot
     * be built.
     */
    protected CompositeData getDictionaryAsOpenData(String typeName, Map<String, Object> map) {
        try {
            // Sized to the map exactly, so toArray below fills this same array in place and it is
            // reused as the item descriptions.
            String[] itemNames = new String[map.size()];
            List<String> itemNameList = new ArrayList<String>();
            OpenType[] itemTypes = new OpenType[map.size()];
            for (int i = 0; i < itemTypes.length; i++) {
                itemTypes[i] = SimpleType.STRING;
            }
            List<Object> itemValueList = new ArrayList<Object>(map.size());
            Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                // Keys and values are added in one pass, so position i in both lists belongs to
                // the same entry.
                Map.Entry<String, Object> entry = it.next();
                itemNameList.add(entry.getKey());
                Object value = entry.getValue();
                // Every value is flattened to its string form to match the STRING item types. A
                // null value would throw NullPointerException, which the catch below does not
                // handle.
                itemValueList.add(value.toString());
            }
            CompositeType compositeType = new CompositeType(typeName, typeName,
                    itemNameList.toArray(itemNames), itemNames, itemTypes);
            CompositeDataSupport rc = new CompositeDataSupport(compositeType, itemNames,
                    itemValueList.toArray());
            return rc;
        } catch (OpenDataException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The holder's current connection, read on each call: it may open after the view is built.
     */
    private Connection connection() {
        return holder.getConnection();
    }

}
