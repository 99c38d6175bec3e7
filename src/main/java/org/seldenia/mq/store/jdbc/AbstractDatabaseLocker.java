/*
 * Shared setup for database lockers: configure() copies the statements and DataSource from a JDBC
 * persistence adapter, and the subclass uses them to take and hold the lock. Query timeout and
 * retry interval are kept here for the subclass to apply.
 */
package org.seldenia.mq.store.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.seldenia.mq.ServiceSupport;
import org.seldenia.mq.store.PersistenceAdapater;

public abstract class AbstractDatabaseLocker extends ServiceSupport implements Locker{
    /**
     * Milliseconds; DefaultDatabaseLocker sleeps this long between failed attempts to take the
     * lock.
     */
    public static final long DEFAULT_LOCK_ACQUIRE_SLEEP_INTERVAL = 10000;
    protected long lockAcquireSleepInterval = DEFAULT_LOCK_ACQUIRE_SLEEP_INTERVAL;
    /**
     * Seconds, as JDBC's Statement.setQueryTimeout expects; zero or less leaves the driver's own
     * timeout in place.
     */
    protected int queryLockTimeout = 100;
    protected Statements statements;
    protected JDBCPersistenceAdapter adapter;
    protected DataSource dataSource;
    @Override
    public void configure(PersistenceAdapater adapter) throws IOException {
        // Any other adapter type is ignored, which leaves statements, adapter and dataSource as
        // they were, possibly null.
        if (adapter instanceof JDBCPersistenceAdapter) {
            this.adapter = (JDBCPersistenceAdapter) adapter;
            statements = this.adapter.getStatments();
            dataSource = this.adapter.getDataSource();
        }
    }

    protected Connection getConnection() throws SQLException{
        return dataSource.getConnection();
    }

    protected void setQueryTimeout(Statement statment) throws SQLException {
        if (0 < queryLockTimeout) {
            statment.setQueryTimeout(queryLockTimeout);
        }
    }

    public void setQueryTimeout(int queryTimeout) {
        this.queryLockTimeout = queryTimeout;
    }

    /**
     * Unlike configure(), this takes the JDBC adapter directly, so the fields are always replaced.
     */
    public void setPersistenceAdapter(JDBCPersistenceAdapter adapter) throws IOException {
        this.adapter = adapter;
        statements = this.adapter.getStatments();
        dataSource = this.adapter.getDataSource();
    }

    @Override
    public void setLockAcquireSleepInterval(long lockAcquireSleepInterval) {
        this.lockAcquireSleepInterval = lockAcquireSleepInterval;
    }
}
