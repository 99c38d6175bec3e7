/*
 * Closes JDBC result sets, statements and connections, skipping nulls and logging SQLException at
 * debug level instead of throwing it. canClose and canCommitOrRollback let callers check whether a
 * connection is still open and in a transaction before closing it or ending that transaction;
 * these two still throw SQLException when the driver's checks fail.
 */
package org.seldenia.mq.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quiet, null-safe closing of JDBC resources.
 */
public class JdbcResourceManager {

	private static final Logger LOG = LoggerFactory.getLogger(JdbcResourceManager.class);

	public static void close(ResultSet rs) {
		if (null != rs) {
			try {
				rs.close();
			} catch (SQLException e) {
				LOG.debug("Fail to close ResultSet", e);
			}
		}
	}

	public static void close(Statement stmt) {
		if (null != stmt) {
			try {
				stmt.close();
			} catch (SQLException e) {
				LOG.debug("Fail to close Statement", e);
			}
		}
	}

	public static void close(Connection conn) {
		if (null != conn) {
			try {
				conn.close();
			} catch (SQLException e) {
				LOG.debug("Fail to close Connection", e);
			}
		}
	}

	/**
	 * An open connection outside auto-commit mode.
	 */
	public static boolean canCommitOrRollback(Connection conn) throws SQLException {
		// The && stops before getAutoCommit when canClose is false, so getAutoCommit is never
		// called on a null or closed connection.
		return canClose(conn) && !conn.getAutoCommit();
	}

	public static boolean canClose(Connection conn) throws SQLException {
		return null != conn && !conn.isClosed();
	}
}
