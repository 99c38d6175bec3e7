package org.seldenia.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.seldenia.mq.protocol.OutboundMessage;
import org.seldenia.mq.region.Destination;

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
        Connection conn = dataSource.getConnection();
        try {
            conn.setAutoCommit(false);
            destination.send(conn, c -> c.commit(), message);
        } finally {
            conn.close();
        }
    }

    @Test
    public void sendStoresMessageAndPublishesItAfterCommit() throws Exception {
        String queue = broker.bindQueue(exchange, routingKey);
        service.start();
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
        assertEquals("DEFAULT_ACK_EX", headers.get("replyDispatcher").toString());

        Connection conn = dataSource.getConnection();
        try {
            ResultSet rs = conn.createStatement().executeQuery(
                    "SELECT MSG, MSG_STATUS, CONTAINER, CLIENT_ID FROM CMQ_MSGS WHERE ID = '" + id + "'");
            assertTrue(rs.next());
            assertEquals("hello", rs.getString(1));
            assertEquals(1, rs.getInt(2));
            assertEquals(exchange + "://" + routingKey, rs.getString(3));
            assertEquals(service.getClientId(), rs.getString(4));
        } finally {
            conn.close();
        }
    }
}
