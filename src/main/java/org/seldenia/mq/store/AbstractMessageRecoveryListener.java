/*
 * Gives every MessageRecoveryListener callback a default that does nothing, so a subclass
 * overrides only the callbacks it needs. Each boolean callback answers false unless overridden,
 * and resetStoreSize() does nothing.
 */
package org.seldenia.mq.store;

import org.seldenia.mq.protocol.Message;

public abstract class AbstractMessageRecoveryListener implements MessageRecoveryListener{
    @Override
    public boolean recoverMessage(Message message) throws Exception {
        return false;
    }

    @Override
    public boolean recoverMessageReference(String messageId, String producerId, long messageSequence, String containerName) throws Exception {
        return false;
    }

    /**
     * hasSpace() also answers false by default, so a subclass that is asked whether it has room
     * must override it.
     */
    @Override
    public boolean hasSpace() {
        return false;
    }

    @Override
    public boolean isDuplicate(Message message) {
        return false;
    }

    @Override
    public void resetStoreSize() {

    }
}
