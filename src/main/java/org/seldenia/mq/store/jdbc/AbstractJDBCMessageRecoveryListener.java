/*
 * Default JDBC recovery listener in which each callback does nothing, and the boolean callbacks
 * answer false, so a subclass overrides only the calls it uses.
 */
package org.seldenia.mq.store.jdbc;

public abstract class AbstractJDBCMessageRecoveryListener implements JDBCMessageRecoveryListener{
    @Override
    public boolean recoverMessageReference(String messageId, String producerId, long messageSequence, String container) throws Exception {
        return false;
    }

    @Override
    public void resetSize() {

    }

    @Override
    public boolean recoverMessage(String id, String subject, String producerId, long sequence, String causeOfDeletion, String correlationId, int retries, long expiration) throws Exception {
        return false;
    }
}
