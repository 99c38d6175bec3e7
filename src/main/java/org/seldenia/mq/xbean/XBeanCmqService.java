/*
 * Runs the service under lifecycle callbacks. postConstruct starts it when autoStart is true,
 * which is the default, and preDestroy stops it even if it was never auto-started.
 */
package org.seldenia.mq.xbean;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.seldenia.mq.CmqService;

public class XBeanCmqService extends CmqService {

    private boolean autoStart = true;

    public XBeanCmqService() throws IOException {
    }

    @PostConstruct
    public void postConstruct() throws Exception {
        if(shouldAutoStart()) start();
    }

    @PreDestroy
    public void preDestroy() throws Exception{
        stop();
    }

    public boolean shouldAutoStart() {
        return autoStart;
    }

    /**
     * Sets the start property, which postConstruct reads only once, so setting it later has no
     * effect.
     */
    @SuppressWarnings("unused") public void setStart(boolean autoStart) {
        this.autoStart = autoStart;
    }
}
