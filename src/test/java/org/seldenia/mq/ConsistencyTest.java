/*
 * Checks, against a local RabbitMQ and an in-memory H2 store, two outcomes of a stored message.
 * Once an acknowledging container consumes it, its row reaches status 3 with no retries. Without
 * any acknowledgement, the service replays it until the retry limit, and stops replaying once
 * compensation is stopped. Each test builds one service whose "*" policy asks for messages to be
 * processed, sends through its destination in a committed transaction, then polls the CMQ_MSGS
 * row.
 */
package org.seldenia.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.protocol.OutboundMessage;
import org.seldenia.mq.region.RabbitDestination;
import org.seldenia.mq.region.policy.DestinationPolicyEntry;
import org.seldenia.mq.region.policy.DestinationPolicyMap;
import org.seldenia.mq.region.policy.MessageAckPolicy;
import org.seldenia.mq.region.policy.MessageRedeliveryPolicy;

/**
 * Acknowledgements from consumers and compensation by the master.
 */
public class ConsistencyTest {

    private TestSupport broker;
    private DataSource dataSource;
    private String exchange;
    private CmqService service;
    private DestinationPolicyEntry policy;
    private MessageAckPolicy ack;
    /**
     * Thread-safe, since the test reads it while the consumed callback adds to it.
     */
    private final List<Message> consumed = new CopyOnWriteArrayList<Message>();

    @Before
    public void setUp() throws Exception {
        broker = new TestSupport();
        dataSource = TestSupport.dataSource();
        exchange = broker.exchange(TestSupport.unique("ex"));
        ack = new MessageAckPolicy();
        ack.setMessageConsumedCallback(message -> consumed.add(message));
        DestinationPolicyMap policies = broker.ackPolicy(ack);
        // The entry sits inside the map the service is given, so a test can change it before start
        // and the service sees the change.
        policy = policies.getDefaultDestinationPolicyEntry();
        service = new CmqService();
        service.setClientId(TestSupport.unique("client"));
        service.setDataSource(dataSource);
        service.setCreateSchemaOnStartup(true);
        service.setDestinationPolicy(policies);
        service.addDestination(exchange + "://k");
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        broker.close();
    }

    /**
     * Returns the row as "status/retries", e.g. "3/0", and null while the row does not exist yet,
     * which waitFor treats as not yet true.
     */
    private String status(String id) throws Exception {
        return TestSupport.query(dataSource, "SELECT MSG_STATUS || '/' || MSG_RETRY FROM CMQ_MSGS WHERE ID = '" + id + "'");
    }

    @Test
    public void consumerAckMarksStoredMessageProcessed() throws Exception {
        ack.setFlushImmediately(true);
        CmqMessageListenerContainer container = broker.ackingContainer(exchange, dataSource);
        container.start();
        try {
            service.start();
            TestSupport.send(dataSource, service.getDestination(exchange, "k"), new OutboundMessage("acked", "x"));
            // Status 3 with 0 retries is the processed state the acknowledgement leads to; waitFor
            // allows five seconds.
            assertTrue(TestSupport.waitFor(() -> "3/0".equals(status("acked"))));
            assertEquals("acked", consumed.get(0).getMessageId());
            assertEquals("x", consumed.get(0).getBody());
        } finally {
            container.stop();
        }
    }

    @Test
    public void masterReplaysUnprocessedMessagesUntilRetryLimit() throws Exception {
        MessageRedeliveryPolicy redelivery = new MessageRedeliveryPolicy();
        redelivery.setReplayUnProcessedMsgsDelay(100);
        redelivery.setReplayUnProcessedMsgsPeriod(200);
        redelivery.setUnprocessedMessageScanDelay(50);
        redelivery.setTimeForwardExtension(60000);
        redelivery.setMessageRetryAttempts(2);
        policy.setMessageRedeliveryPolicy(redelivery);
        // A plain queue with no acknowledging consumer, so nothing ever reports the message
        // processed and the service has to replay it.
        String queue = broker.bindQueue(exchange, "k");
        service.start();
        RabbitDestination d = (RabbitDestination) service.getDestination(exchange, "k");
        TestSupport.send(dataSource, d, new OutboundMessage("replayed", "x"));

        // The retry column climbs to the limit of 2 while the status stays at 1.
        assertTrue(TestSupport.waitFor(() -> "1/2".equals(status("replayed"))));
        // The original send plus two replays makes three copies with the same id; the empty get
        // after 800 ms shows replay stopped at the limit.
        for (int i = 0; i < 3; i++) {
            assertEquals("replayed", broker.get(queue, 2000).getProps().getMessageId());
        }
        assertNull(broker.get(queue, 800));

        // With compensation stopped, a new message arrives exactly once and its row keeps retry 0.
        d.stopCompensation();
        TestSupport.send(dataSource, d, new OutboundMessage("once", "y"));
        assertEquals("once", broker.get(queue, 2000).getProps().getMessageId());
        assertNull(broker.get(queue, 800));
        assertEquals("1/0", status("once"));
    }
}
