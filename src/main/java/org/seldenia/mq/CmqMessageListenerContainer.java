/*
 * Consumes broker messages and uses a JDBC message store to skip duplicates. doConsume builds a
 * Message from the AMQP properties and body, opens a connection with auto-commit off, and asks the
 * store whether the message was seen before. For a new message it records a reference, passes the
 * message to the CmqMessageListener on that same connection, and commits; any failure rolls back.
 * initialize must run before consuming, because it starts the persistence adapter and the store,
 * and destory stops them. When acks are enabled, onConsume hands a reply carrying the message id
 * to a thread pool, which sends it through a separate AmqpTemplate to the exchange and routing key
 * named in the reply headers.
 */
package org.seldenia.mq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.sql.DataSource;

import org.seldenia.mq.protocol.InboundMessage;
import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.rabbit.AmqpTemplate;
import org.seldenia.mq.store.MessageStore;
import org.seldenia.mq.store.PersistenceAdapater;
import org.seldenia.mq.store.jdbc.ConsumerJDBCPersistenceAdapter;
import org.seldenia.mq.store.jdbc.JDBCPersistenceAdapter;
import org.seldenia.mq.util.JdbcResourceManager;
import org.seldenia.mq.util.StringUtils;
import org.seldenia.mq.util.ThreadPoolUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmqMessageListenerContainer extends SimpleMessageListenerContainer {
	private static final Logger LOG = LoggerFactory.getLogger(CmqMessageListenerContainer.class);
	
	public static final int DEFALT_MESSAGES_TO_AUDIT = 1024;//default
	/**
	 * The period of checking whether the message has been processed in jdbc. Unit:ms, default 30s
	 */
	public static final long CHECK_MESSAGE_PROCESSED_PERIOD = 30*1000;
	
	// jdbc field
	private DataSource dataSource;
	private PersistenceAdapater persistenceAdapter;
	private boolean createSchemaOnStartup;
	private MessageStore store;
	private int maxMessagesToAudit = 100;
	
	//produce ack mesage back
	private boolean sendMessageAckToPublisher;
	/**
	 * Upper size of the ack pool, passed to newLinkedQExecutor in initialize; on a 4-processor
	 * host this is 8.
	 */
	private int sendMessageAckThreads = Runtime.getRuntime().availableProcessors()*2;
	private ThreadPoolExecutor processResponseExecutor;
	private AmqpTemplate amqpTemplate;
	/**
	 * Virtual host used only by the ack template, not by the consuming connection.
	 */
	private String respVHost = "/";

	@Override
	public void afterPropertiesSet() {
		super.afterPropertiesSet();
	}
	
	@Override
	public void initialize() throws Exception {
		super.initialize();
		
		//jdbc initialize
		persistenceAdapter = getPersistenceAdapter();
		persistenceAdapter.start();
		
		String physicalDestName = exchangeName+"://"+consumerBindingKey;
		store = persistenceAdapter.createMessageStore(physicalDestName);
		store.start();
		
		if(isSendMessageAckToPublisher()){
			// The pool and template exist only when acks are enabled, and onConsume and doResponse
			// use them, so the flag must be set before initialize.
			processResponseExecutor = newLinkedQExecutor("SendAckToPublisher Thread Pool", 1, sendMessageAckThreads);
			amqpTemplate = new AmqpTemplate();
			amqpTemplate.setHost(host);
			amqpTemplate.setPort(port);
			amqpTemplate.setUsername(username);
			amqpTemplate.setPassword(password);
			amqpTemplate.setVirtualHost(respVHost);
			
			amqpTemplate.start();
		}
		
	}
	
	@Override
	public void destory() throws Exception {
		try {
			// A parent failure is only logged, so the store and adapter below are still stopped.
			super.destory();
		} catch (Exception e) {
			LOG.error("Err raised whiling closing SimpleMessageListenerConatiner", e);
		}
		
		// Each resource goes through the same stopper, and throwFirstException is called only
		// after all of them have been tried.
		ServiceStopper stopper = new ServiceStopper();
		if(sendMessageAckToPublisher){
			ThreadPoolUtils.shutdownNow(processResponseExecutor);
			processResponseExecutor = null;
			stopper.stop(amqpTemplate);
		}
		if(null!=store){
			stopper.stop(store);
			store = null;
		}
		if(null!=persistenceAdapter){
			stopper.stop(persistenceAdapter);
			persistenceAdapter = null;
		}
		stopper.throwFirstException();
	}

	/**
	 * Returns true only when there is a connection and the store already holds this message. With
	 * a null connection, meaning no DataSource, no check is made and the message is processed.
	 */
	protected boolean messageExistCheck(Connection conn, Message message) throws IOException {
		if(null!=conn){
			try {
				if(!store.checkMessageReferenceExist(conn, message)){
					return false;
				}
				LOG.warn("Got duplicated Message: [id: {}-{}] from {}.", message.getMessageId(),
						(message.getProducerId()+"-"+message.getProducerSequence()),
						(message.getExchangeName()+"://"+message.getRoutingKey()));
				return true;
			} catch (IOException e) {
				throw e;
			}
		} 
			
		LOG.info("JDBC Connection is null, so do not do duplicated checking in db.");
		return false;
	}

	/**
	 * The reference is written inside the uncommitted transaction, so a rollback removes it and a
	 * redelivered copy is processed again.
	 */
	private void beforeConsumed(Connection conn, Message message) throws IOException {
		if(null!=conn){
			// record the message in the same transaction as the listener's work
			store.addMessageReference(conn, message);
		}
	}

	/**
	 * One commit covers both the stored reference and whatever the listener wrote on the
	 * connection.
	 */
	private void afterConsumed(Connection conn, Message message) throws SQLException {
			if(JdbcResourceManager.canCommitOrRollback(conn)){
				conn.commit();
			}
	}

	/**
	 * conn may be null here if there is no DataSource or newConnection failed; the
	 * canCommitOrRollback guard decides whether to roll back.
	 */
	protected void onException(Connection conn, Message message, Exception e) throws SQLException {
		if(JdbcResourceManager.canCommitOrRollback(conn)){
			conn.rollback();
		}
	}
	
	/**
	 * Returns null when no DataSource is set. Auto-commit is turned off so the reference insert
	 * and the listener's work commit or roll back together.
	 */
	private Connection newConnection() throws SQLException {
		Connection conn = null;
		if(null!=getDataSource()){
			 conn = getDataSource().getConnection();
			if(conn.getAutoCommit()){
				conn.setAutoCommit(false);
			}
			conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		} 
		return conn;
	}

		
	/**
	 * Builds a Message from the packet and its properties.
	 * @param props -- with headers
	 * 		-- exchangeName
	 * 		-- routingKey
	 * 		-- producerId
	 * 		-- producerSequence
	 * 		-- remark
	 * @param packet
	 */
	private Message setupMessage(AMQP.BasicProperties props, byte[] packet) {
		
		// Assumes the timestamp and headers are present and that producerSequence parses as a
		// long; otherwise this throws. A missing text header becomes the string "null" through
		// String.valueOf.
		String messageId = props.getMessageId();
		String encoding = props.getContentEncoding();
		
		Date timestamp = props.getTimestamp();
		Map<String, Object> headers = props.getHeaders();
		
		Message message = new Message();
		message.setMessageId(messageId);
		message.setTimestamp(timestamp.getTime());
		message.setExchangeName(String.valueOf(headers.get("exchangeName")));
		message.setRoutingKey(String.valueOf(headers.get("routingKey")));
		message.setProducerId(String.valueOf(headers.get("producerId")));
		// A header value of 42 becomes "42" and then 42L.
		message.setProducerSequence(Long.valueOf(String.valueOf(headers.get("producerSequence"))));
		message.setRemark(String.valueOf(headers.get("remark"))); 
		message.setBody(StringUtils.getString(packet, encoding));
		
		// Reply fields are filled only when acks are enabled, and an absent reply header becomes
		// an empty string.
		if(sendMessageAckToPublisher){
			Object replyEx = headers.get("replyDispatcher");
			message.setReplyExchange(null == replyEx?"":String.valueOf(replyEx));
			Object replyQ = headers.get("replyRouter");
			message.setReplyQueue(null == replyQ?"":String.valueOf(replyQ));
		}
		
		return message;
	}
	
	@Override
	protected void doConsume(final byte[] packet, final AMQP.BasicProperties props) throws Exception{
		// Built outside the try, so a malformed message fails before any connection is opened and
		// without calling onException.
		final Message message = setupMessage(props, packet);
		Connection conn = null;
		try {
			conn = newConnection();
			
			// A duplicate skips the listener and the commit, and its connection is still closed in
			// finally.
			if(!messageExistCheck(conn, message)){
				beforeConsumed(conn, message);
				
				// setListener rejects any other listener type, so this cast holds.
				CmqMessageListener inboundListener = (CmqMessageListener)getListener();
				InboundMessage inboundMessage = new InboundMessage(props.getMessageId(), message.getBody());
				inboundMessage.setContainer(getExchangeName()+"://"+getConsumerBindingKey());
				inboundListener.onMessage(conn, inboundMessage);
				
				afterConsumed(conn, message);
			}
		} catch (Exception e) {
			LOG.error("Error in consuming " + props.getMessageId()+", due to " + e, e);
			// Rolls back and then rethrows, so the caller sees the original failure.
			onException(conn, message, e);
			throw e;
		}finally{
			if(JdbcResourceManager.canClose(conn)){
				conn.close();
			}
		}
	}
	
	/**
	 * Sends the message id back to the publisher, using the headers:
	 *         -- producerId
	 *         -- producerSequence
	 *         -- replyDispatcher
	 *         -- replyRouter
	 * @param packet
	 * @param props
	 */
	@Override
	protected void onConsume(byte[] packet, AMQP.BasicProperties props) {
		// Reads the reply headers again, separately from setupMessage, with the same rule that an
		// absent header becomes an empty string.
		if(sendMessageAckToPublisher){
			Map<String,Object> headers = props.getHeaders();
			final String producerId = String.valueOf(headers.get("producerId"));
			final long sequence =  Long.valueOf(String.valueOf(headers.get("producerSequence")));
			Object replyEx = headers.get("replyDispatcher");
			final String ret_dispatcher = null == replyEx?"":String.valueOf(replyEx);
			Object replyQ = headers.get("replyRouter");
			final String ret_router = null == replyQ?"":String.valueOf(replyQ);
			
			final String messageId = props.getMessageId();
			
			// Both reply targets must be non-empty; otherwise no ack is sent and only a warning is
			// logged.
			if(StringUtils.hasLength(ret_dispatcher) && StringUtils.hasLength(ret_router)){
				processResponseExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// Runs on the ack pool, so a send failure is logged there and never
							// reaches the consumer.
							doResponse(ret_dispatcher, ret_router, messageId, producerId, sequence);
						} catch (IOException e) {
							LOG.error("Fail to send MessageAck-"+messageId +" to publisher, due to: "+e, e);
						}
					}
				});
			} else{ 
				LOG.warn("Do you make sure the replyed container is: [exchange:{}, routingKey: {}]", ret_dispatcher, ret_router);
			}
		}
	}

	private void doResponse(String ret_dispatcher, String ret_router, String messageId, String producerId, long sequence) throws IOException {
		if(LOG.isDebugEnabled()){
			LOG.debug("Notifying publisher {} message:{} has been processed successfully", ret_dispatcher+"://"+ret_router, 
					messageId+">>>"+sequence);
		}
		
		// The ack body is only the message id, encoded with the platform default charset.
		amqpTemplate.send(ret_dispatcher, ret_router, messageId.getBytes(), MessageProperties.BASIC);
		// The responded counter rises only after send returns without an exception.
		if(isUseJmx()){
			getConsumerStats().getRespondedMessages().increment();
		}
	}

	/*--------------------- setter/getter ------------------------ */
	public void setCreateSchemaOnStartup(boolean createSchemaOnStartup) {
		this.createSchemaOnStartup = createSchemaOnStartup;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public int getMaxMessagesToAudit() {
		return maxMessagesToAudit;
	}

	public void setMaxMessagesToAudit(int maxMessagesToAudit) {
		this.maxMessagesToAudit = maxMessagesToAudit;
	}

	public boolean isSendMessageAckToPublisher() {
		return sendMessageAckToPublisher;
	}

	public void setSendMessageAckToPublisher(boolean sendMessageAckToPublisher) {
		this.sendMessageAckToPublisher = sendMessageAckToPublisher;
	}
	
	@Override
	public void setListener(MessageListener listener) {
		// null also fails the instanceof test, so a missing listener is rejected here.
		if(!(listener instanceof CmqMessageListener)){
			throw new IllegalArgumentException("InboudMessage Listener should be type of CmqMessageListeners");
		}
		super.setListener(listener);
	}
	
	public void setPersistenceAdapter(PersistenceAdapater persistenceAdapter) {
		this.persistenceAdapter = persistenceAdapter;
	}

	public PersistenceAdapater getPersistenceAdapter() {
		// Builds the default adapter lazily, so setDataSource and setCreateSchemaOnStartup only
		// take effect if called before the first call here. Without a DataSource it uses the
		// no-argument constructor.
		if(null==persistenceAdapter){
			JDBCPersistenceAdapter jpa = null;
			if(null==dataSource){
				jpa = new ConsumerJDBCPersistenceAdapter();
			} else{
				jpa = new ConsumerJDBCPersistenceAdapter(dataSource);
			}
			jpa.setCreateSchemaOnStartup(createSchemaOnStartup);
			persistenceAdapter = jpa;
		}
		return persistenceAdapter;
	}

	public ThreadPoolExecutor getProcessResponseExecutor() {
		return processResponseExecutor;
	}

	public String getRespVHost() {
		return respVHost;
	}

	public void setRespVHost(String respVHost) {
		this.respVHost = respVHost;
	}

}
