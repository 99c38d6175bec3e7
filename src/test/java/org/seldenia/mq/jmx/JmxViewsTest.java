/*
 * Checks the JMX views that a service and an acknowledging container register on the platform
 * MBean server when both use one management context. Set-up sends one message, m1, which the
 * container consumes, so the counters under test settle at 1. A dead-letter queue lets a failed
 * message be injected by hand. Views are found by querying ObjectName patterns in the
 * org.seldenia.mq domain and are read or invoked locally; the last test reaches the service view
 * through the context's credential-checked RMI connector.
 */
package org.seldenia.mq.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.seldenia.mq.CmqMessageListenerContainer;
import org.seldenia.mq.CmqService;
import org.seldenia.mq.TestSupport;
import org.seldenia.mq.protocol.OutboundMessage;
import org.seldenia.mq.region.Destination;
import org.seldenia.mq.region.policy.DestinationPolicyMap;
import org.seldenia.mq.region.policy.MessageAckPolicy;
import org.seldenia.mq.retry.MessageRetryPolicy;

import com.rabbitmq.client.AMQP;

public class JmxViewsTest {

    /**
     * The only user name and password pair the connector's authenticator accepts.
     */
    private static final String[] CREDENTIALS = { "monitor", "secret" };
    /**
     * The views register here, which is where name() and get() look them up.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private TestSupport broker;
    private DataSource dataSource;
    private String exchange;
    private String dlq;
    private ManagementContext context;
    private CmqService service;
    private CmqMessageListenerContainer container;

    @Before
    public void setUp() throws Exception {
        broker = new TestSupport();
        dataSource = TestSupport.dataSource();
        exchange = broker.exchange(TestSupport.unique("ex"));
        context = TestSupport.managementContext();
        // Accepts only a String[] equal to CREDENTIALS. Anything else, including a client that
        // sends none, gets SecurityException, which the RMI test relies on.
        context.setEnvironment(Collections.singletonMap(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            if (Arrays.equals(CREDENTIALS, (String[]) credentials)) {
                return new Subject();
            }
            throw new SecurityException("refused");
        }));

        MessageAckPolicy ack = new MessageAckPolicy();
        ack.setFlushImmediately(true);
        DestinationPolicyMap policies = broker.ackPolicy(ack);
        service = new CmqService();
        service.setName(TestSupport.unique("svc"));
        service.setClientId(TestSupport.unique("client"));
        service.setDataSource(dataSource);
        service.setCreateSchemaOnStartup(true);
        service.setDestinationPolicy(policies);
        service.setUseJmx(true);
        service.setManagementContext(context);
        service.addDestination(exchange + "://k");

        MessageRetryPolicy retry = new MessageRetryPolicy();
        retry.setDeadLetterExchange(broker.exchange(TestSupport.unique("dlx")));
        dlq = broker.queue(TestSupport.unique("dlq"));
        retry.setDeadLetterQueueName(dlq);
        // The retry policy's dead-letter queue is where the listener view later finds the failed
        // message.
        container = broker.ackingContainer(exchange, dataSource);
        container.setMessageRetryPolicy(retry);
        container.setUseJmx(true);
        container.setManagementContext(context);
        container.start();
        service.start();
        // The single message every count below expects.
        TestSupport.send(dataSource, service.getDestination(exchange, "k"), new OutboundMessage("m1", "body of m1"));
    }

    @After
    public void tearDown() throws Exception {
        // Service first, then the container, then the test's exchanges and queues.
        service.stop();
        container.stop();
        broker.close();
    }

    private ObjectName name(String pattern) throws Exception {
        // The trailing ",*" lets the pattern match names carrying further keys; the assertion,
        // labelled with the pattern, demands exactly one match.
        Set<ObjectName> names = server.queryNames(new ObjectName("org.seldenia.mq:" + pattern + ",*"), null);
        assertEquals(pattern, 1, names.size());
        return names.iterator().next();
    }

    private Object get(ObjectName name, String attribute) throws Exception {
        return server.getAttribute(name, attribute);
    }

    @Test
    public void serviceViewReportsAndManagesService() throws Exception {
        ObjectName cmq = name("Type=CmqService,Name=" + service.getName());
        String address = get(cmq, "RabbitAddress").toString();
        assertTrue(address.startsWith("rabbit://localhost:5672?username=guest"));
        assertFalse(address.contains("password"));
        // The service's pool has run tasks by now, so its largest size is above zero.
        assertTrue((Integer) ((CompositeData) get(cmq, "PooledTaskRunner")).get("largestPoolSize") > 0);
        ObjectName[] destinations = (ObjectName[]) get(cmq, "Destinations");
        assertEquals("k", destinations[0].getKeyProperty("PhysicalName"));

        // Invoked with its String signature; the new destination comes second in the service's
        // list.
        server.invoke(cmq, "addDestination", new Object[] { exchange + "://added" }, new String[] { String.class.getName() });
        assertEquals(exchange + "://added", service.getDestinations()[1].getPhysicalName());
        // Looked up before removal, since the service no longer lists it afterwards, and stopped
        // by hand at the end.
        Destination removed = service.getDestination(exchange, "k");
        server.invoke(cmq, "removeDestination", new Object[] { exchange + "://k" }, new String[] { String.class.getName() });
        assertTrue(service.getDestinationNames().isEmpty());
        server.invoke(cmq, "stop", null, null);
        assertTrue(service.isStopped());
        removed.stop();
    }

    @Test
    public void destinationViewCountsSendsAndAcknowledgements() throws Exception {
        ObjectName dest = name("Type=destination,CmqName=" + service.getName());
        // The processed count lags the send, so it is awaited; the enqueue, dispatch and total
        // counts are 1 by then.
        assertTrue(TestSupport.waitFor(() -> 1L == (Long) get(dest, "ProcessedMessageCount")));
        assertEquals(1L, get(dest, "TotalEnqueueCount"));
        assertEquals(1L, get(dest, "DispatchedCount"));
        assertEquals(1L, get(dest, "TotalMessageCount"));
        // Nothing remains in the page cache or cursor, so browse is empty, yet browseMessage still
        // finds m1 by its id and returns its body.
        assertEquals(0, get(dest, "PageCacheCount"));
        assertTrue((Boolean) get(dest, "CachedEnabled"));
        assertEquals(0, server.invoke(dest, "cursorSize", null, null));
        assertTrue(((TabularData) server.invoke(dest, "browse", null, null)).isEmpty());
        CompositeData m1 = (CompositeData) server.invoke(dest, "browseMessage", new Object[] { "m1" },
                new String[] { String.class.getName() });
        assertEquals("body of m1", m1.get("body"));
        // A view built directly yields names carrying the extra key property it is given.
        ObjectName byType = new DestinationView(service.getDestination(exchange, "k"))
                .getObjectNames(Collections.singletonMap("Type", "destination")).get(0);
        assertEquals("destination", byType.getKeyProperty("Type"));
    }

    @Test
    public void connectionViewReadsLivePublisherConnection() throws Exception {
        // A value of "*" matches any DestinationName, so this finds the publisher connection's
        // view whatever it is named.
        ObjectName conn = name("Type=Connection,DestinationName=*");
        assertEquals(Boolean.TRUE, get(conn, "Open"));
        assertTrue(get(conn, "Address").toString().endsWith(":5672"));
        assertTrue((Integer) get(conn, "ChannelsCount") >= 1);
        assertTrue((Integer) get(conn, "MaxChannelNumber") >= 1);
        // The server reports its product; the client configuration only has to carry the same key.
        assertEquals("RabbitMQ", ((CompositeData) get(conn, "ServerConfiguration")).get("product"));
        assertTrue(((CompositeData) get(conn, "ClientConfiguration")).containsKey("product"));
    }

    @Test
    public void listenerViewCountsDeliveriesAndFailedMessages() throws Exception {
        ObjectName listener = name("Type=Consumer,QueueName=" + container.getConsumerQueueName());
        // The processed, enqueued and pending counts describe m1 after the container handled it.
        assertTrue(TestSupport.waitFor(() -> 1L == (Long) get(listener, "ProcessedMessagesCount")));
        assertEquals(1L, get(listener, "EnqueuedCount"));
        assertEquals(0L, get(listener, "PendingMessagesCount"));
        // The container is set to send acknowledgements to the publisher, and this count reaches 1
        // for m1.
        assertTrue(TestSupport.waitFor(() -> 1L == (Long) get(listener, "ResponsedMessages")));
        assertTrue((Integer) ((CompositeData) get(listener, "ProcessMAExecutor")).get("corePoolSize") >= 1);

        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().messageId("dead-1").contentEncoding("UTF-8").build();
        // The default exchange routes by queue name, so the message lands straight in the
        // dead-letter queue, where the view counts it as failed without any listener failure.
        broker.channel().basicPublish("", dlq, props, "dead body".getBytes("UTF-8"));
        assertTrue(TestSupport.waitFor(() -> 1L == (Long) get(listener, "FailedMessagesCount")));
        // The failed message's row carries its AMQP message id and its raw body bytes.
        CompositeData failed = (CompositeData) ((TabularData) get(listener, "FailedMessages")).values().iterator().next();
        assertEquals("dead-1", failed.get("id"));
        assertTrue(Arrays.equals("dead body".getBytes("UTF-8"), (byte[]) failed.get("body")));
    }

    @Test
    public void rmiConnectorServesServiceView() throws Exception {
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + context.getConnectorPort() + "/cmq-jmx-rmi");
        // A one-slot array lets the lambda hand the connector out.
        final JMXConnector[] connector = new JMXConnector[1];
        // The connector may not be listening yet, so an IOException means try again until
        // waitFor's five seconds run out.
        assertTrue(TestSupport.waitFor(() -> {
            try {
                connector[0] = JMXConnectorFactory.connect(url, Collections.singletonMap(JMXConnector.CREDENTIALS, CREDENTIALS));
                return true;
            } catch (java.io.IOException notYet) {
                return false;
            }
        }));
        try {
            // Connecting without credentials has to be refused by the authenticator.
            JMXConnectorFactory.connect(url).close();
            fail();
        } catch (SecurityException expected) {
        }
        try {
            MBeanServerConnection remote = connector[0].getMBeanServerConnection();
            // The name is found on the local server, then read through the remote connection.
            ObjectName cmq = name("Type=CmqService,Name=" + service.getName());
            assertEquals(service.getName(), remote.getAttribute(cmq, "CmqServiceName"));
        } finally {
            connector[0].close();
        }
    }
}
