package org.seldenia.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.seldenia.mq.exception.BrokerNotAvailableException;
import org.seldenia.mq.exception.MemoryReachedLimitException;
import org.seldenia.mq.protocol.OutboundMessage;
import org.seldenia.mq.region.Destination;
import org.seldenia.mq.region.RabbitDestination;
import org.seldenia.mq.region.policy.DestinationPolicyEntry;
import org.seldenia.mq.region.policy.DestinationPolicyMap;
import org.seldenia.mq.region.policy.MessageAckPolicy;
import org.seldenia.mq.region.policy.MessageDispatchPolicy;
import org.seldenia.mq.region.policy.MessageRedeliveryPolicy;
import org.seldenia.mq.store.jdbc.JDBCPersistenceAdapter;
import org.seldenia.mq.store.jdbc.PublisherJDBCPersistenceAdapter;

import com.rabbitmq.client.GetResponse;

public class CmqServiceTest {

    private TestSupport broker;
    private DataSource dataSource;
    private CmqService service;
    private String exchange;
    private String routingKey;

    @Before
    public void setUp() throws Exception {
        broker = new TestSupport();
        dataSource = TestSupport.dataSource();
        exchange = broker.exchange(TestSupport.unique("ex"));
        routingKey = "orders";
        service = newService(dataSource);
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        broker.close();
    }

    private CmqService newService(DataSource ds) {
        CmqService s = new CmqService();
        s.setClientId(TestSupport.unique("client"));
        s.setDataSource(ds);
        s.setCreateSchemaOnStartup(true);
        s.addDestination(exchange + "://" + routingKey);
        return s;
    }

    private void send(Destination destination, OutboundMessage message) throws Exception {
        TestSupport.send(dataSource, destination, message);
    }

    @Test
    public void sendStoresMessageAndPublishesItAfterCommit() throws Exception {
        String queue = broker.bindQueue(exchange, routingKey);
        service.start();
        // The id is left empty, and the message id read back must be 32 uppercase hex characters,
        // so the service has to generate one.
        OutboundMessage outbound = new OutboundMessage("", "hello");
        outbound.setRemark("first");
        send(service.getDestination(exchange, routingKey), outbound);

        GetResponse response = broker.get(queue, 5000);
        assertNotNull(response);
        assertEquals("hello", new String(response.getBody(), "UTF-8"));
        String id = response.getProps().getMessageId();
        assertTrue(id.matches("[0-9A-F]{32}"));
        assertEquals("UTF-8", response.getProps().getContentEncoding());
        Map<String, Object> headers = response.getProps().getHeaders();
        assertEquals(exchange, headers.get("exchangeName").toString());
        assertEquals(routingKey, headers.get("routingKey").toString());
        assertEquals("first", headers.get("remark").toString());
        // replyDispatcher must equal the literal DEFAULT_ACK_EX, and no ack policy is configured
        // in this test.
        assertEquals("DEFAULT_ACK_EX", headers.get("replyDispatcher").toString());

        // One query joins body, status, container and client id with the SQL || operator, so a
        // single comparison checks the whole stored row, with status 1.
        assertEquals("hello|1|" + exchange + "://" + routingKey + "|" + service.getClientId(),
                TestSupport.query(dataSource, "SELECT MSG || '|' || MSG_STATUS || '|' || CONTAINER || '|' || CLIENT_ID FROM CMQ_MSGS WHERE ID = '" + id + "'"));
    }

    @Test
    public void auditedPublisherStoresAndPublishesEveryDistinctMessage() throws Exception {
        String queue = broker.bindQueue(exchange, routingKey);
        // Replaces the service's persistence adapter with a publisher adapter that creates its
        // schema and has auditing turned on.
        JDBCPersistenceAdapter adapter = new PublisherJDBCPersistenceAdapter(dataSource);
        adapter.setCreateSchemaOnStartup(true);
        adapter.setEnableAudit(true);
        service.setPersistenceAdapter(adapter);
        service.start();
        Destination d = service.getDestination(exchange, routingKey);
        // The distinct ids a-1 to a-3 must all get through the audit, arrive in order and leave
        // exactly three rows.
        for (int i = 1; i <= 3; i++) {
            send(d, new OutboundMessage("a-" + i, "audit-" + i));
        }
        for (int i = 1; i <= 3; i++) {
            assertEquals("audit-" + i, new String(broker.get(queue, 5000).getBody(), "UTF-8"));
        }
        assertEquals("3", TestSupport.query(dataSource, "SELECT COUNT(*) FROM CMQ_MSGS"));
    }

    @Test
    public void stoppedServiceStartsAgainOnlyWhenForced() throws Exception {
        service.start();
        Destination first = service.getDestination(exchange, routingKey);
        assertTrue(first.isActive());
        // Starting leaves exactly one row in CMQ_LOCK.
        assertEquals("1", TestSupport.query(dataSource, "SELECT COUNT(*) FROM CMQ_LOCK"));

        service.stop();
        assertFalse(first.isActive());
        assertTrue(service.getDestinationNames().isEmpty());
        // A plain start after stop brings no destinations back.
        service.start();
        assertTrue(service.getDestinationNames().isEmpty());

        // start(true) forces a restart, and the configured destination is active again.
        service.start(true);
        assertTrue(service.getDestination(exchange, routingKey).isActive());
    }

