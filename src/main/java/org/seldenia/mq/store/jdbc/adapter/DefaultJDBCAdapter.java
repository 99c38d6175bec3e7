/*
 * Implements the queue's storage operations over plain JDBC, taking every SQL text from the
 * configured Statements object. Single-row writes check that exactly one row changed. Reads hand
 * each result row to a recovery or scan listener, and recovery scans end early once the listener
 * returns false. Row caps come from maxRows. When useBatch is set, status and retry updates are
 * queued on statements cached in the ConnectionContext instead of being run and closed at once.
 * Statements must be set before any database method runs.
 */
package org.seldenia.mq.store.jdbc.adapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.seldenia.mq.store.jdbc.ConnectionContext;
import org.seldenia.mq.store.jdbc.JDBCMessageRecoveryListener;
import org.seldenia.mq.store.jdbc.JDBCMessageScanListener;
import org.seldenia.mq.store.jdbc.Statements;
import org.seldenia.mq.util.JdbcResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 默认的 JDBC 适配器
 *
 */
public class DefaultJDBCAdapter implements JDBCAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultJDBCAdapter.class);

    /**
     * Default cap on rows fetched by the recovery queries. doRecover uses the smaller of this cap
     * and twice the batch size; doRecoverNextMessages uses the larger.
     */
    public static final int DEFAULT_MAX_ROWS = 10000;

    /**
     * Source of every SQL text and column type. It is null until setStatements is called, and any
     * database method then fails with a NullPointerException.
     */
    private Statements statements;

    /**
     * When true, status and retry updates join a batch on a statement kept in the
     * ConnectionContext rather than being executed and closed immediately.
     */
    private boolean useBatch;

    /**
     * Not validated here; the recovery methods pass it, combined with maxReturned, straight to
     * setMaxRows.
     */
    private int maxRows = DEFAULT_MAX_ROWS;

    /*
     * 创建表的情况会有两种
     * 生产者和消费者的数据库不是同一个
     */
    public void doCreatePublisherSchema(ConnectionContext context) throws SQLException {
        // Shares the existence check and per-statement error tolerance of the private
        // doCreateSchema; only the statement list differs.
        doCreateSchema(context, getStatements().getCreatePublisherSchemaStatements());
    }

    public void doCreateConsumerSchema(ConnectionContext context) throws SQLException {
        // Consumer tables only, so they can be created in a different database from the producer
        // tables.
        doCreateSchema(context, getStatements().getCreateConsumerSchemaStatements());
    }

    @Override
    public void doCreateSchema(ConnectionContext context) throws SQLException {
        // Runs the full statement list, producer and consumer tables together, on one connection.
        doCreateSchema(context, getStatements().getCreateSchemaStatements());
    }

    /*
     * 开始创建库表信息
     * @throws SQLException
     */
    private void doCreateSchema(ConnectionContext context, String[] createSchemaStatements) throws SQLException {

        ResultSet rs = null;
        boolean alreadyExists = false;

        try {
            // No name pattern is given, so any table in the catalog counts as existing. A metadata
            // failure is swallowed and leaves alreadyExists false. The flag only chooses the
            // wording of the warning below.
            rs = context.getConnection().getMetaData().getTables(null, null, null, new String[]{"TABLE"});
            alreadyExists = rs.next();
        } catch (Exception ignore) {

        } finally {
            JdbcResourceManager.close(rs);
        }

        Statement stmt = context.getConnection().createStatement();

        try {
            // Each statement runs on its own. A failure is logged and the loop goes on, so a
            // partly existing schema does not stop the rest from being created.
            for (String css : createSchemaStatements) {
                try {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Execute SQL: {}", new Object[] { css });
                    }
                    stmt.execute(css);
                } catch (SQLException e) {
                    if (alreadyExists) {
                        LOG.warn("Could not create JDBC tables; The message table already existed. Failure was: "
                                + css + " Message: " + e.getMessage() + " SQLState: " + e.getSQLState()
                                + " Vendor code: " + e.getErrorCode());
                    } else {
                        LOG.warn("Could not create JDBC tables; they could already exist. Failure was: " + css
                                + " Message: " + e.getMessage() + " SQLState: " + e.getSQLState() + " Vendor code: "
                                + e.getErrorCode());
                    }
                }
            }

            // Commits on the connection after the whole list, whether or not some statements
            // failed.
            context.getConnection().commit();

        } finally {
            // Runs in finally, so the statement is closed even if a statement's execution or the
            // commit throws.
            JdbcResourceManager.close(stmt);
        }
    }

    @Override
    public void doDropSchema(ConnectionContext context) throws SQLException {
        String[] dropSchemaStatements = getStatements().getDropSchemaStatements();
        Statement stmt = null;
        try {
            stmt = context.getConnection().createStatement();
            // Same tolerance as creation: each drop failure is logged and the remaining drops
            // still run, so missing tables are not an error.
            for (String dss : dropSchemaStatements) {
                try {
                    LOG.debug("Executing SQL: {}", new Object[] { dss });
                    stmt.execute(dss);
                } catch (SQLException e) {
                    LOG.warn("Could not drop JDBC tables; they may not exist. Failure was: " + dss + " Message: "
                            + e.getMessage() + " SQLState: " + e.getSQLState() + " Vendor code: " + e.getErrorCode());
                }
            }

        } finally {
            JdbcResourceManager.close(stmt);
        }
    }

    @Override
    public Set<String> doGetDestinations(ConnectionContext context, String uniqueClientId) throws SQLException {
        // A set, so a destination returned by several rows appears once; the set is empty when the
        // client has none.
        Set<String> rc = new HashSet<String>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = context.getConnection().prepareStatement(getStatements().getAllDestinationsStatement());
            pstmt.setString(1, uniqueClientId);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                rc.add(rs.getString(1));
            }

        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }
        return rc;
    }

    @Override
    public void doMessageProducerSequenceIdScan(ConnectionContext context, int limit,
            JDBCMessageScanListener prodSeqListener) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = context.getConnection().prepareStatement(getStatements().getMsgProducerSequenceStatement());
            // Only rows with status 1, the value doAddMessage writes, are scanned. limit caps the
            // rows the driver returns, and under JDBC rules 0 means no cap.
            pstmt.setByte(1, (byte) 1);
            pstmt.setMaxRows(limit);
            rs = pstmt.executeQuery();
            if (LOG.isDebugEnabled()) {
                LOG.debug("producerSequenceScan with limit (" + limit + "), resulted in: " + rs);
            }
            // Every row goes to the listener in query order, with no early stop in this scan.
            while (rs.next()) {
                prodSeqListener.scanMessage(rs.getString("MSGID_PROD"), rs.getLong("MSGID_SEQ"));
            }

        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }
    }

    @Override
    public void doDeleteSubscription(ConnectionContext context, String destinationName) throws SQLException {
        PreparedStatement pstmt = null;

        try {
            pstmt = context.getConnection().prepareStatement(getStatements().getDeleteSubscriptionStatement());
            // Targets rows with status 3 for the destination. The update count is not checked, so
            // deleting zero rows is not an error.
            pstmt.setByte(1, (byte) 3);
            pstmt.setString(2, destinationName);
            pstmt.executeUpdate();
        } finally {
            JdbcResourceManager.close(pstmt);
        }

    }

    @Override
    public void doAddMessage(Connection connection, String messageId, String container, String data,
            String msgProducerId, long msgSequence, String clientId, String remark, long timestamp)
            throws SQLException {
        PreparedStatement pstmt = null;
        try {
            // Parameters follow the placeholder order of the insert, not the argument order. data
            // fills the sixth placeholder, status 1 the seventh and a starting value of 0 the
            // ninth.
            pstmt = connection.prepareStatement(getStatements().getAddMessageStatement());
            pstmt.setString(1, messageId);
            pstmt.setString(2, container);
            pstmt.setString(3, msgProducerId);
            pstmt.setLong(4, msgSequence);
            pstmt.setString(5, clientId);
            pstmt.setString(6, data);
            pstmt.setByte(7, (byte) 1);
            pstmt.setString(8, remark);
            pstmt.setInt(9, 0);
            pstmt.setLong(10, timestamp);

            // Exactly one inserted row is required; any other count becomes an SQLException naming
            // the id and container.
            if (1 != pstmt.executeUpdate()) {
                throw new SQLException("Failed to add message: " + messageId + " to " + container);
            }

        } finally {
            JdbcResourceManager.close(pstmt);
        }
    }

    @Override
    public void doAddMessageReference(Connection connection, String messageId, String container, String producerId,
            long messageSequence, String remark, long timestamp) throws SQLException {
        PreparedStatement pstmt = null;

        try {
            pstmt = connection.prepareStatement(getStatements().getAddMessageReferenceStatement());
            pstmt.setString(1, messageId);
            pstmt.setString(2, container);
            pstmt.setString(3, producerId);
            pstmt.setLong(4, messageSequence);
            // References are written with status 4 and, unlike doAddMessage, no payload or client
            // id.
            pstmt.setByte(5, (byte) 4);
            pstmt.setString(6, remark);
            pstmt.setLong(7, timestamp);

            int result = pstmt.executeUpdate();
            if (1 != result) {
                throw new SQLException("Fail to add MessageReference: " + messageId);
            }
        } finally {
            JdbcResourceManager.close(pstmt);
        }

    }

    @Override
    public void doSetMessageRetryAttempts(ConnectionContext context, String messageId, int retryAttempts)
            throws SQLException {
        // With batching on, a statement cached by an earlier call is reused so every update joins
        // one batch. A fresh statement is prepared only when the context holds none.
        PreparedStatement updateMessageRetryStatement = context.getUpdateMessageRetryStatement();
        try {
            if (null == updateMessageRetryStatement) {
                updateMessageRetryStatement = context.getConnection()
                        .prepareStatement(getStatements().getUpdateMessageRetryStatement());
                // Only in batch mode is the new statement kept on the context; in direct mode it
                // lives for this call alone.
                if (useBatch) {
                    context.setUpdateMessageRetryStatement(updateMessageRetryStatement);
                }
            }

            updateMessageRetryStatement.setInt(1, retryAttempts);
            updateMessageRetryStatement.setString(2, messageId);

            // In batch mode the update is only queued, so no row count exists yet to check. In
            // direct mode exactly one row must change.
            if (useBatch) {
                updateMessageRetryStatement.addBatch();
            } else {
                int result = updateMessageRetryStatement.executeUpdate();
                if (1 != result) {
                    throw new SQLException("Fail to increase retry attempts: " + retryAttempts + " of " + messageId
                            + ", update result: " + result);
                }
            }
        } finally {
            // Batched statements are left open on the context for later execution; only the
            // per-call statement is closed here.
            if (!useBatch) {
                JdbcResourceManager.close(updateMessageRetryStatement);
            }
        }
    }

    @Override
    public void doSetMessageStatus(ConnectionContext context, String messageId, byte status) throws SQLException {
        // Same caching and batching rules as doSetMessageRetryAttempts, with the status in the
        // first placeholder and the id in the second.
        PreparedStatement updateMessageStatusStatement = context.getUpdateMessageStatusStatement();
        try {
            if (null == updateMessageStatusStatement) {
                updateMessageStatusStatement = context.getConnection()
                        .prepareStatement(getStatements().getUpdateMessageStatement());
                if (useBatch) {
                    context.setUpdateMessageStatusStatement(updateMessageStatusStatement);
                }
            }
            updateMessageStatusStatement.setByte(1, status);
            updateMessageStatusStatement.setString(2, messageId);

            if (useBatch) {
                updateMessageStatusStatement.addBatch();
            } else {

                int result = updateMessageStatusStatement.executeUpdate();
                if (1 != result) {
                    throw new SQLException("Fail to update message[" + messageId + "] status[" + status + "]");
                }
            }
        } finally {
            if (!useBatch) {
                JdbcResourceManager.close(updateMessageStatusStatement);
            }
        }
    }

    @Override
    public void doSetMessageReferenceStatus(ConnectionContext context, String messageId, byte status)
            throws SQLException {
        PreparedStatement pstmt = null;
        try {
            // Always a direct update, never batched, and exactly one row must match.
            pstmt = context.getConnection().prepareStatement(getStatements().getUpdateMessageReferenceStatement());
            pstmt.setByte(1, status);
            pstmt.setString(2, messageId);

            int result = pstmt.executeUpdate();
            if (1 != result) {
                throw new SQLException("Fail to update MessageReference status: " + 2 + ", update result: " + result);
            }
        } finally {
            JdbcResourceManager.close(pstmt);
        }
    }


    @Override
    public boolean doCheckMessageReferenceExist(Connection connection, String messageId) throws SQLException {
        boolean alreadyExist = false;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = connection.prepareStatement(getStatements().getFindMessageReferenceStatment());
            pstmt.setString(1, messageId);
            rs = pstmt.executeQuery();
            // Existence means any matching row; its columns are not read.
            if (rs.next()) {
                alreadyExist = true;
            }
        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }
        return alreadyExist;
    }

    @Override
    public void doGetMessage(ConnectionContext context, String identity, JDBCMessageRecoveryListener recoveryListener)
            throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = context.getConnection().prepareStatement(getStatements().getFindMsgByIdStatement());
            pstmt.setString(1, identity);
            rs = pstmt.executeQuery();
            // If no row matches, the listener is never called and the method returns quietly. The
            // listener receives the requested identity, not an ID column.
            if (rs.next()) {
                recoveryListener.recoverMessage(identity, rs.getString("CONTAINER"), rs.getString("MSGID_PROD"),
                        rs.getLong("MSGID_SEQ"), rs.getString("MSG"), rs.getString("MSG_REMARK"), rs.getInt("MSG_RETRY"),
                        rs.getLong("TM_SMP"));
            }
        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }
    }

    @Override
    public void doRecover(ConnectionContext context, long[] checkPoints, byte status, int attempts, String container,
            JDBCMessageRecoveryListener recoveryListener, int maxReturned) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            long st = System.currentTimeMillis();

            pstmt = context.getConnection().prepareStatement(getStatements().getFindUnconsumedMessagesStatement());
            // Fetches up to twice the wanted count, capped by maxRows. For example, maxReturned
            // 100 with maxRows 10000 lets the driver return at most 200 rows.
            pstmt.setMaxRows(Math.min(maxReturned * 2, getMaxRows()));
            pstmt.setByte(1, status);
            // checkPoints needs at least two values, the lower and upper time bounds, which are
            // also logged as dates.
            pstmt.setLong(2, checkPoints[0]);
            pstmt.setLong(3, checkPoints[1]);
            pstmt.setString(4, container);
            pstmt.setInt(5, attempts);

            rs = pstmt.executeQuery();

            int count = 0;
            // Only rows the listener accepts are counted. The first refusal ends the scan, so
            // count can stay below maxReturned even with rows left.
            while (rs.next() && count < maxReturned) {
                if (recoveryListener.recoverMessage(rs.getString("ID"), rs.getString("CONTAINER"),
                        rs.getString("MSGID_PROD"), rs.getLong("MSGID_SEQ"), rs.getString("MSG"),
                        rs.getString("MSG_REMARK"), rs.getInt("MSG_RETRY"), rs.getLong("TM_SMP"))) {
                    count++;
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Stopped recover next batch compensated messages");
                    }
                    break;
                }
            }
            // Logs how many messages were accepted, the bounds, the container and the elapsed
            // milliseconds measured from before the prepare.
            LOG.info("Compensation: recovery {} unconsumed messages created in [{}, {}] from {} elasped: {}", new Object[] {
                    count, new Date(checkPoints[0]), new Date(checkPoints[1]), container,
                    System.currentTimeMillis() - st });
        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }
    }

    @Override
    public void doRecoverReference(ConnectionContext context, long lastProcessedSequence, String container,
            JDBCMessageRecoveryListener recoveryListener) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = context.getConnection()
                    .prepareStatement(getStatements().getFindUnAckedMessageReferencesStatement());
            pstmt.setLong(1, lastProcessedSequence);
            // Filters on lastProcessedSequence, status 5 and the container, capped only by
            // maxRows. There is no count limit, so the listener alone ends the scan by returning
            // false.
            pstmt.setByte(2, (byte) 5);
            pstmt.setString(3, container);
            pstmt.setMaxRows(getMaxRows());

            rs = pstmt.executeQuery();

            boolean continued;
            while (rs.next()) {
                continued = recoveryListener.recoverMessageReference(rs.getString("ID"), rs.getString("MSGID_PROD"),
                        rs.getLong("MSGID_SEQ"), rs.getString("CONTAINER"));
                if (!continued) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Stop to recovering MessageReferences");
                    }
                    break;
                }
            }
        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }
    }

    @Override
    public void doRecoverNextMessages(ConnectionContext context, int maxReturned, long lastRecoverySequenceId,
            String container, String clientId, JDBCMessageRecoveryListener recoveryListener) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        int count = 0;
        long st = System.currentTimeMillis();
        try {
            pstmt = context.getConnection().prepareStatement(getStatements().getFindMessagesStatement());
            // Filters on the last recovered sequence, status 1, the container and the client.
            pstmt.setLong(1, lastRecoverySequenceId);
            pstmt.setByte(2, (byte) 1);
            pstmt.setString(3, container);
            pstmt.setString(4, clientId);
            // Uses the larger of twice maxReturned and maxRows. With maxReturned 100 and the
            // default cap the limit is 10000; with 6000 it is 12000. The loop still stops after
            // maxReturned accepted rows.
            pstmt.setMaxRows(Math.max(maxReturned * 2, this.maxRows));

            rs = pstmt.executeQuery();
            boolean result;
            while (rs.next() && count < maxReturned) {

                result = recoveryListener.recoverMessage(rs.getString("ID"), rs.getString("CONTAINER"),
                        rs.getString("MSGID_PROD"), rs.getLong("MSGID_SEQ"), rs.getString("MSG"),
                        rs.getString("MSG_REMARK"), rs.getInt("MSG_RETRY"), rs.getLong("TM_SMP"));
                if (result) {
                    count++;
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Stopped recover next messages");
                    }
                    break;
                }
            }

            // A zero count also results when the listener refuses the very first row, so resetSize
            // runs in that case too, not only when nothing matched.
            if (0 == count) {
                LOG.debug("No messages in the db, reset store size");
                recoveryListener.resetSize();
            }

        }

        finally {
            // Logged from finally, so the count reached and the elapsed time are reported even
            // when the query or the listener throws.
            LOG.info("Recovery {} messages from {} to {} elapsed: {}",
                    new Object[] { count, clientId, container, System.currentTimeMillis() - st });
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }
    }

    @Override
    public int doGetMessageCount(ConnectionContext context, String container, String clientId) throws SQLException {
        int count = 0;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = context.getConnection().prepareStatement(getStatements().getFindMessageCountStatement());
            // Counts only status-1 rows for the container and client; the result stays 0 when no
            // row comes back.
            pstmt.setByte(1, (byte) 1);
            pstmt.setString(2, container);
            pstmt.setString(3, clientId);

            rs = pstmt.executeQuery();
            if (rs.next()) {
                // getInt reads the first column, and a SQL NULL there also yields 0.
                count = rs.getInt(1);
            }
        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }

        return count;
    }

    public int doGetMsgCountProducedBySpecifiedClient(ConnectionContext context, String clientId) throws SQLException {
        int count = 0;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = context.getConnection()
                    .prepareStatement(getStatements().getFindMsgCntProducedBySpecifiedClientStatement());
            // Filtered by status 1 and the client only, with no container condition.
            pstmt.setByte(1, (byte) 1);
            pstmt.setString(2, clientId);

            rs = pstmt.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }

        return count;
    }

    @Override
    public long doGetLastMsgProducerSequenceId(ConnectionContext context, String clientId) throws SQLException {

        long sequenceId = 0;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = context.getConnection().prepareStatement(getStatements().getFindLastMsgProdSeqIdStatement());
            pstmt.setString(1, clientId);
            rs = pstmt.executeQuery();
            // An absent row leaves 0, and a SQL NULL read through getLong is also 0. An unknown
            // client therefore looks like one whose sequence is 0.
            if (rs.next()) {
                sequenceId = rs.getLong(1);
            }
        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }
        return sequenceId;
    }

    @Override
    public long doGetLocalStoreSequenceId(ConnectionContext context, String messageId) throws SQLException {
        long sequenceId = 0;

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = context.getConnection().prepareStatement(getStatements().getFindMsgProdIdSeqForMsgIdStatement());
            pstmt.setString(1, messageId);
            rs = pstmt.executeQuery();
            // Same defaults as the lookup above: 0 both when no row matches the message id and
            // when the column is NULL.
            if (rs.next()) {
                sequenceId = rs.getLong(1);
            }
        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }

        return sequenceId;
    }

    @Override
    public byte doGetMessageStatusForMessageId(ConnectionContext context, String identity) throws SQLException {

        // -1 marks that no row matched the id. A SQL NULL status would read as 0 through getByte,
        // not -1.
        byte status = -1;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = context.getConnection().prepareStatement(getStatements().getFindMessageStatusForIdStatement());
            pstmt.setString(1, identity);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                status = rs.getByte(1);
            }
        } finally {
            JdbcResourceManager.close(rs);
            JdbcResourceManager.close(pstmt);
        }

        return status;
    }

    public Statements getStatements() {
        return statements;
    }

    /**
     * Stored as given. OracleJDBCAdapter writes its column types into the object before handing it
     * here.
     */
    public void setStatements(Statements statementsProvider) {
        this.statements = statementsProvider;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public boolean isUseBatch() {
        return useBatch;
    }

    /**
     * Decides both whether update statements are cached on the context and whether they are closed
     * after each call.
     */
    public void setUseBatch(boolean useBatch) {
        this.useBatch = useBatch;
    }

}
