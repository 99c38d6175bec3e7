package org.seldenia.mq.store.jdbc.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import org.seldenia.mq.store.jdbc.ConnectionContext;
import org.seldenia.mq.store.jdbc.JDBCMessageRecoveryListener;
import org.seldenia.mq.store.jdbc.JDBCMessageScanListener;
import org.seldenia.mq.store.jdbc.Statements;

/**
 * JDBC适配器
 */
public interface JDBCAdapter {

    /**
     * 设置用哪脚本
     * @param statements
     */
    void setStatements(Statements statements);

    /**
     * 最大数量
     * @param maxRows
     */
    void setMaxRows(int maxRows);

    /**
     * 最大数量
     * @return
     */
    int getMaxRows();

    /**
     * 创建所有的表
     * @param context
     * @throws SQLException
     */
    void doCreateSchema(ConnectionContext context) throws SQLException;

    /**
     * 创建生产者的表
     * @param context
     * @throws SQLException
     */
    void doCreatePublisherSchema(ConnectionContext context) throws SQLException;

    /**
     * 创建消费者的表
     * @param context
     * @throws SQLException
     */
    void doCreateConsumerSchema(ConnectionContext context) throws SQLException;

    /**
     * 删除所有的表
     * @param context
     * @throws SQLException
     */
    void doDropSchema(ConnectionContext context) throws SQLException;

    /**
     * 需要补偿的消息
     * @param context
     * @param limit
     * @param prodSeqListener
     * @throws SQLException
     */
    void doMessageProducerSequenceIdScan(ConnectionContext context, int limit,
            JDBCMessageScanListener prodSeqListener) throws SQLException;

    /**
     * 增加一个消息
     * @param connection
     * @param messageId
     * @param container
     * @param data
     * @param msgProducerId
     * @param msgSequence
     * @param clientId
     * @param remark
     * @param timestamp
     * @throws SQLException
     */
    void doAddMessage(final Connection connection, final String messageId, final String container,
            final String data, final String msgProducerId, final long msgSequence, final String clientId,
            final String remark, final long timestamp) throws SQLException;

    /**
     * 增加引用
     * @param connection
     * @param messageId
     * @param container
     * @param producerId
     * @param messageSequence
     * @param remark
     * @param timestamp
     * @throws SQLException
     */
    void doAddMessageReference(final Connection connection, final String messageId, final String container,
            final String producerId, final long messageSequence, final String remark, final long timestamp)
            throws SQLException;

    /**
     * 更新消息状态
     * @param context
     * @param messageId
     * @param status
     * @throws SQLException
     */
    void doSetMessageStatus(final ConnectionContext context, final String messageId, final byte status)
            throws SQLException;

    /**
     * 更新引用状态
     * @param context
     * @param messageId
     * @param status
     * @throws SQLException
     */
    void doSetMessageReferenceStatus(final ConnectionContext context, final String messageId, final byte status)
            throws SQLException;

    /**
     * 检查引用是否存在
     * @param connection
     * @param messageId
     * @return
     * @throws SQLException
     */
    boolean doCheckMessageReferenceExist(final Connection connection, final String messageId) throws SQLException;

    /**
     * 恢复消息
     * @param context
     * @param identity
     * @param recoveryListener
     * @throws Exception
     */
    void doGetMessage(final ConnectionContext context, final String identity,
            final JDBCMessageRecoveryListener recoveryListener) throws Exception;

    /**
     * 恢复消息
     * @param context
     * @param checkPoints
     * @param status
     * @param attempts
     * @param container
     * @param recoveryListener
     * @param maxReturned
     * @throws Exception
     */
    void doRecover(final ConnectionContext context, final long[] checkPoints, final byte status, final int attempts,
            final String container, final JDBCMessageRecoveryListener recoveryListener, final int maxReturned)
            throws Exception;

    /**
     * 恢复引用
     * @param context
     * @param lastProcessedSequence
     * @param container
     * @param recoveryListener
     * @throws Exception
     */
    void doRecoverReference(final ConnectionContext context, final long lastProcessedSequence, final String container,
            final JDBCMessageRecoveryListener recoveryListener) throws Exception;
    /**
     * 恢复消息
     * @param context
     * @param maxReturned
     * @param lastRecoverySequenceId
     * @param container
     * @param clientId
     * @param recoveryListener
     * @throws Exception
     */
    void doRecoverNextMessages(final ConnectionContext context, final int maxReturned,
            final long lastRecoverySequenceId, final String container, final String clientId,
            final JDBCMessageRecoveryListener recoveryListener) throws Exception;

    /**
     * 查询消息个数
     * @param context
     * @param container
     * @param clientId
     * @return
     * @throws SQLException
     */
    int doGetMessageCount(final ConnectionContext context, String container, String clientId) throws SQLException;

    /**
     * 最大的序列
     * @param context
     * @param clientId
     * @return
     * @throws SQLException
     */
    long doGetLastMsgProducerSequenceId(final ConnectionContext context, String clientId) throws SQLException;

    /**
     * 本地的序列
     * @param context
     * @param messageId
     * @return
     * @throws SQLException
     */
    long doGetLocalStoreSequenceId(final ConnectionContext context, final String messageId) throws SQLException;

    /**
     * 通过ID查找消息状态
     * @param context
     * @param identity
     * @return
     * @throws SQLException
     */
    byte doGetMessageStatusForMessageId(final ConnectionContext context, final String identity) throws SQLException;

    /**
     * 设置重试次数
     * @param context
     * @param messageId
     * @param retryAttempts
     * @throws SQLException
     */
    void doSetMessageRetryAttempts(final ConnectionContext context, final String messageId, final int retryAttempts)
            throws SQLException;

    /**
     * 查询客户端的所有目的地
     * @param context
     * @param uniqueClientId
     * @return
     * @throws SQLException
     */
    Set<String> doGetDestinations(final ConnectionContext context, final String uniqueClientId) throws SQLException;

    /**
     * 删除订阅信息
     * @param context
     * @param destinationName
     * @throws SQLException
     */
    void doDeleteSubscription(final ConnectionContext context, final String destinationName) throws SQLException;
}
