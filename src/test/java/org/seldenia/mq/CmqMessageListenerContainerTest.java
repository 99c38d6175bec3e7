/*
 * Integration tests that run a CmqMessageListenerContainer against the broker and database
 * provided by TestSupport. Each test gets a new exchange and queue, an ORDERS table and a
 * container bound with routing key k. The listener records every call's connection and message in
 * lists that the assertions poll through TestSupport.waitFor, inserts the message id into ORDERS
 * when it is given a connection, and throws afterwards while failing is set. The cases cover
 * committed listener writes, duplicate suppression, rollback with retries and dead-lettering,
 * running without a data source, and refusal of a plain listener.
 */
package org.seldenia.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.seldenia.mq.protocol.InboundMessage;
import org.seldenia.mq.protocol.OutboundMessage;
import org.seldenia.mq.retry.MessageRetryPolicy;

public class CmqMessageListenerContainerTest {

    private TestSupport broker;
    private DataSource dataSource;
    private String exchange;
    private String queue;
    private CmqMessageListenerContainer container;
    /**
     * CopyOnWriteArrayList because container threads add to the lists while the test thread reads
     * them.
     */
    private final List<InboundMessage> received = new CopyOnWriteArrayList<InboundMessage>();
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    /**
     * volatile so that a value set by the test thread is seen by the listener's thread.
     */
    private volatile boolean failing;

    @Before
    public void setUp() throws Exception {
        broker = new TestSupport();
        dataSource = TestSupport.dataSource();
        exchange = broker.exchange(TestSupport.unique("ex"));
        queue = broker.queue(TestSupport.unique("q"));
        Connection conn = dataSource.getConnection();
        // ORDERS holds the listener's own writes; its row count shows whether those writes were
        // committed or rolled back.
        conn.createStatement().execute("CREATE TABLE ORDERS (ID VARCHAR(64))");
        conn.close();
        container = newContainer(dataSource);
    }

    @After
    public void tearDown() throws Exception {
        container.stop();
        broker.close();
    }

    private CmqMessageListenerContainer newContainer(DataSource ds) {
        CmqMessageListenerContainer c = new CmqMessageListenerContainer();
        c.setExchangeName(exchange);
        c.setConsumerQueueName(queue);
        c.setConsumerBindingKey("k");
        c.setDataSource(ds);
        c.setCreateSchemaOnStartup(true);
        c.setUseJmx(false);
        c.setListener(new CmqMessageListener() {
            @Override
            public void onMessage(Connection conn, InboundMessage message) throws Exception {
                // Recorded before the insert and before any throw, so failed attempts are counted
                // too; the retry test relies on this to see three calls.
                connections.add(conn);
                received.add(message);
                // The container gives a null connection when it has no data source, so the insert
                // is skipped then.
                if (null != conn) {
                    conn.createStatement().execute("INSERT INTO ORDERS VALUES ('" + message.getMessageId() + "')");
                }
                if (failing) {
                    // Thrown after the insert, so the row exists and has to be rolled back for
                    // ORDERS to stay empty.
                    throw new IllegalStateException("listener failed");
                }
            }
        });
        return c;
    }

    private String count(String table) throws Exception {
        // COUNT(*) comes back as a string, which is why assertions compare with "1", "2" and so
        // on.
        return TestSupport.query(dataSource, "SELECT COUNT(*) FROM " + table);
    }

    @Test
    public void listenerGetsMessageAndItsWritesCommitWithTheReference() throws Exception {
        container.start();
        CmqService service = new CmqService();
        service.setClientId(TestSupport.unique("client"));
        service.setDataSource(dataSource);
        service.setCreateSchemaOnStartup(true);
        service.addDestination(exchange + "://k");
        service.start();
        try {
            TestSupport.send(dataSource, service.getDestination(exchange, "k"), new OutboundMessage("order-1", "{\"total\":3}"));
            // Polls until one reference row exists; the service is stopped before the remaining
            // assertions.
            assertTrue(TestSupport.waitFor(() -> "1".equals(count("CMQ_MSG_REFS"))));
        } finally {
            service.stop();
        }
        InboundMessage message = received.get(0);
        assertEquals("order-1", message.getMessageId());
        assertEquals("{\"total\":3}", new String(message.getContent(), "UTF-8"));
        assertEquals(exchange + "://k", message.getContainer());
        assertEquals("1", count("ORDERS"));
        // The reference row for order-1 must hold status 4, read back as text like the counts.
        assertEquals("4", TestSupport.query(dataSource, "SELECT MSG_STATUS FROM CMQ_MSG_REFS WHERE ID = 'order-1'"));
    }

