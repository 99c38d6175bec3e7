/*
 * Callback that is handed a JDBC Connection to commit work on and may throw any exception.
 */
package org.seldenia.mq.region;

import java.sql.Connection;

public interface ConnectionCommitCallback {
    void commit(Connection connection) throws Exception;
}
