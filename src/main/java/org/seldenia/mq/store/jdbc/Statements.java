/*
 * Builds every SQL string the JDBC store uses, from fixed table names and column types that can be
 * changed. The schema getters concatenate the current type fields at call time, while the DML and
 * query getters use only names and placeholders. The lock table is built to hold a single row with
 * ID 1, which the lock and lease statements target. Callers bind parameters in the order the
 * placeholders appear.
 */
package org.seldenia.mq.store.jdbc;

/**
 * The SQL of the JDBC adapters and lockers. Three tables: the published messages, the references
 * of consumed messages and a lock table holding one row. Status 1 is stored, 3 processed, 4 a
 * recorded reference. Column types default to portable SQL; adapters change them before asking
 * for the schema.
 */
public class Statements {

    public static final String MESSAGE_TABLE = "CMQ_MSGS";
    public static final String MESSAGE_REFERENCE_TABLE = "CMQ_MSG_REFS";
    public static final String LOCK_TABLE = "CMQ_LOCK";

    /**
     * The column order of every full-message select. Code reading those rows must follow this
     * order. CLIENT_ID and MSG_STATUS are not returned.
     */
    private static final String MESSAGE_COLUMNS = "ID, CONTAINER, MSGID_PROD, MSGID_SEQ, MSG, MSG_REMARK, MSG_RETRY, TM_SMP";

    /**
     * The type fields are read only while building the CREATE statements, so later changes do not
     * alter tables that already exist.
     */
    private String clientIdDataType = "VARCHAR(125)";
    private String containerDataType = "VARCHAR(500)";
    /**
     * Also types the message and reference ID columns and the lock table's SVC_NM.
     */
    private String msgIdProducerDataType = "VARCHAR(255)";
    private String msgRemarkDataType = "VARCHAR(255)";
    private String msgContentDataType = "VARCHAR(4000)";
    private String sequenceDataType = "BIGINT";
    private String longDataType = "BIGINT";
    private String msgStatusDataType = "SMALLINT";

    /**
     * The lock row starts with SVC_NM null and TM_SMP 0, so the first obtain-lease update always
     * matches it through SVC_NM IS NULL.
     */
    public String[] getCreatePublisherSchemaStatements() {
        return new String[] {
                "CREATE TABLE " + MESSAGE_TABLE + " (ID " + msgIdProducerDataType + " NOT NULL, CONTAINER "
                        + containerDataType + ", MSGID_PROD " + msgIdProducerDataType + ", MSGID_SEQ " + sequenceDataType
                        + ", CLIENT_ID " + clientIdDataType + ", MSG " + msgContentDataType + ", MSG_STATUS "
                        + msgStatusDataType + ", MSG_REMARK " + msgRemarkDataType + ", MSG_RETRY INTEGER, TM_SMP "
                        + longDataType + ", PRIMARY KEY (ID))",
                "CREATE TABLE " + LOCK_TABLE + " (ID " + longDataType + " NOT NULL, SVC_NM " + msgIdProducerDataType
                        + ", TM_SMP " + longDataType + ", PRIMARY KEY (ID))",
                "INSERT INTO " + LOCK_TABLE + " (ID, TM_SMP) VALUES (1, 0)" };
    }

    public String[] getCreateConsumerSchemaStatements() {
        return new String[] { "CREATE TABLE " + MESSAGE_REFERENCE_TABLE + " (ID " + msgIdProducerDataType
                + " NOT NULL, CONTAINER " + containerDataType + ", MSGID_PROD " + msgIdProducerDataType + ", MSGID_SEQ "
                + sequenceDataType + ", MSG_STATUS " + msgStatusDataType + ", MSG_REMARK " + msgRemarkDataType
                + ", TM_SMP " + longDataType + ", PRIMARY KEY (ID))" };
    }

    /**
     * Four statements in total: message table, lock table, lock row insert, then reference table.
     */
    public String[] getCreateSchemaStatements() {
        String[] publisher = getCreatePublisherSchemaStatements();
        String[] consumer = getCreateConsumerSchemaStatements();
        String[] all = new String[publisher.length + consumer.length];
        System.arraycopy(publisher, 0, all, 0, publisher.length);
        System.arraycopy(consumer, 0, all, publisher.length, consumer.length);
        return all;
    }

