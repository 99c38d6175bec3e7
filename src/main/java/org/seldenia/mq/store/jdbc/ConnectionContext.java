/*
 * Holds one JDBC connection, opened lazily from the adapter's DataSource, together with up to five
 * batched PreparedStatements that callers fill. begin() marks a transaction and opens the
 * connection with auto-commit off. commit() runs the pending batches in a fixed order and then
 * commits, while rollback() discards them and rolls back. close() does nothing inside a
 * transaction; outside one it flushes the batches, commits if needed and releases the connection.
 * Any JDBC failure in these steps reaches the caller as an IOException.
 */
package org.seldenia.mq.store.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.seldenia.mq.util.IOExceptionSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionContext {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionContext.class);
    private Connection connection;
    private DataSource dataSource;
    /**
     * Read when the connection is first opened to choose auto-commit, and checked by close() so
     * that the connection is not released in the middle of a transaction.
     */
    private boolean inTx;
    private boolean enableTransactionIsolationExplictly = false;
    /**
     * Applied only when enableTransactionIsolationExplictly is true, and only when a new
     * connection is opened.
     */
    private int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;

    /**
     * The caller sets these and adds batches to them; this context owns them from then on, and
     * executeBatch() or rollback() closes them and clears the fields.
     */
    private PreparedStatement updateMessageStatusStatement;
    private PreparedStatement updateMessageRetryStatement;
    private PreparedStatement removeMessageStatement;
    private PreparedStatement addMessageReferenceStatement;
    private PreparedStatement removeMessageReferenceStatement;

    public ConnectionContext(JDBCPersistenceAdapter persistenceAdapter) throws IOException {
        dataSource = persistenceAdapter.getDataSource();
    }

    /**
     * Guards begin(): a second begin() before commit or rollback throws IllegalStateException.
     */
    private void transactionStartedCheck(){
        if (inTx){
            throw new IllegalStateException("Already in transaction.");
        }
    }

    /**
     * Guards commit() and rollback(): calling either without a begin() throws
     * IllegalStateException.
     */
    private void transactionNotStartedCheck(){
        if (!inTx){
            throw new IllegalStateException("Already in transaction.");
        }
    }

    /**
     * Auto-commit and isolation are set only when the connection is first opened, so calling
     * begin() before any getConnection() is what makes the connection transactional.
     */
    public Connection getConnection() throws SQLException {
        if (null == connection) {
            connection = dataSource.getConnection();
            // Example: inside begin() inTx is true, so autoCommit is false and the driver is
            // switched off auto-commit.
            final boolean autoCommit = !inTx;
            if (connection.getAutoCommit() != autoCommit) {
                connection.setAutoCommit(autoCommit);
            }
            if (enableTransactionIsolationExplictly) {
                try {
                    connection.setTransactionIsolation(transactionIsolation);
                } catch (SQLException ignore) {
                    // the driver's default isolation level stays in effect
                }
            }
        }
        return connection;
    }

    /**
     * Skips a null statement. Every update count must be zero or more or SUCCESS_NO_INFO; for
     * example EXECUTE_FAILED (-3) throws with errMsg. The statement is closed even when it fails.
     */
    private void executeBatch(Statement stmt, String errMsg) throws SQLException{
        if (null != stmt) {
            try {
                int[] rc = stmt.executeBatch();
                for (int i = 0; i < rc.length; i++) {
                    int code = rc[i];
                    if (!(0 <= code || Statement.SUCCESS_NO_INFO == code)) {
                        throw new SQLException(errMsg + ", ResponseCode: " + code);
                    }
                }
            }finally {
                stmt.close();
            }
        }
    }

    /**
     * Runs the five batches in this order: status updates, retry updates, removals, reference adds
     * and reference removals. The nested finally blocks make every later batch still run, and
     * every field be cleared, even if an earlier batch throws. If several batches fail, the
     * exception from the last one to fail is the one that propagates.
     */
    public void executeBatch() throws SQLException{
        try{
            executeBatch(this.updateMessageStatusStatement,"Failed to update message status");
        }finally {
            this.updateMessageStatusStatement = null;

            try{
                executeBatch(this.updateMessageRetryStatement,"Failed to update message retry attempts");
            }finally {
                this.updateMessageRetryStatement = null;

                try{
                    executeBatch(this.removeMessageStatement,"Failed to remove a message");
                }finally {
                    this.removeMessageStatement = null;

                    try{
                        executeBatch(this.addMessageReferenceStatement,"Failed to add a message reference");
                    }finally {
                        this.addMessageReferenceStatement = null;

                        try{
                            executeBatch(removeMessageReferenceStatement,"Failed to remove a message reference");
                        }finally {
                            this.removeMessageReferenceStatement = null;
                        }

                    }


                }
            }
        }
    }

    public void begin() throws IOException {
        transactionStartedCheck();
        // Set before the connection is opened so that getConnection() turns auto-commit off for
        // it.
        inTx = true;
        try {
            this.connection = getConnection();
        } catch (SQLException e) {
            LOG.error("Could not get connection from DataSource",e);
            throw IOExceptionSupport.create(e);
        }
    }

    public void commit() throws IOException {
        transactionNotStartedCheck();
        try{
            // The batches must be flushed before connection.commit(), or their changes would not
            // be part of the transaction.
            executeBatch();
            if (!connection.getAutoCommit()){
                connection.commit();
            }
        }catch (SQLException e) {
            LOG.error("Commit failed: ",e);
            // rollback() still sees inTx as true here; it clears inTx and releases the connection
            // before the IOException is thrown.
            rollback();
            throw IOExceptionSupport.create(e);
        } finally{
            // Cleared before close() so that close() actually releases the connection instead of
            // skipping it as in-transaction.
            inTx = false;
            close();
        }
    }

    public void rollback() throws IOException {
        transactionNotStartedCheck();
        try{
            // Pending batches are closed without being run, so none of their queued changes reach
            // the database.
            undoAllBatches();
            connection.rollback();
        }catch (SQLException e){
            LOG.error("rollback failed: ",e);
            throw IOExceptionSupport.create(e);
        }finally {
            inTx = false;
            close();
        }
    }

    private void undoAllBatches(){
        close(updateMessageStatusStatement);
        close(updateMessageRetryStatement);
        close(removeMessageStatement);
        close(addMessageReferenceStatement);
        close(removeMessageReferenceStatement);
        // closed statements must not reach executeBatch in close()
        updateMessageStatusStatement = null;
        updateMessageRetryStatement = null;
        removeMessageStatement = null;
        addMessageReferenceStatement = null;
        removeMessageReferenceStatement = null;
    }

    /**
     * A close failure is only logged, so cleanup goes on to the remaining statements.
     */
    private void close(Statement statement){
        if (null != statement){
            try{
                statement.close();
            }catch (SQLException ignore){
                LOG.warn("Fail to close Statement: {}, due to: {}",statement,ignore);
            }finally {
                statement = null;
            }
        }
    }

    /**
     * Outside a transaction this flushes the pending batches and commits when auto-commit is off.
     * The connection is then closed and cleared even if the flush fails. Flush and commit errors
     * are rethrown as IOException, while close errors are only logged.
     */
    public void close() throws IOException {
        if (!inTx){
            try{
                try{
                    try{
                        executeBatch();
                    }finally {
                        if (null != connection){
                            if (!connection.getAutoCommit()){
                                connection.commit();
                            }
                        }
                    }
                } catch (SQLException e) {
                    LOG.error("Err while closing connection",e);
                    throw IOExceptionSupport.create(e);
                }
            }finally {
                try{
                    if (null != connection && !connection.isClosed()){
                        connection.close();
                    }
                }catch (SQLException e){
                    LOG.error("Close connection error: " + e,e);
                }finally {
                    connection = null;
                }
            }
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public boolean isEnableTransactionIsolationExplictly() {
        return enableTransactionIsolationExplictly;
    }

    public void setEnableTransactionIsolationExplictly(boolean enableTransactionIsolationExplictly) {
        this.enableTransactionIsolationExplictly = enableTransactionIsolationExplictly;
    }

    public int getTransactionIsolation() {
        return transactionIsolation;
    }

    public void setTransactionIsolation(int transactionIsolation) {
        this.transactionIsolation = transactionIsolation;
    }

    public PreparedStatement getRemoveMessageStatement() {
        return removeMessageStatement;
    }

    public PreparedStatement getUpdateMessageStatusStatement() {
        return updateMessageStatusStatement;
    }

    /**
     * Ownership passes to this context: the statement is closed and cleared by the next
     * executeBatch() or rollback().
     */
    public void setUpdateMessageStatusStatement(PreparedStatement updateMessageStatusStatement) {
        this.updateMessageStatusStatement = updateMessageStatusStatement;
    }

    public PreparedStatement getUpdateMessageRetryStatement() {
        return updateMessageRetryStatement;
    }

    public void setUpdateMessageRetryStatement(PreparedStatement updateMessageRetryStatement) {
        this.updateMessageRetryStatement = updateMessageRetryStatement;
    }

    public void setRemoveMessageStatement(PreparedStatement removeMessageStatement) {
        this.removeMessageStatement = removeMessageStatement;
    }

    public PreparedStatement getAddMessageReferenceStatement() {
        return addMessageReferenceStatement;
    }

    public void setAddMessageReferenceStatement(PreparedStatement addMessageReferenceStatement) {
        this.addMessageReferenceStatement = addMessageReferenceStatement;
    }

    public PreparedStatement getRemoveMessageReferenceStatement() {
        return removeMessageReferenceStatement;
    }

    public void setRemoveMessageReferenceStatement(PreparedStatement removeMessageReferenceStatement) {
        this.removeMessageReferenceStatement = removeMessageReferenceStatement;
    }
}
