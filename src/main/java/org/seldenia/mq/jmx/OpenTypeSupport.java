/*
 * Turns management objects into JMX open data. A static table maps three runtime classes to
 * factories. convert looks up the factory for a node's exact class and takes that factory's
 * CompositeType, which is built from the items the factory declared in init and then cached. It
 * pairs that type with the name-to-value map from getFields to build a CompositeDataSupport. The
 * keys from each factory's getFields must match its declared item names, and each value must fit
 * its declared open type, or the conversion fails with OpenDataException.
 */
package org.seldenia.mq.jmx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.seldenia.mq.protocol.InboundMessage;
import org.seldenia.mq.protocol.Message;

public final class OpenTypeSupport {
    
    /**
     * Filled only in the static block below and afterwards only read. Each factory instance is
     * shared by every conversion of its class, so its cached CompositeType is reused.
     */
    private static final Map<Class, AbstractOpenTypeFactory> OPEN_TYPE_FACTORIES = new HashMap<Class, AbstractOpenTypeFactory>();
    
    static{
        // Lookup is by exact class. An instance of a subclass of any of these three classes has no
        // entry, so convert throws OpenDataException for it.
        OPEN_TYPE_FACTORIES.put(Message.class, new MessageOpenTypeFactory());
        OPEN_TYPE_FACTORIES.put(InboundMessage.class, new MessageReferenceTypeFactory());
        OPEN_TYPE_FACTORIES.put(ThreadPoolExecutor.class, new ThreadPoolTypeFactory());
    }
    
    /**
     * Pairs a schema with values: getCompositeType describes the items, and getFields supplies one
     * value per item name for a given object.
     */
    static interface OpenTypeFactory {
        CompositeType getCompositeType() throws OpenDataException;

        Map<String, Object> getFields(Object node) throws OpenDataException;
    }
    
    abstract static class AbstractOpenTypeFactory implements OpenTypeFactory{
        CompositeType compositeType;
        /**
         * The three lists are parallel: index i in itemNames, itemDescriptions and itemTypes
         * describes the same item. addItem keeps them aligned by appending to all three together.
         */
        List<String> itemNames = new ArrayList<String>();
        List<String> itemDescriptions = new ArrayList<String>();

        List<OpenType> itemTypes = new ArrayList<OpenType>();
        
        /**
         * init is overridable and runs from this constructor. The item lists are initialised
         * before this body runs, so a subclass init can add to them, but any fields a subclass
         * declares itself would not be set yet when its init runs.
         */
        public AbstractOpenTypeFactory() {
            init();
        }

        protected void init() {
        }

        protected abstract String getTypeName();

        protected String getDescription() {
            return getTypeName();
        }

        protected void addItem(String name, String desc, OpenType type) {
            itemNames.add(name);
            itemDescriptions.add(desc);
            itemTypes.add(type);
        }

        @Override
        public CompositeType getCompositeType() throws OpenDataException {
            // The type is built lazily and cached, so items must be added before the first call,
            // which in practice means during init. Later addItem calls do not change the cached
            // type.
            if (null == compositeType) {
                compositeType = createCompositeType();
            }
            return compositeType;
        }

        private CompositeType createCompositeType() throws OpenDataException {
            // The CompositeType constructor throws IllegalArgumentException if the arrays are
            // empty or of different lengths, and OpenDataException on duplicate item names. A
            // factory must therefore declare at least one item.
            CompositeType compositeType = new CompositeType(getTypeName(), getDescription(), itemNames
                    .toArray(new String[itemNames.size()]), itemDescriptions
                    .toArray(new String[itemDescriptions.size()]), itemTypes
                    .toArray(new OpenType[itemTypes.size()]));
            return compositeType;
        }

        @Override
        public Map<String, Object> getFields(Object node) throws OpenDataException {
            // The default returns an empty map, which the CompositeDataSupport constructor used by
            // convert rejects. Each factory registered above overrides this method.
            return new HashMap<String, Object>();
        }
    }
    
    /**
     * Describes an InboundMessage as two items: its id as a String and its content as a primitive
     * byte array.
     */
    static class MessageReferenceTypeFactory extends AbstractOpenTypeFactory {
        @Override
        protected void init() {
            super.init();
            addItem("id", "identity of a message", SimpleType.STRING);
            // Declared as a primitive byte array, the type of InboundMessage.getContent().
            addItem("body", "message content", ArrayType.getPrimitiveArrayType(byte[].class));
        }

        @Override
        public Map<String, Object> getFields(Object n) throws OpenDataException {
            Map<String, Object> rc = new HashMap<String, Object>();
            // The cast relies on convert choosing this factory only for InboundMessage instances.
            // Passing any other object directly throws ClassCastException.
            InboundMessage inboundMessage = (InboundMessage) n;

            rc.put("id", inboundMessage.getMessageId());
            rc.put("body", inboundMessage.getContent());

            return rc;
        }

        @Override
        protected String getTypeName() {
            return "org.seldenia.protocol.MessageReference";
        }
    }
    
