package org.seldenia.mq.xbean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.seldenia.mq.TestSupport;

public class XBeanCmqServiceTest {

    @Test
    public void postConstructStartsUnlessDisabledAndPreDestroyStops() throws Exception {
        XBeanCmqService service = new XBeanCmqService();
        service.setClientId(TestSupport.unique("client"));
        service.setDataSource(TestSupport.dataSource());
        service.setCreateSchemaOnStartup(true);
        service.setStart(false);
        service.postConstruct();
        assertFalse(service.isStarted());
        service.setStart(true);
        service.postConstruct();
        assertTrue(service.isStarted());
        service.preDestroy();
        assertTrue(service.isStopped());
    }
}
