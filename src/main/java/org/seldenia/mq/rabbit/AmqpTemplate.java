/*
 * Publishes and polls AMQP messages synchronously, using a channel obtained on every call.
 * initialize, called from doStart, validates the settings, renews the consumer thread pool after a
 * stop, starts ConnectionFactoryUtils and opens a first channel; doStop releases the connections
 * and the pool. Every send and receive goes through getChannel, which hands a lazily built factory
 * and one shared ResourceCreationListener to ConnectionFactoryUtils. The listener's
 * onCreateChannel applies QoS, flow, shutdown, confirm and return listeners, the transaction or
 * confirm mode and the exchange declaration to the channel it receives, and the listener callbacks
 * update the volatile connected flag.
 */
package org.seldenia.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConfirmListener;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.FlowListener;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.seldenia.mq.MessageSendCallback;
import org.seldenia.mq.ResourceCreationListener;
import org.seldenia.mq.ServiceSupport;
import org.seldenia.mq.amqp.ConnectionFactoryUtils;
import org.seldenia.mq.util.AmqpUtils;
import org.seldenia.mq.util.Assertion;
import org.seldenia.mq.util.StringUtils;
import org.seldenia.mq.util.ThreadPoolUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The synchronous invoking template.
 * 
 */
public class AmqpTemplate extends ServiceSupport {
    private static final Logger LOG = LoggerFactory.getLogger(RabbitTemplate.class);

    /**
     * AMQP delivery-mode value that asks the broker to store the message on disk; 1 means
     * non-persistent.
     */
    public static final int PERSISTENT_DELIVERY_MODE = 2;

    // Basic connection configuration
    private String host = "localhost";

    private int port = AmqpUtils.DEFAULT_PORT;

    private String username = "guest";

    private String password = "guest";

    private String virtualHost = "/";

    /**
     * Filled by setClusterAddresses; while null, only host and port are given to the factory.
     */
    private Address[] addresses;

    private ConnectionFactoryUtils connectionFactoryUtils;

    /**
     * Built lazily in getChannel when none was set, then reused for every later channel.
     */
    protected ResourceCreationListener resourceListener;

    /**
     * The work pool for consumer callback working thread which is controlled by connectionFactory.
     */
    private ExecutorService consumerWorkService;

    /**
     * The client's factory to create connection and channel.
     */
    private com.rabbitmq.client.ConnectionFactory connectionFactory;

    // Queue Quality of Service configuration
    private boolean qosEnabled = true;

    /**
     * Passed to basicQos when qosEnabled is true; the default of Integer.MAX_VALUE sets no
     * practical limit on unacknowledged deliveries per channel.
     */
    private int prefetchCount = Integer.MAX_VALUE;

    // Exchange and Routing configuration
    protected String exchangeName;

    /**
     * Used only when exchangeName is non-empty, as the type argument of exchangeDeclare.
     */
    protected String exchangeType = "direct";

    protected String queueName;

    protected String routingKey;

    // Channel extra capabilities
    private boolean transactional;

    /**
     * On by default, but transactional mode takes precedence when both flags are set; see
     * onCreateChannel.
     */
    private boolean confirmed = true;

    private boolean flowControlEnabled;

    protected FlowListener flowControlListener;

    protected ShutdownListener shutdownListener;

    protected ReturnListener returnListener;

    protected ConfirmListener confirmListener;

    protected MessageSendCallback callback;

    /**
     * Volatile because listener callbacks write it, and shutdown listeners run on client threads,
     * while isConnectionConnected reads it from any caller.
     */
    protected volatile boolean connected;

    public AmqpTemplate() {
        connectionFactoryUtils = new ConnectionFactoryUtils();
        // Created here so that getConnectionFactory can hand it to the factory; initialize
        // replaces it if a previous stop shut it down.
        consumerWorkService = ThreadPoolUtils.createDefaultExecutor("ConnectionFactory-ConsumerExecutor");
    }

    public void afterPropertiesSet() {
        // Host and port have non-empty defaults, so this check fails only when a caller cleared
        // them, for example with setPort(0), and supplied no factory.
        if (null == connectionFactory && (0 == port || !StringUtils.hasLength(host))) {
            throw new IllegalArgumentException("ConnectionFactory and host:port can not be both null.");
        }
        // Missing exchange or routing key only produces warnings; sending still goes ahead with ""
        // and null.
        if (!StringUtils.hasLength(exchangeName)) {
            LOG.warn("Exchange is empty, all messages is published to default exchange by default.");
        }
        if (!StringUtils.hasLength(routingKey)) {
            LOG.warn("Service name(routingKey) is empty, where to get service is unknown.");
        }

    }

