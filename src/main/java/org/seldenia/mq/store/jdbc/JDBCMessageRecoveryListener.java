/*
 * Callbacks that receive recovered messages as separate column values, or as message references,
 * plus a size reset. AbstractJDBCMessageRecoveryListener supplies do-nothing defaults for each of
 * them.
 */
package org.seldenia.mq.store.jdbc;

public interface JDBCMessageRecoveryListener {
    boolean recoverMessage(String id,
                           String subject,
                           String producerId,
                           long sequence,
                           String causeOfDeletion,
                           String correlationId,
                           int retries,
                           long expiration) throws Exception;

    boolean recoverMessageReference(String messageId,
                                    String producerId,
                                    long messageSequence,
                                    String containerName) throws Exception;

    void resetSize();
}
