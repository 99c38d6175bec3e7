/*
 * Checks the lifecycle hooks of the XBean service and listener: the post-construct hook starts the
 * object only when the start flag is true, and preDestroy stops it. Each object is called twice,
 * first with start off and then on, so a skipped start does not prevent a later one.
 */
package org.seldenia.mq.xbean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Test;
import org.seldenia.mq.CmqMessageListener;
import org.seldenia.mq.TestSupport;
import org.seldenia.mq.protocol.InboundMessage;

public class XBeanCmqServiceTest {

    @Test
    public void postConstructStartsUnlessDisabledAndPreDestroyStops() throws Exception {
        XBeanCmqService service = new XBeanCmqService();
        service.setClientId(TestSupport.unique("client"));
        service.setDataSource(TestSupport.dataSource());
        service.setCreateSchemaOnStartup(true);
        service.setStart(false);
        // With start false the hook must leave the service unstarted, even though its data source
        // and schema settings are complete.
        service.postConstruct();
        assertFalse(service.isStarted());
        service.setStart(true);
        // Calling the hook again on the same object after the flag is set must now start it.
        service.postConstruct();
        assertTrue(service.isStarted());
        service.preDestroy();
        assertTrue(service.isStopped());
    }

    @Test
    public void xbeanListenerStartsOnPostConstructUnlessDisabled() throws Exception {
        // The listener needs a live broker exchange and queue; try-with-resources closes the
        // broker after the listener is stopped.
        try (TestSupport broker = new TestSupport()) {
            XBeanCmqListener xbean = new XBeanCmqListener();
            xbean.setExchangeName(broker.exchange(TestSupport.unique("ex")));
            xbean.setConsumerQueueName(broker.queue(TestSupport.unique("q")));
            xbean.setConsumerBindingKey("k");
            xbean.setDataSource(TestSupport.dataSource());
            xbean.setCreateSchemaOnStartup(true);
            xbean.setUseJmx(false);
            // A no-op listener is enough since only start and stop are checked, not delivery.
            xbean.setListener(new CmqMessageListener() {
                @Override
                public void onMessage(Connection conn, InboundMessage message) {
                }
            });
            xbean.setStart(false);
            xbean.postConstructor();
            assertFalse(xbean.isStarted());
            xbean.setStart(true);
            xbean.postConstructor();
            assertTrue(xbean.isStarted());
            xbean.preDestroy();
            assertTrue(xbean.isStopped());
        }
    }
}
