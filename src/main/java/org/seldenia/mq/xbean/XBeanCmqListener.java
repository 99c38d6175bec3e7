/*
 * Ties the listener container's start and stop to the bean lifecycle. After construction it starts
 * unless autoStart was cleared, and on destruction it always stops.
 */
package org.seldenia.mq.xbean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.seldenia.mq.CmqMessageListenerContainer;

public class XBeanCmqListener extends CmqMessageListenerContainer {

    private boolean autoStart = true;

    @PostConstruct
    public void postConstructor() throws Exception {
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
     * Sets the start property, which postConstructor reads only once, so it must be set before
     * then to take effect.
     */
    @SuppressWarnings("unused") public void setStart(boolean autoStart) {
        this.autoStart = autoStart;
    }


}
