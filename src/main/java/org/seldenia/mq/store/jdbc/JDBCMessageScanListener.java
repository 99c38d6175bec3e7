/*
 * Callback that receives each scanned message's id together with its sequence id.
 */
package org.seldenia.mq.store.jdbc;

public interface JDBCMessageScanListener {
    void scanMessage(String messageId, long sequenceId);
}