    public void initialize() throws Exception {
        // Validation runs before any resource is touched, and connectionFactoryUtils must be
        // started before initChannel asks it for a channel.
        afterPropertiesSet();

        if (null == connectionFactoryUtils) {
            connectionFactoryUtils = new ConnectionFactoryUtils();
        }

        // A stop shut the consumer pool down; a new pool is made, and a factory of ours built on
        // the old one is built again.
        if (consumerWorkService.isShutdown()) {
            consumerWorkService = ThreadPoolUtils.createDefaultExecutor("ConnectionFactory-ConsumerExecutor");
            if (connectionFactory instanceof ConnectionFactory) {
                connectionFactory = null;
            }
        }

        connectionFactoryUtils.start();

        // Opening a channel here makes connection, QoS or exchange-declaration errors surface
        // during start instead of on the first send.
        initChannel();
    }

    @Override
    public void doStart() throws Exception {
        initialize();
    }

    @Override
    public void doStop() {
        // Errors while releasing connections are only logged, so the consumer pool is shut down in
        // every case; initialize later checks isShutdown on that pool to decide whether to rebuild
        // it.
        try {
            connectionFactoryUtils.stop();
        } catch (Exception e) {
            LOG.error("Fail to destroy rabbit connection resources", e);
        }
        // Release the consumer thread pool
        ThreadPoolUtils.shutdownGraceful(consumerWorkService);
    }

    private void initChannel() throws IOException {
        // initialize channel.
        getChannel();
    }

    /**
     * Receive a message from a queue.
     * 
     * @param queueName
     * @return message if existed
     * @throws IOException
     */
    public byte[] receive(String queueName) throws IOException {
        // A null argument falls back to the configured queue, and getRequiredQueueName rejects a
        // configured queue that is also null.
        if (null == queueName) {
            queueName = getRequiredQueueName();
        }
        Channel channel = null;
        try {
            channel = getChannel();
        } catch (IOException e) {
            LOG.error("Fail to get a existed or new Channel, reason: " + e, e);
            throw e;
        }

        try {
            // Auto-ack is the inverse of transactional mode. Outside a transaction the message
            // counts as acknowledged once delivered; inside one, the ack and commit below make its
            // removal part of the transaction. basicGet yields null for an empty queue, which is
            // returned as is.
            GetResponse response = channel.basicGet(queueName, !isChannelLocallyTransacted());
            if (null == response) {
                return null;
            }
            byte[] packet = response.getBody();
            long deliveryTag = response.getEnvelope().getDeliveryTag();
            if (isChannelLocallyTransacted()) {
                channel.basicAck(deliveryTag, false);
                channel.txCommit();
            }
            return packet;
        } catch (IOException e) {
            LOG.error("Error in getting response from server, details: " + e, e);
            // Rolling back undoes an ack that was not yet committed, and the original exception is
            // rethrown to the caller.
            if (isChannelLocallyTransacted()) {
                channel.txRollback();
            }
            throw e;
        }
    }

    /**
     * Send a message to the default exchange and routing key.
     * 
     * @param body the bytes of MessageBody
     * @param props
     * @throws IOException throws if sending fails
     */
    public void send(byte[] body, AMQP.BasicProperties props) throws IOException {
        // getExchangeName turns a null exchange into "", the AMQP default exchange, while the
        // routing key is passed as configured, possibly null.
        send(getExchangeName(), getRoutingKey(), body, props);
    }

    /**
     * Send a message to specified service with specified exchangeName and routingKey
     * 
     * @param exchangeName
     * @param routingKey
     * @param body
     * @param props
     * @throws IOException
     */
    public void send(final String exchangeName, String routingKey, final byte[] body, AMQP.BasicProperties props)
            throws IOException {
        Channel channel = getChannel();
        // Publish as mandatory only when a returnListener is registered.
        boolean mandatory = (null != returnListener);
        boolean immediate = false;
        // With mandatory set, the broker hands an unroutable message to the returnListener instead
        // of dropping it.
        channel.basicPublish(exchangeName, routingKey, mandatory, immediate, props, body);
        try {
            // Commit if requested.
            if (isChannelLocallyTransacted()) {
                channel.txCommit();
            }
        } catch (IOException e) {
            // A failed commit is rolled back on the same channel and the exception is rethrown.
            if (isChannelLocallyTransacted()) {
                channel.txRollback();
            }
            throw e;
        }
    }