    @Test
    public void startWithoutClientIdFailsAndLeavesServiceStopped() throws Exception {
        CmqService s = new CmqService();
        s.setDataSource(dataSource);
        try {
            s.start();
            fail();
        } catch (NullPointerException e) {
            // The missing client id surfaces as a NullPointerException with this exact message,
            // and the failed start leaves the service stopped.
            assertEquals("Unique clientId must be specified.", e.getMessage());
        }
        assertTrue(s.isStopped());
    }

    @Test
    public void sendsThroughDefaultEmbeddedStore() throws Exception {
        String queue = broker.bindQueue(exchange, routingKey);
        // With no data source the service uses its own store; the test takes that store's
        // DataSource from the adapter to send through it.
        CmqService s = newService(null);
        try {
            s.start();
            DataSource store = ((JDBCPersistenceAdapter) s.getPersistenceAdapter()).getDataSource();
            TestSupport.send(store, s.getDestination(exchange, routingKey), new OutboundMessage("", "embedded"));
            assertEquals("embedded", new String(broker.get(queue, 5000).getBody(), "UTF-8"));
        } finally {
            s.stop();
        }
    }

    @Test
    public void sendWithoutAsyncCachePublishesHeadersAndKeepsGivenId() throws Exception {
        String queue = broker.bindQueue(exchange, "direct");
        service.start();
        // Built straight from the factory rather than through the service, with the async cache
        // off, so the test starts and stops it itself.
        RabbitDestination d = (RabbitDestination) service.getDestinationFactory().createDestination(exchange + "://direct");
        d.setAsyncCache(false);
        d.start();
        try {
            send(d, new OutboundMessage("my-id", "plain"));
            GetResponse response = broker.get(queue, 5000);
            // A given id is kept as the published message id, and a timestamp is set.
            assertEquals("my-id", response.getProps().getMessageId());
            assertNotNull(response.getProps().getTimestamp());
            Map<String, Object> headers = response.getProps().getHeaders();
            // The producer id, producer sequence and process routing key that the destination
            // stored for my-id must appear as headers.
            assertEquals(d.getMessage("my-id").getProducerId(), headers.get("producerId").toString());
            assertEquals(d.getMessage("my-id").getProducerSequence(), headers.get("producerSequence"));
            assertEquals(d.getProcessRoutingKey(), headers.get("replyRouter").toString());
        } finally {
            d.stop();
        }
    }

    @Test
    public void failingCommitCallbackPublishesNothing() throws Exception {
        String queue = broker.bindQueue(exchange, routingKey);
        service.start();
        Connection conn = dataSource.getConnection();
        try {
            conn.setAutoCommit(false);
            // The callback passed to send throws instead of committing; the exception reaches the
            // caller, and after the rollback nothing is published or stored.
            service.getDestination(exchange, routingKey).send(conn, c -> {
                throw new IllegalStateException("no commit");
            }, new OutboundMessage("", "lost"));
            fail();
        } catch (IllegalStateException expected) {
            conn.rollback();
        } finally {
            conn.close();
        }
        // Waits up to a second for a message that must not arrive.
        assertNull(broker.get(queue, 1000));
        assertEquals("0", TestSupport.query(dataSource, "SELECT COUNT(*) FROM CMQ_MSGS"));
    }

    @Test
    public void storedMessagesArePublishedAfterRestart() throws Exception {
        String queue = broker.bindQueue(exchange, routingKey);
        service.start();
        RabbitDestination d = (RabbitDestination) service.getDestination(exchange, routingKey);
        // With the template stopped, the message is stored but not published, which the 500 ms get
        // confirms.
        d.getRabbitTemplate().stop();
        send(d, new OutboundMessage("", "kept"));
        assertNull(broker.get(queue, 500));

        // After a forced restart the stored message is published.
        service.stop();
        service.start(true);
        assertEquals("kept", new String(broker.get(queue, 5000).getBody(), "UTF-8"));
    }

    @Test
    public void sendFailsWhenBrokerUnavailableOrMemoryFull() throws Exception {
        service.start();
        RabbitDestination d = (RabbitDestination) service.getDestination(exchange, routingKey);
        d.setFlowControl(true);
        d.setSendFailIfNoSpace(true);
        // A limit of 0 makes MemoryUsage report 100 percent and isFull true even at zero usage, so
        // with sendFailIfNoSpace set the send throws MemoryReachedLimitException and stores no
        // row.
        d.getMemoryUsage().setLimit(0);
        try {
            send(d, new OutboundMessage("", "too much"));
            fail();
        } catch (MemoryReachedLimitException expected) {
        }
        assertEquals("0", TestSupport.query(dataSource, "SELECT COUNT(*) FROM CMQ_MSGS"));

        // Then, with the broker check on and the template stopped, a send must throw
        // BrokerNotAvailableException.
        d.setFailWhenBrokerNotAvailable(true);
        d.getRabbitTemplate().stop();
        try {
            send(d, new OutboundMessage("", "no broker"));
            fail();
        } catch (BrokerNotAvailableException expected) {
        }
    }

