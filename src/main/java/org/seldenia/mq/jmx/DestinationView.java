/*
 * Exposes one broker destination to JMX as a DestinationViewMBean. Each counter is read on every
 * call from the destination's statistics or memory-usage objects, so the view keeps no copies of
 * its own. Methods that reach the cursor, stored messages or the rabbit host cast the wrapped
 * destination to RabbitDestination, and throw ClassCastException for any other kind. browse and
 * browseMessage turn messages into open-type data through OpenTypeSupport. getObjectNames builds
 * names in the default JMX domain.
 */
package org.seldenia.mq.jmx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.region.Destination;
import org.seldenia.mq.region.RabbitDestination;
import org.seldenia.mq.util.URL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DestinationView implements DestinationViewMBean
{

    private static final Logger LOG = LoggerFactory
            .getLogger(DestinationView.class);
    /**
     * This is the only state the view holds, and every getter reads through it, so a null
     * destination makes each call throw NullPointerException.
     */
    private Destination destination;

    public DestinationView(Destination destination)
    {
        this.destination = destination;
    }

    public Destination getDestination()
    {
        return destination;
    }

    public String getName()
    {
        return destination.getDestinationName();
    }

    public String getRabbitAddress()
    {
        // Only a RabbitDestination carries a host and port; the address is built from them with
        // the "rabbit" scheme.
        RabbitDestination rd = (RabbitDestination) destination;
        return new URL("rabbit", rd.getHost(), rd.getPort()).toString();
    }

    public long getTotalEnqueueCount()
    {
        return destination.getDestinationStatistics().getEnqueues().getCount();
    }

    public long getTotalDequeueCount()
    {
        return destination.getDestinationStatistics().getDequeues().getCount();
    }

    public long getTotalMessageCount()
    {
        return destination.getDestinationStatistics().getMessages().getCount();
    }

    public long getDispatchedCount()
    {
        return destination.getDestinationStatistics().getDispatched().getCount();
    }

    public long getInflights()
    {
        return destination.getDestinationStatistics().getInflights().getCount();
    }

    public long getProcessedMessageCount()
    {
        return destination.getDestinationStatistics()
                .getMessageProcessed().getCount();
    }

    public double getAverageProcessTime()
    {
        return destination.getDestinationStatistics()
                .getProcessTime().getAverageTime();
    }

    public double getAverageProcessTimePerSecond()
    {
        return destination.getDestinationStatistics()
                .getProcessTime().getAveragePerSecond();
    }

    public long getCachedMessages()
    {
        return destination.getDestinationStatistics()
                .getMessagesCached().getCount();
    }

    public long getMemoryPercentUsage()
    {
        return destination.getMemoryUsage().getPercentUsage();
    }

    public long getMemoryLimit()
    {
        return destination.getMemoryUsage().getLimit();
    }

    public void setMemoryLimit(long limit)
    {
        destination.getMemoryUsage().setLimit(limit);
    }

    public int getPageCacheCount()
    {
        return ((RabbitDestination) destination)
                .getPreCachedMessages();
    }

    /**
     * Builds one ObjectName per map entry, in the form DEFAULT_DOMAIN_NAME:key=value, so
     * {type=Destination} gives "org.seldenia.mq:type=Destination". Entries are never merged into
     * one name, and an empty map returns an empty list. An entry that yields a malformed name is
     * logged and left out instead of aborting the rest.
     */
    public List<ObjectName> getObjectNames(Map<String, String> keyValProperties)
    {
        List<ObjectName> ons = new ArrayList<ObjectName>();
        for (Iterator<Map.Entry<String, String>> it = keyValProperties
                .entrySet().iterator(); it.hasNext();)
        {
            try
            {
                StringBuffer result = new StringBuffer();
                result.append(ManagementContext.DEFAULT_DOMAIN_NAME);
                result.append(":");
                // next() is called on each pass before anything can throw, so the loop still
                // advances when a name is rejected.
                Map.Entry<String, String> entry = it.next();
                result.append(entry.getKey());
                result.append("=");
                result.append(entry.getValue());
                ons.add(ObjectName.getInstance(result.toString()));
            } catch (Exception ignore)
            {
                LOG.warn("{} - Failt to construct ObjectName, due to ",
                        getClass().getName(), ignore);
            }
        }
        return ons;
    }

    /**
     * Rows are keyed by the "id" item of the Message composite type, so two browsed messages with
     * the same id make TabularDataSupport.put throw KeyAlreadyExistsException.
     */
    public TabularData browse() throws OpenDataException
    {
        RabbitDestination rd = (RabbitDestination) destination;
        OpenTypeSupport.AbstractOpenTypeFactory tf = OpenTypeSupport.getOpenTypeFactory(Message.class);
        TabularDataSupport tabularData = new TabularDataSupport(
                new TabularType("messages", "messages",
                        tf.getCompositeType(), new String[] { "id" }));
        List<Message> browseList = new ArrayList<Message>();
        // doBrowse fills the list in place and is handed the destination's max page size along
        // with it.
        rd.doBrowse(browseList, destination.getMaxPageSize());
        for (Message m : browseList)
        {
            tabularData.put(OpenTypeSupport.convert(m));
        }

        return tabularData;
    }

    public CompositeData browseMessage(String identity)
            throws OpenDataException
    {
        // Looks up a single message by its identity string and converts it with the same converter
        // that browse uses.
        return OpenTypeSupport.convert(((RabbitDestination) destination)
                .getMessage(identity));
    }

    public int cursorSize()
    {
        try
        {
            return ((RabbitDestination) destination)
                    .getMessages().size();
        } catch (IOException e)
        {
            // An IOException while reading the cursor is logged and 0 is returned, so a failed
            // read looks the same as an empty cursor.
            LOG.error("Fail to calculate size of the cursor, reason: {}", e);
        }
        return 0;
    }

    public boolean isCachedEnabled()
    {
        return ((RabbitDestination) destination).getMessages()
                .isCacheEnabled();
    }

    public TabularData getUnprocessedMessages() throws OpenDataException
    {
        return null;
    }

}