    @Test
    public void duplicateMessageIsAcknowledgedWithoutReachingListener() throws Exception {
        container.start();
        // Two publishes share the id dup-1 and a third uses a new id, so two reference rows and
        // two listener calls are expected.
        broker.publish(exchange, "k", "dup-1", "a");
        broker.publish(exchange, "k", "dup-1", "a");
        broker.publish(exchange, "k", "next", "b");
        assertTrue(TestSupport.waitFor(() -> "2".equals(count("CMQ_MSG_REFS"))));
        assertEquals(2, received.size());
        // Waits until the queue reports no ready messages, so the duplicate has not been put back
        // on the queue.
        assertTrue(TestSupport.waitFor(() -> 0 == broker.channel().queueDeclarePassive(queue).getMessageCount()));
    }

    @Test
    public void failedMessageIsRolledBackRetriedAndDeadLettered() throws Exception {
        String dlx = broker.exchange(TestSupport.unique("dlx"));
        String dlq = broker.queue(TestSupport.unique("dlq"));
        String policy = TestSupport.unique("policy");
        // Uses the rabbitmqctl command-line tool to send messages rejected from the test queue to
        // the dead-letter exchange with key dlk; dots in the queue name are escaped because the
        // policy pattern is a regular expression.
        rabbitmqctl("set_policy", policy, queue.replace(".", "\\."), "{\"dead-letter-exchange\":\"" + dlx
                + "\",\"dead-letter-routing-key\":\"dlk\"}", "--apply-to", "queues");
        try {
            // With a 100 ms interval, multiplier 1 and 2 max attempts, the test expects three
            // listener calls before the message goes to the dead-letter queue.
            MessageRetryPolicy retry = new MessageRetryPolicy();
            retry.setInitialInterval(100);
            retry.setMultiplier(1);
            retry.setMaxAttempts(2);
            retry.setDeadLetterExchange(dlx);
            retry.setDeadLetterRoutingKey("dlk");
            retry.setDeadLetterQueueName(dlq);
            container.setMessageRetryPolicy(retry);
            failing = true;
            container.start();
            broker.publish(exchange, "k", "bad-1", "boom");

            // received counts every attempt, because the listener records the message before it
            // throws.
            assertTrue(TestSupport.waitFor(() -> 3 == received.size()));
            assertTrue(TestSupport.waitFor(() -> 1 == broker.channel().queueDeclarePassive(dlq).getMessageCount()));
            // Both counts stay 0: each attempt's ORDERS insert and any reference row are rolled
            // back.
            assertEquals("0", count("ORDERS"));
            assertEquals("0", count("CMQ_MSG_REFS"));
            // The first receive consumer's retry template keeps the message it gave up on, with id
            // and content unchanged.
            List<InboundMessage> dropped = container.getReceiveConsumers().get(0).getRetryTemplate().getDroppedMessages();
            assertEquals("bad-1", dropped.get(0).getMessageId());
            assertEquals("boom", new String(dropped.get(0).getContent(), "UTF-8"));
        } finally {
            // Cleared in finally so the broker does not keep the test policy when an assertion
            // fails.
            rabbitmqctl("clear_policy", policy);
        }
    }

    private static void rabbitmqctl(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "rabbitmqctl";
        System.arraycopy(args, 0, command, 1, args.length);
        // inheritIO sends the tool's output to the test log, and a non-zero exit code fails the
        // test; rabbitmqctl has to be on the PATH.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    public void withoutDataSourceEveryMessageReachesListenerWithoutConnection() throws Exception {
        // The container from setUp is stopped and replaced by one without a data source; tearDown
        // stops the replacement.
        container.stop();
        container = newContainer(null);
        container.start();
        // Both messages use the id same, yet unlike the duplicate test both are expected to reach
        // the listener.
        broker.publish(exchange, "k", "same", "a");
        broker.publish(exchange, "k", "same", "a");
        assertTrue(TestSupport.waitFor(() -> 2 == received.size()));
        // The listener receives a null connection.
        assertNull(connections.get(0));
    }

    @Test
    public void plainMessageListenerIsRejected() {
        try {
            // The lambda takes only a message, so it is not a CmqMessageListener, and setListener
            // is expected to throw IllegalArgumentException.
            container.setListener(message -> { });
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
