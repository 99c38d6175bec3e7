/*
 * Adapts the default JDBC adapter to Oracle by writing Oracle column types (VARCHAR2 and NUMBER
 * sizes) into the Statements object before the superclass stores it. Any types already set on that
 * object are overwritten.
 */
package org.seldenia.mq.store.jdbc.adapter;

import org.seldenia.mq.store.jdbc.Statements;

/**
 * Oracle数据库的适配器
 */
public class OracleJDBCAdapter extends DefaultJDBCAdapter {

    @Override
    public void setStatements(Statements statements) {

        statements.setClientIdDataType("VARCHAR2(125)");
        statements.setContainerDataType("VARCHAR2(500)");
        statements.setMsgIdProducerDataType("VARCHAR2(255)");
        statements.setMsgRemarkDataType("VARCHAR2(255)");
        statements.setMsgContentDataType("VARCHAR2(4000)");
        statements.setSequenceDataType("NUMBER");
        statements.setLongDataType("NUMBER");
        statements.setMsgStatusDataType("NUMBER(1)");

        super.setStatements(statements);
    }
}