    /**
     * Describes a Message as eight items. getFields must supply all eight names declared below,
     * with values of the declared types, for example timestamp as a Long after autoboxing.
     */
    static class MessageOpenTypeFactory extends AbstractOpenTypeFactory {

        @Override
        protected void init() {
            super.init();
            addItem("id", "identity of a message", SimpleType.STRING);
            addItem("exchangeName", "message dispatcher", SimpleType.STRING);
            addItem("routingKey", "destination", SimpleType.STRING);
            addItem("producerId", "who send the message", SimpleType.STRING);
            addItem("producerSequence", "sequence in local db", SimpleType.LONG);
            addItem("remark", "comment, preserved for end-user", SimpleType.STRING);
            addItem("timestamp", "born time of a message", SimpleType.LONG);
            try {
                addItem("body", "message content", SimpleType.STRING);
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        protected String getTypeName() {
           return Message.class.getName();
        }

        @Override
        public Map<String, Object> getFields(Object n) throws OpenDataException {
            Map<String, Object> rc = new HashMap<String, Object>();
            Message message = (Message)n;
            rc.put("id", message.getMessageId());
            rc.put("exchangeName", message.getExchangeName());
            rc.put("routingKey", message.getRoutingKey());
            rc.put("producerId", message.getProducerId());
            rc.put("producerSequence", message.getProducerSequence());
            rc.put("remark", message.getRemark());
            rc.put("timestamp", message.getTimestamp());
            rc.put("body", message.getBody());
            return rc;
        }
    }
    
    /**
     * Snapshots a ThreadPoolExecutor's counters and settings as ten items. Each value comes from a
     * separate getter call, so together they are not a reading taken at a single instant.
     */
    static class ThreadPoolTypeFactory extends AbstractOpenTypeFactory {

        @Override
        protected void init() {
            super.init();
            addItem("activeCount", "the approximate number of threads that are actively executing tasks.", SimpleType.INTEGER);
            addItem("taskCount", "the approximate total number of tasks that have ever been scheduled", SimpleType.LONG);
            addItem("completedTaskCount", "the approximate total number of tasks that have completed execution", SimpleType.LONG);
            addItem("queueSize", "tasks accumulated in the queue.", SimpleType.INTEGER);
            addItem("corePoolSize", "the number of threads to keep in the pool", SimpleType.INTEGER);
            addItem("maxPoolSize", "the maximum number of threads to allow in the pool.", SimpleType.INTEGER);
            addItem("currentPoolSize", "the current number of threads in the pool.", SimpleType.INTEGER);
            addItem("largestPoolSize", " the largest number of threads that have ever simultaneously been in the pool.", SimpleType.INTEGER);
            addItem("threadKeepAlive", "the thread keep alive time", SimpleType.LONG);
            addItem("rejectPolicy", "handler for unexecutable tasks.", SimpleType.STRING);
        }

        @Override
        public Map<String, Object> getFields(Object n) throws OpenDataException {
            ThreadPoolExecutor  executor = (ThreadPoolExecutor)n;

            Map<String, Object> rc = new HashMap<String, Object>();
            rc.put("activeCount", executor.getActiveCount());
            rc.put("taskCount", executor.getTaskCount());
            rc.put("completedTaskCount", executor.getCompletedTaskCount());
            // The queue length is read as the size of the executor's work queue.
            rc.put("queueSize", executor.getQueue().size());
            rc.put("corePoolSize", executor.getCorePoolSize());
            rc.put("maxPoolSize", executor.getMaximumPoolSize());
            rc.put("currentPoolSize", executor.getPoolSize());
            rc.put("largestPoolSize", executor.getLargestPoolSize());
            // The keep-alive time is converted to whole seconds, truncating: a keep-alive of 1500
            // ms is reported as 1.
            rc.put("threadKeepAlive", executor.getKeepAliveTime(TimeUnit.SECONDS));
            // Only the handler's class name is exported, as a String to match the declared item
            // type.
            rc.put("rejectPolicy", executor.getRejectedExecutionHandler().getClass().getName());

            return rc;
        }

        @Override
        protected String getTypeName() {
            return ThreadPoolExecutor.class.getName();
        }
    }
    
    /**
     * Returns the shared factory registered for exactly this class. If none is registered, it
     * throws OpenDataException naming the class.
     */
    public static AbstractOpenTypeFactory getOpenTypeFactory(Class<?> key) throws OpenDataException {
        AbstractOpenTypeFactory tf = OPEN_TYPE_FACTORIES.get(key);
        if (null == tf) {
            throw new OpenDataException("Could not find OpenTypeFactory for " + key);
        }
        return tf;
    }
    
    public static CompositeData convert(Object node) throws OpenDataException {
        // A null node throws NullPointerException at getClass. Otherwise the node's exact runtime
        // class selects the factory.
        AbstractOpenTypeFactory tf = getOpenTypeFactory(node.getClass());
        // The CompositeDataSupport constructor checks the map against the type. It fails with
        // OpenDataException if the keys differ from the item names or if a value does not fit its
        // item's open type.
        return new CompositeDataSupport(tf.getCompositeType(), tf.getFields(node));
    }
}