    /**
     * Dropping the lock table removes its row too, so a new create adds it back cleanly.
     */
    public String[] getDropSchemaStatements() {
        return new String[] { "DROP TABLE " + MESSAGE_TABLE, "DROP TABLE " + LOCK_TABLE,
                "DROP TABLE " + MESSAGE_REFERENCE_TABLE };
    }

    /**
     * Ten placeholders, bound in the listed column order, from ID as 1 to TM_SMP as 10.
     */
    public String getAddMessageStatement() {
        return "INSERT INTO " + MESSAGE_TABLE
                + " (ID, CONTAINER, MSGID_PROD, MSGID_SEQ, CLIENT_ID, MSG, MSG_STATUS, MSG_REMARK, MSG_RETRY, TM_SMP)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * Seven placeholders. A reference row has no client id, body or retry count.
     */
    public String getAddMessageReferenceStatement() {
        return "INSERT INTO " + MESSAGE_REFERENCE_TABLE
                + " (ID, CONTAINER, MSGID_PROD, MSGID_SEQ, MSG_STATUS, MSG_REMARK, TM_SMP) VALUES (?, ?, ?, ?, ?, ?, ?)";
    }

    public String getUpdateMessageStatement() {
        return "UPDATE " + MESSAGE_TABLE + " SET MSG_STATUS = ? WHERE ID = ?";
    }

    public String getUpdateMessageRetryStatement() {
        return "UPDATE " + MESSAGE_TABLE + " SET MSG_RETRY = ? WHERE ID = ?";
    }

    public String getUpdateMessageReferenceStatement() {
        return "UPDATE " + MESSAGE_REFERENCE_TABLE + " SET MSG_STATUS = ? WHERE ID = ?";
    }

    /**
     * Selects only ID; any row returned means the reference is already recorded.
     */
    public String getFindMessageReferenceStatment() {
        return "SELECT ID FROM " + MESSAGE_REFERENCE_TABLE + " WHERE ID = ?";
    }

    public String getFindMsgByIdStatement() {
        return "SELECT " + MESSAGE_COLUMNS + " FROM " + MESSAGE_TABLE + " WHERE ID = ?";
    }

    public String getFindMsgProdIdSeqForMsgIdStatement() {
        return "SELECT MSGID_SEQ FROM " + MESSAGE_TABLE + " WHERE ID = ?";
    }

    public String getFindMessageStatusForIdStatement() {
        return "SELECT MSG_STATUS FROM " + MESSAGE_TABLE + " WHERE ID = ?";
    }

    /**
     * Messages of a status and container stored inside a time range that are under the retry limit.
     */
    public String getFindUnconsumedMessagesStatement() {
        // Both time bounds are inclusive, but the retry limit is strict: a limit of 3 returns rows
        // with MSG_RETRY 0, 1 or 2. A row whose MSG_RETRY is NULL never matches, because a NULL
        // comparison is not true.
        return "SELECT " + MESSAGE_COLUMNS + " FROM " + MESSAGE_TABLE
                + " WHERE MSG_STATUS = ? AND TM_SMP >= ? AND TM_SMP <= ? AND CONTAINER = ? AND MSG_RETRY < ?"
                + " ORDER BY MSGID_SEQ";
    }

    /**
     * The sequence test is strict, so passing the last sequence already read resumes just after
     * it.
     */
    public String getFindMessagesStatement() {
        return "SELECT " + MESSAGE_COLUMNS + " FROM " + MESSAGE_TABLE
                + " WHERE MSGID_SEQ > ? AND MSG_STATUS = ? AND CONTAINER = ? AND CLIENT_ID = ? ORDER BY MSGID_SEQ";
    }

    public String getFindUnAckedMessageReferencesStatement() {
        // Like the message query, it resumes strictly after the given sequence, in ascending
        // order.
        return "SELECT ID, MSGID_PROD, MSGID_SEQ, CONTAINER FROM " + MESSAGE_REFERENCE_TABLE
                + " WHERE MSGID_SEQ > ? AND MSG_STATUS = ? AND CONTAINER = ? ORDER BY MSGID_SEQ";
    }

    /**
     * A null container or client id counts every container or client.
     */
    public String getFindMessageCountStatement() {
        // A null parameter makes a column compare with itself, which holds for every non-null
        // value. Rows whose CONTAINER or CLIENT_ID is NULL still never match.
        return "SELECT COUNT(*) FROM " + MESSAGE_TABLE
                + " WHERE MSG_STATUS = ? AND CONTAINER = COALESCE(?, CONTAINER) AND CLIENT_ID = COALESCE(?, CLIENT_ID)";
    }

    public String getFindMsgCntProducedBySpecifiedClientStatement() {
        return "SELECT COUNT(*) FROM " + MESSAGE_TABLE + " WHERE MSG_STATUS = ? AND CLIENT_ID = ?";
    }

    public String getFindLastMsgProdSeqIdStatement() {
        // MAX yields a single NULL when the client has no rows, so the caller must handle a null
        // sequence.
        return "SELECT MAX(MSGID_SEQ) FROM " + MESSAGE_TABLE + " WHERE CLIENT_ID = ?";
    }

    public String getAllDestinationsStatement() {
        return "SELECT DISTINCT CONTAINER FROM " + MESSAGE_TABLE + " WHERE CLIENT_ID = ?";
    }

    public String getMsgProducerSequenceStatement() {
        // Highest sequence first, across all producers and containers of the given status.
        return "SELECT MSGID_PROD, MSGID_SEQ FROM " + MESSAGE_TABLE + " WHERE MSG_STATUS = ? ORDER BY MSGID_SEQ DESC";
    }

    public String getDeleteSubscriptionStatement() {
        // Deletes every row of the status in that container, not a single message.
        return "DELETE FROM " + MESSAGE_TABLE + " WHERE MSG_STATUS = ? AND CONTAINER = ?";
    }

    /**
     * Row-locks the lock row until the transaction ends.
     */
    public String getCreateLockStatement() {
        // With JDBC autocommit on, the transaction ends with the statement and the lock is
        // released at once, so it must run with autocommit off.
        return "SELECT * FROM " + LOCK_TABLE + " WHERE ID = 1 FOR UPDATE";
    }

    public String getUpdateLockStatement() {
        return "UPDATE " + LOCK_TABLE + " SET TM_SMP = ?, SVC_NM = ? WHERE ID = 1";
    }

    /**
     * Takes the lease (service name, expiry) when it is free or expired at the given time.
     */
    public String getObtainLeaseStatement() {
        // Binds name, new expiry and current time. With a row held by another owner until 1000, a
        // current time of 1500 takes the lease, while 900 updates nothing. The update count of 0
        // or 1 tells the caller which happened.
        return "UPDATE " + LOCK_TABLE + " SET SVC_NM = ?, TM_SMP = ? WHERE ID = 1 AND (SVC_NM IS NULL OR TM_SMP < ?)";
    }

    public String getUpdateLeaseStatement() {
        // Renews only while the given name still owns the lease. An update count of 0 means the
        // lease was lost.
        return "UPDATE " + LOCK_TABLE + " SET TM_SMP = ? WHERE ID = 1 AND SVC_NM = ?";
    }

    public String getReleaseLeaseStatement() {
        // Takes effect only when the last parameter names the current owner.
        return "UPDATE " + LOCK_TABLE + " SET SVC_NM = ?, TM_SMP = ? WHERE ID = 1 AND SVC_NM = ?";
    }

    public String getLeaseOwnerStatement() {
        // No WHERE clause is needed because the table holds a single row.
        return "SELECT SVC_NM, TM_SMP FROM " + LOCK_TABLE;
    }

    public String getCurrentTimestampStatement() {
        // Uses the one-row lock table as a source so exactly one database timestamp comes back.
        return "SELECT CURRENT_TIMESTAMP FROM " + LOCK_TABLE;
    }

    public void setClientIdDataType(String clientIdDataType) {
        this.clientIdDataType = clientIdDataType;
    }

    public void setContainerDataType(String containerDataType) {
        this.containerDataType = containerDataType;
    }

    public void setMsgIdProducerDataType(String msgIdProducerDataType) {
        this.msgIdProducerDataType = msgIdProducerDataType;
    }

    public void setMsgRemarkDataType(String msgRemarkDataType) {
        this.msgRemarkDataType = msgRemarkDataType;
    }

    public void setMsgContentDataType(String msgContentDataType) {
        this.msgContentDataType = msgContentDataType;
    }

    public void setSequenceDataType(String sequenceDataType) {
        this.sequenceDataType = sequenceDataType;
    }

    public void setLongDataType(String longDataType) {
        this.longDataType = longDataType;
    }

    public void setMsgStatusDataType(String msgStatusDataType) {
        this.msgStatusDataType = msgStatusDataType;
    }
}
