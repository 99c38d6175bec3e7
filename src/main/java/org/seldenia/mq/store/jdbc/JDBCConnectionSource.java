/*
 * Supplies a JDBC Connection on request.
 */
package org.seldenia.mq.store.jdbc;

import java.sql.Connection;

public interface JDBCConnectionSource {
    public Connection getConnection();
}