    protected Channel getChannel() throws IOException {
        // The listener is built only once and kept in the field, so a listener supplied through
        // setResourceListener replaces all of the channel setup below.
        if (null == resourceListener) {
            resourceListener = new ResourceCreationListener() {

                public void onCreateConnection(Connection connection) throws IOException {
                    connected = true;
                }

                public void onCreateChannel(final Channel channel) throws IOException {
                    // Configure QoS.
                    if (qosEnabled) {
                        // Sets the per-channel prefetch count, which caps unacknowledged messages
                        // delivered to this channel.
                        channel.basicQos(prefetchCount);
                    }

                    if (isFlowControlEnabled()) {
                        channel.flow(true);
                        // A default listener that only logs is created on first need and then
                        // shared by every later channel.
                        if (null == flowControlListener) {
                            flowControlListener = new FlowListener() {
                                public void handleFlow(boolean active) throws IOException {
                                    LOG.warn("Flow contorl is {} on channel: {}", active ? "active"
                                            : "unactive", channel);
                                }
                            };
                        }
                        channel.addFlowListener(flowControlListener);
                    }
                    // Register shutdownListener to detect channel or
                    // connection shutdown.
                    if (null == shutdownListener) {
                        // Created once and shared. A hard error is connection-level, so the
                        // reference is a Connection and connected is cleared; otherwise only a
                        // channel closed and the reference is a Channel.
                        shutdownListener = new ShutdownListener() {
                            public void shutdownCompleted(ShutdownSignalException cause) {
                                Object reason = cause.getReason();
                                if (cause.isHardError()) {
                                    connected = false;
                                    Connection conn = (Connection) cause.getReference();
                                    LOG.error("Received ShutdownSignal of Connection: {}, due to: {}", conn, reason);
                                } else {
                                    Channel ch = (Channel) cause.getReference();
                                    LOG.error("Received ShutdownSignal of Channel: {}, due to: {}", ch, reason);
                                }
                            }
                        };
                    }
                    // Register listeners to channel
                    channel.addShutdownListener(shutdownListener);

                    // Register callback handler for provider confirm.
                    if (isChannelLocallyConfirmed() && null != confirmListener) {
                        // Added whenever confirmed is true and a listener was supplied,
                        // independent of the transactional flag checked below.
                        channel.addConfirmListener(confirmListener);
                    }

                    // Register returnListener if it is not null.
                    if (null != returnListener) {
                        channel.addReturnListener(returnListener);
                    }

                    // Set channel transaction or confirm mode.
                    if (transactional) {
                        // RabbitMQ does not allow transaction and confirm mode on the same
                        // channel, so transactional wins when both flags are set.
                        channel.txSelect();
                    } else if (confirmed) {
                        channel.confirmSelect();
                    }

                    // Determine whether to declare exchange.
                    if (StringUtils.hasLength(exchangeName)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Pre-create exchange: {} to avoid 404:[no exchange found in vhost]", exchangeName);
                        }
                        // The third argument makes the exchange durable; redeclaring an existing
                        // exchange with the same type and durability succeeds, while a mismatch
                        // closes the channel with an error.
                        channel.exchangeDeclare(exchangeName, getExchangeType(), true);
                    }
                }

                public void onDestroyConnection(Connection connection) {
                    connected = false;
                }

                public void onDestroyChannel(Channel channel) {
                }
            };
        }
        // Each call asks ConnectionFactoryUtils for a resource holder built from the factory and
        // this listener, and returns that holder's channel.
        return connectionFactoryUtils.getResourceHolder(getConnectionFactory(), resourceListener).getChannel();
    }

    public com.rabbitmq.client.ConnectionFactory getConnectionFactory() {
        if (null == connectionFactory) {
            // Built as this package's subclass with the consumer pool; its setHost turns
            // comma-separated or host:port strings into addresses instead of a plain host.
            connectionFactory = new ConnectionFactory(consumerWorkService);
            connectionFactory.setHost(host);
            connectionFactory.setPort(port);
            connectionFactory.setUsername(username);
            connectionFactory.setPassword(password);
            // cluster nodes, when set, are tried in place of host and port
            if (null != addresses) {
                // The cast holds because the factory was just created as the subclass; the
                // addresses are added on top of whatever setHost produced.
                for (Address address : addresses) {
                    ((ConnectionFactory) connectionFactory).addAddress(address);
                }
            }
            // Handle default vhost
            if (!"/".equals(virtualHost)) {
                // The client already uses "/" as its default virtual host, so the setter is called
                // only for other values.
                connectionFactory.setVirtualHost(virtualHost);
            }
        }
        return connectionFactory;
    }

    public List<Channel> getAllDeclaredChannels() {
        try {
            // An IOException gives an empty list, so callers can iterate without handling errors.
            return this.connectionFactoryUtils.getRabbitResourceHolder().getChannels();
        } catch (IOException e) {
            return new ArrayList<Channel>();
        }
    }

    /**
     * Return the configured queue name, which must not be null.
     * 
     * @return
     */
    public String getRequiredQueueName() {
        Assertion.notNull(this.queueName, "No 'queue' specified. Check properties configuration.");
        return this.queueName;
    }

    public boolean isChannelLocallyTransacted() {
        return this.transactional;
    }

    public boolean isChannelLocallyConfirmed() {
        return this.confirmed;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    public Address[] getAddress() {
        return addresses;
    }

    public void setClusterAddresses(List<String> clusterAddresses) {
        // Example: ["nodeA:5673", "nodeB"] gives nodeA on port 5673 and nodeB on
        // AmqpUtils.DEFAULT_PORT. A non-numeric port makes Integer.parseInt throw
        // NumberFormatException, and a null or empty list is rejected. The addresses reach only a
        // factory built after this call.
        if (null != clusterAddresses && 0 != clusterAddresses.size()) {
            List<Address> l = new ArrayList<Address>();
            for (String ca : clusterAddresses) {
                int colonPos = ca.indexOf(":");
                String host = colonPos < 0 ? ca : ca.substring(0, colonPos);
                String port = colonPos < 0 ? null : ca.substring(colonPos + 1);
                l.add(new Address(host, null == port ? AmqpUtils.DEFAULT_PORT : Integer.parseInt(port)));
            }
            this.addresses = l.toArray(new Address[0]);
        } else {
            throw new IllegalArgumentException("Node address could not be empty under cluster mode.");
        }
    }

    public String getQueueName() {
        return this.queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getExchangeName() {
        // The field itself is replaced, so later reads and onCreateChannel also see "", which
        // names the AMQP default exchange and skips the exchange declaration.
        if (null == this.exchangeName) {
            exchangeName = "";
        }
        return this.exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public void setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
    }

    public String getExchangeType() {
        return this.exchangeType;
    }

    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }

    public void setTransactional(boolean transactional) {
        this.transactional = transactional;
    }

    public void setConfirmEnabled(boolean confirmEnabled) {
        this.confirmed = confirmEnabled;
    }

    public boolean isQosEnabled() {
        return qosEnabled;
    }

    public void setQosEnabled(boolean qosEnabled) {
        this.qosEnabled = qosEnabled;
    }

    public int getPrefetchCount() {
        return prefetchCount;
    }

    public void setPrefetchCount(int prefetchCount) {
        this.prefetchCount = prefetchCount;
    }

    public boolean isFlowControlEnabled() {
        return this.flowControlEnabled;
    }

    public void setFlowControlEnabled(boolean flowControlEnabled) {
        this.flowControlEnabled = flowControlEnabled;
    }

    public ConnectionFactoryUtils getConnectionFactoryUtils() {
        return connectionFactoryUtils;
    }

    public FlowListener getFlowControlListener() {
        return flowControlListener;
    }

    public void setFlowControlListener(FlowListener flowControlListener) {
        this.flowControlListener = flowControlListener;
    }

    public ReturnListener getReturnListener() {
        return returnListener;
    }

    public void setReturnListener(ReturnListener returnListener) {
        this.returnListener = returnListener;
    }

    public ShutdownListener getShutdownListener() {
        return shutdownListener;
    }

    public void setShutdownListener(ShutdownListener shutdownListener) {
        this.shutdownListener = shutdownListener;
    }

    public ResourceCreationListener getResourceListener() {
        return resourceListener;
    }

    public void setResourceListener(ResourceCreationListener resourceListener) {
        this.resourceListener = resourceListener;
    }

    public ConfirmListener getConfirmListener() {
        return confirmListener;
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public MessageSendCallback getCallback() {
        return callback;
    }

    public void setCallback(MessageSendCallback callback) {
        this.callback = callback;
    }

    /**
     * Reflects only the connection-created, connection-destroyed and hard-error shutdown
     * callbacks; it does not probe the connection.
     */
    public boolean isConnectionConnected() {
        return connected;
    }

    public ExecutorService getConsumerWorkService() {
        return consumerWorkService;
    }

    public void setConsumerWorkService(ExecutorService consumerWorkService) {

    }
}