    @Test
    public void destinationsAreCreatedLookedUpRemovedAndRestoredFromStorage() throws Exception {
        service.start();
        String other = broker.exchange(TestSupport.unique("ex")) + "://other";
        Destination d = service.createDestinationIfAbsent(other);
        assertTrue(d.isActive());
        // createDestinationIfAbsent returns the existing instance for a known name, and
        // getDestination finds that same instance.
        assertSame(d, service.createDestinationIfAbsent(other));
        assertSame(d, service.getDestination(other));
        try {
            // A name without the :// separator is rejected with IOException.
            service.getDestination("no-colon");
            fail();
        } catch (IOException expected) {
        }
        send(d, new OutboundMessage("", "stored"));
        assertTrue(service.getDestinationNames().contains(other));
        // Removal only unregisters the name; the test stops the destination object itself.
        service.removeDestination(other);
        d.stop();
        assertFalse(service.getDestinationNames().contains(other));

        // A new service with the same client id and useInactiveDestinationsFromStorage is expected
        // to bring back the removed destination from storage.
        CmqService restarted = new CmqService();
        restarted.setClientId(service.getClientId());
        restarted.setDataSource(dataSource);
        restarted.setUseInactiveDestinationsFromStorage(true);
        service.stop();
        try {
            restarted.start();
            assertTrue(restarted.getDestinationNames().contains(other));
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void policyEntryMatchedByPatternOrDefaultConfiguresDestination() throws Exception {
        String ackExchange = broker.exchange(TestSupport.unique("ack"));
        MessageAckPolicy ack = new MessageAckPolicy();
        ack.setProcessExchange(ackExchange);
        ack.setProcessQueueName(broker.queue(TestSupport.unique("ackq")));
        ack.setFlushImmediately(true);
        MessageDispatchPolicy dispatch = new MessageDispatchPolicy();
        dispatch.setOptimizedDispatch(true);
        MessageRedeliveryPolicy redelivery = new MessageRedeliveryPolicy();
        redelivery.setMessageRetryAttempts(3);
        DestinationPolicyEntry entry = new DestinationPolicyEntry();
        // The name is a regular expression with escaped dots; it has to match this test's
        // exchange, named by TestSupport.unique("ex"), followed by ://orders.
        entry.setDestinationName("cmq\\.test\\.ex\\..*://orders");
        entry.setEnsureMessageToBeProcessed(true);
        entry.setMessageAckPolicy(ack);
        entry.setMessageDispatchPolicy(dispatch);
        entry.setMessageRedeliveryPolicy(redelivery);
        DestinationPolicyEntry fallback = new DestinationPolicyEntry();
        // * is the fallback entry, used for a destination that matches no pattern.
        fallback.setDestinationName("*");
        MessageRedeliveryPolicy fallbackRedelivery = new MessageRedeliveryPolicy();
        fallbackRedelivery.setMessageRetryAttempts(5);
        fallback.setMessageRedeliveryPolicy(fallbackRedelivery);
        DestinationPolicyMap policies = new DestinationPolicyMap();
        policies.addDestinationPolicy(entry);
        policies.addDestinationPolicy(fallback);
        service.setDestinationPolicy(policies);
        service.start();

        // The orders destination takes every setting from the first entry, including 3 retry
        // attempts.
        RabbitDestination matched = (RabbitDestination) service.getDestination(exchange, routingKey);
        assertTrue(matched.isEnsureMessageToBeProcessed());
        assertTrue(matched.isFlushImmediately());
        assertTrue(matched.isOptimizedDispatch());
        assertEquals(3, matched.getMaxMessageRetryAttempts());
        RabbitDestination other = (RabbitDestination) service.createDestinationIfAbsent(exchange + "://invoices");
        assertFalse(other.isEnsureMessageToBeProcessed());
        assertEquals(5, other.getMaxMessageRetryAttempts());
    }

    @Test
    public void publisherConfirmsAcknowledgeSentMessages() throws Exception {
        broker.bindQueue(exchange, routingKey);
        MessageDispatchPolicy dispatch = new MessageDispatchPolicy();
        // Publisher confirms are turned on for every destination through a * entry.
        dispatch.setPublishConfirmEnabled(true);
        DestinationPolicyEntry entry = new DestinationPolicyEntry();
        entry.setDestinationName("*");
        entry.setMessageDispatchPolicy(dispatch);
        DestinationPolicyMap policies = new DestinationPolicyMap();
        policies.addDestinationPolicy(entry);
        service.setDestinationPolicy(policies);
        // Unlike the other tests, JMX is on, with a management context from TestSupport.
        service.setUseJmx(true);
        service.setManagementContext(TestSupport.managementContext());
        service.start();
        final Destination d = service.getDestination(exchange, routingKey);
        send(d, new OutboundMessage("", "confirmed"));
        // The destination's statistics must show one dequeue for the sent message, polled because
        // it is counted asynchronously.
        assertTrue(TestSupport.waitFor(() -> 1 == d.getDestinationStatistics().getDequeues().getCount()));
    }
}
