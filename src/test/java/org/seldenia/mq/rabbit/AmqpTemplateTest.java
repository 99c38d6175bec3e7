/*
 * Sends one message through a template to a fresh exchange bound to a queue, waits until the
 * broker counts it, receives it through the same template and checks the queue is empty again. The
 * variants cover plain and transactional templates, a host string carrying its own port, a cluster
 * address list, and a template that was stopped once before use.
 */
package org.seldenia.mq.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.seldenia.mq.TestSupport;

import com.rabbitmq.client.MessageProperties;

public class AmqpTemplateTest {

    private void sendAndReceive(boolean transactional) throws Exception {
        AmqpTemplate template = new AmqpTemplate();
        template.setTransactional(transactional);
        sendAndReceive(template);
    }

    /**
     * The broker helper owns its own channel for checks and is closed in finally, after the
     * template is stopped, so a failed assertion does not leave connections open.
     */
    private void sendAndReceive(AmqpTemplate template) throws Exception {
        TestSupport broker = new TestSupport();
        try {
            String exchange = TestSupport.unique("ex");
            String queue = broker.bindQueue(exchange, "k");
            template.start();
            template.send(exchange, "k", "ping".getBytes("UTF-8"), MessageProperties.BASIC);
            // Sending may not be visible at once, so the count is polled until it is exactly 1
            // before receive is called.
            assertTrue(TestSupport.waitFor(() -> 1 == broker.channel().queueDeclarePassive(queue).getMessageCount()));
            assertEquals("ping", new String(template.receive(queue), "UTF-8"));
            // A count of 0 after receive shows the message was taken off the queue, not just read.
            assertEquals(0, broker.channel().queueDeclarePassive(queue).getMessageCount());
        } finally {
            template.stop();
            broker.close();
        }
    }

    @Test
    public void sentMessageIsReceivedFromBoundQueue() throws Exception {
        sendAndReceive(false);
    }

    @Test
    public void transactionalSendAndReceiveCommit() throws Exception {
        sendAndReceive(true);
    }

    @Test
    public void hostWithPortAndClusterAddressesReachTheBroker() throws Exception {
        AmqpTemplate withPort = new AmqpTemplate();
        // The test passes only if the port written in the host string is used instead of the port
        // 1 set next.
        withPort.setHost("127.0.0.1:5672");
        withPort.setPort(1);
        sendAndReceive(withPort);
        AmqpTemplate cluster = new AmqpTemplate();
        cluster.setPort(1);
        // The address list must win over port 1 for the cluster template to reach the broker.
        cluster.setClusterAddresses(Collections.singletonList("127.0.0.1:5672"));
        sendAndReceive(cluster);
    }

    @Test(timeout = 20000)
    public void restartedTemplateSendsAndReceives() throws Exception {
        // Starting and stopping once first checks that a stopped template can start again; the
        // timeout fails the test if a restart hangs.
        RabbitTemplate template = new RabbitTemplate();
        template.start();
        template.stop();
        sendAndReceive(template);
    }
}
