package org.seldenia.mq.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.seldenia.mq.TestSupport;

import com.rabbitmq.client.MessageProperties;

public class AmqpTemplateTest {

    private void sendAndReceive(boolean transactional) throws Exception {
        TestSupport broker = new TestSupport();
        AmqpTemplate template = new AmqpTemplate();
        template.setTransactional(transactional);
        try {
            String exchange = TestSupport.unique("ex");
            String queue = broker.bindQueue(exchange, "k");
            template.start();
            template.send(exchange, "k", "ping".getBytes("UTF-8"), MessageProperties.BASIC);
            assertTrue(TestSupport.waitFor(() -> 1 == broker.channel().queueDeclarePassive(queue).getMessageCount()));
            assertEquals("ping", new String(template.receive(queue), "UTF-8"));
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
}
