/*
 * Wires a publishing service and a consuming container to the same in-memory H2 database, so the
 * status that acknowledgements lead to can be read back from the rows the service stored. The
 * container starts first and the service second. Each argument is then sent in its own committed
 * transaction under a fresh UUID, while a latch counted down by the listener waits for the
 * deliveries. Each stored status is polled before both are shut down in reverse order.
 */
package org.seldenia.mq.example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.h2.jdbcx.JdbcDataSource;
import org.seldenia.mq.CmqMessageListener;
import org.seldenia.mq.CmqMessageListenerContainer;
import org.seldenia.mq.protocol.InboundMessage;
import org.seldenia.mq.protocol.OutboundMessage;
import org.seldenia.mq.region.Destination;
import org.seldenia.mq.region.policy.DestinationPolicyEntry;
import org.seldenia.mq.region.policy.DestinationPolicyMap;
import org.seldenia.mq.region.policy.MessageAckPolicy;
import org.seldenia.mq.xbean.XBeanCmqService;

/**
 * Sends each argument as a message through a CMQ service on an embedded H2 database, consumes it
 * with an acknowledging listener container and prints the stored status the acknowledgement sets.
 * Needs RabbitMQ on 127.0.0.1:5672 (guest/guest).
 */
public class CmqExample {

    private static final String EXCHANGE = "cmq.example";
    private static final String ROUTING_KEY = "orders";

    public static void main(String[] args) throws Exception {
        // With no arguments there is nothing to send, so only the usage line is printed.
        if (0 == args.length) {
            System.out.println("Usage: mvn -B -q test-compile exec:java -Dexec.args=\"first-message second-message ...\"");
            return;
        }
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open,
        // which every send and poll here relies on because each closes its connection.
        dataSource.setURL("jdbc:h2:mem:cmq-example;DB_CLOSE_DELAY=-1");

        MessageAckPolicy ack = new MessageAckPolicy();
        // Only the acknowledgement queue is named here; the processing exchange is left unset.
        ack.setProcessQueueName("cmq.example.acks");
        DestinationPolicyEntry policy = new DestinationPolicyEntry();
        policy.setDestinationName("*");
        // The "*" name applies the policy to every destination, including the one added below.
        policy.setEnsureMessageToBeProcessed(true);
        policy.setMessageAckPolicy(ack);
        DestinationPolicyMap policies = new DestinationPolicyMap();
        policies.addDestinationPolicy(policy);

        XBeanCmqService service = new XBeanCmqService();
        service.setHost("127.0.0.1");
        service.setClientId("cmq-example");
        service.setDataSource(dataSource);
        service.setCreateSchemaOnStartup(true);
        service.setDestinationPolicy(policies);
        service.addDestination(EXCHANGE, ROUTING_KEY);

        // One count per argument; the listener counts down once per delivery.
        final CountDownLatch received = new CountDownLatch(args.length);
        CmqMessageListenerContainer container = new CmqMessageListenerContainer();
        container.setHost("127.0.0.1");
        container.setExchangeName(EXCHANGE);
        container.setConsumerQueueName("cmq.example.orders");
        container.setConsumerBindingKey(ROUTING_KEY);
        container.setDataSource(dataSource);
        container.setCreateSchemaOnStartup(true);
        container.setSendMessageAckToPublisher(true);
        container.setUseJmx(false);
        container.setListener(new CmqMessageListener() {
            @Override
            public void onMessage(Connection conn, InboundMessage message) throws Exception {
                System.out.println("received " + message.getMessageId() + ": " + new String(message.getContent(), "UTF-8"));
                received.countDown();
            }
        });

        container.start();
        service.postConstruct();
        try {
            Destination destination = service.getDestination(EXCHANGE, ROUTING_KEY);
            List<String> ids = new ArrayList<String>();
            for (String body : args) {
                String id = UUID.randomUUID().toString();
                Connection conn = dataSource.getConnection();
                try {
                    conn.setAutoCommit(false);
                    // The commit callback ends this message's own transaction before the
                    // connection is closed.
                    destination.send(conn, c -> c.commit(), new OutboundMessage(id, body));
                } finally {
                    conn.close();
                }
                ids.add(id);
            }
            // Waits at most ten seconds, then goes on whether or not every message arrived; the
            // status poll below has its own deadline.
            received.await(10, TimeUnit.SECONDS);
            for (String id : ids) {
                System.out.println("status of " + id + ": " + awaitProcessed(dataSource, id));
            }
        } finally {
            // The service stops before the container, the reverse of start-up.
            service.preDestroy();
            container.stop();
        }
    }

    /**
     * The stored status once it is 3 (processed), or the last one seen after ten seconds.
     */
    private static int awaitProcessed(JdbcDataSource dataSource, String id) throws Exception {
        // -1 stands for "no row yet" and also makes the loop run at least once.
        int status = -1;
        long deadline = System.currentTimeMillis() + 10000;
        while (3 != status && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            Connection conn = dataSource.getConnection();
            try {
                PreparedStatement stmt = conn.prepareStatement("SELECT MSG_STATUS FROM CMQ_MSGS WHERE ID = ?");
                stmt.setString(1, id);
                ResultSet rs = stmt.executeQuery();
                // A row not yet at 3 keeps the loop polling every 200 ms until the deadline; a row
                // at 3 ends it after that poll.
                status = rs.next() ? rs.getInt(1) : -1;
            } finally {
                conn.close();
            }
        }
        return status;
    }
}
