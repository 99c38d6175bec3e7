package org.seldenia.mq;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.seldenia.mq.jmx.ManagementContext;
import org.seldenia.mq.protocol.InboundMessage;
import org.seldenia.mq.protocol.OutboundMessage;
import org.seldenia.mq.region.Destination;
import org.seldenia.mq.region.policy.DestinationPolicyEntry;
import org.seldenia.mq.region.policy.DestinationPolicyMap;
import org.seldenia.mq.region.policy.MessageAckPolicy;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

/**
 * An in-memory H2 database and a plain AMQP client on the local RabbitMQ; close() deletes the
 * exchanges and queues it declared.
 */
public class TestSupport implements AutoCloseable {

    private final Connection connection;
    private final Channel channel;
    private final List<String> exchanges = new ArrayList<String>();
    private final List<String> queues = new ArrayList<String>();

    public TestSupport() throws IOException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        connection = factory.newConnection();
        channel = connection.createChannel();
    }

    public static DataSource dataSource() {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:" + unique("db") + ";DB_CLOSE_DELAY=-1");
        return ds;
    }

    /**
     * JMX with its RMI connector on 127.0.0.1 and a free port.
     */
    public static ManagementContext managementContext() throws IOException {
        ManagementContext context = new ManagementContext();
        context.setConnectorServerAddress("127.0.0.1");
        ServerSocket socket = new ServerSocket(0);
        context.setConnectorPort(socket.getLocalPort());
        socket.close();
        return context;
    }

    /**
     * Polls the condition for up to five seconds.
     */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return condition.call();
    }

    /**
     * The first column of the first row, null when there is none.
     */
    public static String query(DataSource ds, String sql) throws Exception {
        java.sql.Connection conn = ds.getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        } finally {
            conn.close();
        }
    }

    /**
     * Sends the message through the destination in a transaction of its own.
     */
    public static void send(DataSource ds, Destination destination, OutboundMessage message) throws Exception {
        java.sql.Connection conn = ds.getConnection();
        try {
            conn.setAutoCommit(false);
            destination.send(conn, c -> c.commit(), message);
        } finally {
            conn.close();
        }
    }

    public static String unique(String prefix) {
        return "cmq.test." + prefix + "." + UUID.randomUUID().toString().substring(0, 8);
    }

    public Channel channel() {
        return channel;
    }

    /**
     * Remembers an exchange (and a queue) that a test or the library declares, for deletion.
     */
    public String exchange(String name) {
        exchanges.add(name);
        return name;
    }

    public String queue(String name) {
        queues.add(name);
        return name;
    }

    /**
     * A "*" policy turning on ensureMessageToBeProcessed, with acknowledgements on an exchange and
     * queue of the test's own.
     */
    public DestinationPolicyMap ackPolicy(MessageAckPolicy ack) {
        ack.setProcessExchange(exchange(unique("ack")));
        ack.setProcessQueueName(queue(unique("ackq")));
        DestinationPolicyEntry entry = new DestinationPolicyEntry();
        entry.setDestinationName("*");
        entry.setEnsureMessageToBeProcessed(true);
        entry.setMessageAckPolicy(ack);
        DestinationPolicyMap policies = new DestinationPolicyMap();
        policies.addDestinationPolicy(entry);
        return policies;
    }

    /**
     * A container on a queue of the test's own, bound with "k", that acknowledges to the publisher
     * whatever its listener accepts; JMX is off.
     */
    public CmqMessageListenerContainer ackingContainer(String exchange, DataSource ds) {
        CmqMessageListenerContainer container = new CmqMessageListenerContainer();
        container.setExchangeName(exchange);
        container.setConsumerQueueName(queue(unique("q")));
        container.setConsumerBindingKey("k");
        container.setDataSource(ds);
        container.setCreateSchemaOnStartup(true);
        container.setSendMessageAckToPublisher(true);
        container.setUseJmx(false);
        container.setListener(new CmqMessageListener() {
            @Override
            public void onMessage(java.sql.Connection conn, InboundMessage message) {
            }
        });
        return container;
    }

    /**
     * A new queue bound to a durable direct exchange with the routing key.
     */
    public String bindQueue(String exchange, String routingKey) throws IOException {
        channel.exchangeDeclare(exchange(exchange), "direct", true);
        String queue = queue(unique("q"));
        channel.queueDeclare(queue, false, false, false, null);
        channel.queueBind(queue, exchange, routingKey);
        return queue;
    }

    /**
     * Publishes a message with the properties and headers a destination sends.
     */
    public void publish(String exchange, String routingKey, String messageId, String body) throws IOException {
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("exchangeName", exchange);
        headers.put("routingKey", routingKey);
        headers.put("producerId", "ID-test-1");
        headers.put("producerSequence", 1L);
        headers.put("remark", "");
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().messageId(messageId).contentEncoding("UTF-8")
                .timestamp(new Date()).headers(headers).build();
        channel.basicPublish(exchange, routingKey, props, body.getBytes("UTF-8"));
    }

    public GetResponse get(String queue, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        GetResponse response = channel.basicGet(queue, true);
        while (null == response && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            response = channel.basicGet(queue, true);
        }
        return response;
    }

    public void close() throws IOException {
        for (String q : queues) {
            channel.queueDelete(q);
        }
        for (String e : exchanges) {
            channel.exchangeDelete(e);
        }
        connection.close();
    }
}
