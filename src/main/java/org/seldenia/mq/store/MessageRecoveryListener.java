/*
 * Callbacks that receive messages or message references during store recovery and report space,
 * duplicates and store-size resets.
 */
package org.seldenia.mq.store;

import org.seldenia.mq.protocol.Message;

public interface MessageRecoveryListener {
    boolean recoverMessage(Message message) throws Exception;

    boolean recoverMessageReference(String messageId,String producerId,long messageSequence,String containerName) throws Exception;

    boolean hasSpace();

    boolean isDuplicate(Message message);

    void resetStoreSize();
}
