/*
 * Drives a SimpleMessageListenerContainer against a local RabbitMQ, with messages published
 * straight to the exchange under key "k". The listener records each decoded body and the name of
 * the thread it ran on, so tests can check both what arrived and where it ran. Tests cover
 * consumer and poll-thread counts, rejection of zero consumers, recovery after the connection is
 * closed underneath the container, and restart. They also cover redelivery after a listener
 * failure, transactional consumption, and a stop that waits for the task in hand.
 */
package org.seldenia.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.seldenia.mq.retry.MessageRetryPolicy;

public class SimpleMessageListenerContainerTest {

    private TestSupport broker;
    private String exchange;
    private String queue;
    private SimpleMessageListenerContainer container;
    private final List<String> bodies = new CopyOnWriteArrayList<String>();
    /**
     * Thread names, one per delivery, in the order the listener ran.
     */
    private final List<String> threads = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        broker = new TestSupport();
        exchange = broker.exchange(TestSupport.unique("ex"));
        queue = broker.queue(TestSupport.unique("q"));
        container = new SimpleMessageListenerContainer();
        container.setExchangeName(exchange);
        container.setConsumerQueueName(queue);
        container.setConsumerBindingKey("k");
        container.setUseJmx(false);
        container.setListener(body -> {
            bodies.add(new String(body, "UTF-8"));
            threads.add(Thread.currentThread().getName());
        });
    }

    @After
    public void tearDown() throws Exception {
        container.stop();
        broker.close();
    }

    @Test
    public void concurrentConsumersAndPollThreadsReceiveRawBytes() throws Exception {
        container.setConcurrentConsumer(3);
        container.setPollMessagesThreads(2);
        container.start();
        // One receive consumer per configured concurrent consumer.
        assertEquals(3, container.getReceiveConsumers().size());
        broker.publish(exchange, "k", "raw-1", "payload");
        assertTrue(TestSupport.waitFor(() -> 1 == bodies.size()));
        assertEquals("payload", bodies.get(0));
        // The listener runs on a poll pool thread, not on the consumer's own thread.
        assertTrue(threads.get(0).contains("PollMessageExecutor"));
    }

    @Test
    public void zeroConsumersFailAtStart() throws Exception {
        container.setConcurrentConsumer(0);
        try {
            // Zero concurrent consumers are rejected with IllegalArgumentException; fail() is
            // reached only if start returns normally.
            container.start();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void consumersReconnectAfterConnectionLossAndStopEndsAllThreads() throws Exception {
        container.setConcurrentConsumer(2);
        container.start();
        reconnectsAfterConnectionLoss(2);

        // Threads with the queue in their name exist while the container runs, and all of them end
        // after stop within waitFor's five seconds.
        assertTrue(0 < containerThreads());
        container.stop();
        assertTrue(TestSupport.waitFor(() -> 0 == containerThreads()));
    }

    @Test
    public void restartedContainerReconnectsAndStopClosesItsConnection() throws Exception {
        container.start();
        container.stop();
        container.start();
        reconnectsAfterConnectionLoss(1);
        // Taken after reconnection, so it is the new connection that stop has to close.
        com.rabbitmq.client.Connection connection = container.getConnectionFactoryUtils().getRabbitResourceHolder().getConnection();
        container.stop();
        assertFalse(connection.isOpen());
    }

    private void reconnectsAfterConnectionLoss(int consumers) throws Exception {
        // Closing the held connection from outside forces recovery. The wait holds until the same
        // number of consumers are back on an open connection, and a fresh message proves they
        // consume again.
        container.getConnectionFactoryUtils().getRabbitResourceHolder().getConnection().close();
        assertTrue(TestSupport.waitFor(() -> consumers == container.getReceiveConsumers().size()
                && container.getConnectionFactoryUtils().getRabbitResourceHolder().getConnection().isOpen()));
        broker.publish(exchange, "k", "after", "resumed");
        assertTrue(TestSupport.waitFor(() -> bodies.contains("resumed")));
    }

    @Test
    public void messageThatSucceededOnRedeliveryStartsAgainFromFirstAttempt() throws Exception {
        MessageRetryPolicy retry = new MessageRetryPolicy();
        retry.setMaxAttempts(1);
        retry.setInitialInterval(10);
        retry.setDeadLetterExchange(broker.exchange(TestSupport.unique("dlx")));
        retry.setDeadLetterQueueName(broker.queue(TestSupport.unique("dlq")));
        container.setMessageRetryPolicy(retry);
        Set<String> failed = ConcurrentHashMap.newKeySet();
        // Both messages share the id "same" and each fails on its first delivery, since failed.add
        // is true only the first time for each body. With one retry attempt allowed, "again"
        // reaches the listener only if the attempt count for that id starts over after "first"
        // succeeded.
        container.setListener(body -> {
            String text = new String(body, "UTF-8");
            if (failed.add(text)) {
                throw new IllegalStateException("first delivery of " + text);
            }
            bodies.add(text);
        });
        container.start();
        broker.publish(exchange, "k", "same", "first");
        assertTrue(TestSupport.waitFor(() -> bodies.contains("first")));
        broker.publish(exchange, "k", "same", "again");
        assertTrue(TestSupport.waitFor(() -> bodies.contains("again")));
    }

    @Test
    public void transactionalConsumerAcknowledgesEachMessage() throws Exception {
        container.setTransactional(true);
        // With a prefetch of 1 the broker hands over the second message only after the first is
        // acknowledged, so both bodies arriving shows each was acknowledged.
        container.setPrefetchCount(1);
        container.start();
        broker.publish(exchange, "k", "tx-1", "first");
        broker.publish(exchange, "k", "tx-2", "second");
        assertTrue(TestSupport.waitFor(() -> 2 == bodies.size()));
    }

    @Test
    public void stopLetsQueuedWorkerTaskAcknowledge() throws Exception {
        CountDownLatch processing = new CountDownLatch(1);
        // A single poll thread; the latch shows the listener has started before stop is called.
        container.setPollMessagesThreads(1);
        container.setListener(body -> {
            processing.countDown();
            Thread.sleep(500);
            bodies.add(new String(body, "UTF-8"));
        });
        container.start();
        broker.publish(exchange, "k", "slow", "slow");
        assertTrue(processing.await(5, TimeUnit.SECONDS));
        // stop returns only after the sleeping listener finishes, so the body is recorded. The
        // queue also holds no ready message, meaning the delivery was acknowledged rather than
        // returned for redelivery.
        container.stop();
        assertEquals(1, bodies.size());
        assertEquals(0, broker.channel().queueDeclarePassive(queue).getMessageCount());
    }

    /**
     * Live threads named after the container's queue: its consumers, their pools and its reconnector.
     */
    private long containerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().contains(queue)).count();
    }
}
