/*
 * Makes this process the holder of a database lock by running the lock query on a connection with
 * auto-commit off and keeping that connection open. doStart() blocks in lock() until the query
 * succeeds or stop is set. doStop() sets stop, cancels a pending query, rolls back and closes the
 * connection, and keepAlive() refreshes the lock row on that same connection. stop and connection
 * are volatile because doStop() reads and changes them while lock() may still be retrying.
 */
package org.seldenia.mq.store.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDatabaseLocker extends AbstractDatabaseLocker{
    private static final Logger LOG = LoggerFactory.getLogger(DefaultDatabaseLocker.class);
    private volatile boolean stop;
    private volatile Connection connection;
    private Statement createLockStatement;
    private PreparedStatement updateLockStatement;
    @Override
    public void doStart() throws Exception {
        lock();
    }

    /**
     * Blocks until the lock query succeeds or stop is set, retrying every lockAcquireSleepInterval
     * ms (10000 by default). Once stop is set, lock() throws IllegalStateException instead of
     * returning without the lock.
     */
    public void lock() {
        // Cleared on every call so that lock() can be used again after an earlier stop.
        this.stop = false;
        LOG.info("Try to acquire database lock to become the master");
        String sql = statements.getCreateLockStatement();
        if (LOG.isDebugEnabled()){
            LOG.debug("Execute lock sql: {}",sql);
        }
        while (!stop){
            try{
                try{
                    connection = dataSource.getConnection();
                    // Auto-commit is off, so whatever the query takes lasts until the transaction
                    // is rolled back in doStop().
                    connection.setAutoCommit(false);
                    createLockStatement = connection.createStatement();
                    createLockStatement.executeQuery(sql);
                    // the connection stays open to hold the lock
                    break;
                }catch (SQLException e){
                    try{
                        if (stop) {
                            throw new IllegalStateException("Could not acquire database locker, as the service is being asked to stop. Interrupt attempt to acquire locker",e);
                        }
                        LOG.error("Acquire locker error: " + e.getMessage(),e);
                    } finally {
                        if (null != connection){
                            try{
                                connection.close();
                            }catch (SQLException ignore){
                                LOG.error("Caught exception while closing connection",e);
                            }finally {
                                connection = null;
                            }
                        }
                    }
                }
            }finally {
                // The statement is closed on success as well; only the connection is kept open.
                if (null != createLockStatement){
                    try{
                        createLockStatement.close();
                    }catch (SQLException e){
                        LOG.error("Caught exception while closing statement",e);
                    }
                    createLockStatement = null;
                }
            }
            // Reached only after a failed attempt, because success leaves the loop with break.
            LOG.info("Failed to acquire lock. Sleeping for {} milli(s) before trying again...",this.lockAcquireSleepInterval);
            try{
                Thread.sleep(this.lockAcquireSleepInterval);
            }catch (InterruptedException ignore){
                LOG.warn("Master lock retry sleep interrupted",ignore);
            }
        }
        // Reached when stop was set during the sleep, so lock() never returns without the lock.
        if (stop) {
            throw new IllegalStateException("Could not acquire database locker, as the service is being asked to stop.");
        }
        LOG.info("Becoming the master on dataSource: " + dataSource);
    }

    @Override
    public void doStop() throws Exception {
        // Set first so that lock() stops retrying and turns its next failure into an exception.
        this.stop = true;
        try{
            if (null != createLockStatement){
                // Cancelling a query that is still blocked makes it fail in lock(), where the
                // catch then sees stop as true.
                createLockStatement.cancel();
            }
        }catch (SQLException e){
            LOG.warn("Failed to cancel locking query on dataSource" + dataSource,e);
        }
        try{
            if (null != connection && !connection.isClosed()){
                // Rolling back ends the transaction that holds the lock, before the statement and
                // connection are closed.
                connection.rollback();
            }
        }catch (SQLException e){
            LOG.warn("Exception while rollbacking the connection on shutdown",e);
        }
        try{
            if (null != createLockStatement){
                createLockStatement.close();
            }
        }catch (SQLException ignored){
            LOG.debug("Exception while closing statement on shutdown",ignored);
        }finally {
            createLockStatement = null;
            try{
                if (null != connection){
                    connection.close();
                }
            }catch (Exception ignored){
                LOG.debug("Exception while closing connection on shutdown",ignored);
            }
            connection = null;
        }
    }

    @Override
    public boolean keepAlive() {
        boolean alive = false;
        String sql = statements.getUpdateLockStatement();
        try{
            // A new statement is prepared on the lock connection for each call; its parameters are
            // the current time in milliseconds and the service name.
            updateLockStatement = connection.prepareStatement(sql);
            updateLockStatement.setLong(1,System.currentTimeMillis());
            updateLockStatement.setString(2,adapter.getService().getName());
            if (0 < queryLockTimeout){
                updateLockStatement.setQueryTimeout(queryLockTimeout);
            }
            int effectedRows = updateLockStatement.executeUpdate();
            // Only exactly one updated row counts as alive; zero rows, several rows or an
            // SQLException give false.
            if (1 == effectedRows){
                alive = true;
            }
        }catch (SQLException e){
            LOG.error("Failed to update database lock, due to: " + e,e);
        }finally {
            if (null != updateLockStatement){
                try{
                    updateLockStatement.close();
                }catch (SQLException e){
                    LOG.error("Error occured while closing statement: " + sql);
                }
                updateLockStatement = null;
            }
        }
        return alive;
    }
}
