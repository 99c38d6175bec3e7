/*
 * Stores and reads back the messages of one destination through a JDBC adapter, turning database
 * rows into Message objects through recovery callbacks. Most methods open a fresh
 * ConnectionContext from the persistence adapter, make one adapter call, wrap failures in an
 * IOException and close the context in finally; addMessage and addMessageReference use a
 * Connection the caller supplies instead. Writes store the destination as one container string
 * built from exchange and routing key, and reads split that string back into the two parts.
 * lastRecoveredMessageIdSequence is the shared cursor for batched recovery: recoverNextMessages
 * reads it and advances it per delivered message, setBatch moves it, and resetBatching returns it
 * to -1.
 */
package org.seldenia.mq.store.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import org.seldenia.mq.CmqService;
import org.seldenia.mq.audit.MessageAuditWithNoSync;
import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.store.AbstractMessageStore;
import org.seldenia.mq.store.MessageRecoveryListener;
import org.seldenia.mq.store.jdbc.adapter.JDBCAdapter;
import org.seldenia.mq.util.IOExceptionSupport;
import org.seldenia.mq.util.StringUtils;
import org.seldenia.mq.util.URL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCMessageStore extends AbstractMessageStore {
	private static final Logger LOG = LoggerFactory.getLogger(JDBCMessageStore.class);
	private JDBCAdapter jdbcAdapter;
	private JDBCPersistenceAdapter persistenceAdapter;
	/**
	 * When present, addMessage consults it first and skips writing any message it reports as
	 * already committed.
	 */
	private MessageAuditWithNoSync audit;
	/**
	 * Starting point passed to the adapter by recoverNextMessages; -1 is both the initial value
	 * and the value resetBatching restores.
	 */
	private AtomicLong lastRecoveredMessageIdSequence = new AtomicLong(-1);
	/**
	 * Tags rows written by addMessage and filters getMessageCount and recoverNextMessages; stays
	 * null when the persistence adapter has no service.
	 */
	private String uniqueClientId;

	public JDBCMessageStore(JDBCPersistenceAdapter persistenceAdapter, JDBCAdapter adapter, String destinationName,
			MessageAuditWithNoSync audit) {
		this.destinationName = destinationName;
		this.persistenceAdapter = persistenceAdapter;
		this.jdbcAdapter = adapter;
		this.audit = audit;
		if (null == this.uniqueClientId) {
			// Copies the client id from the adapter's service, if it has one.
			this.setUniqueClientId(persistenceAdapter);
		}
	}

	public void addMessage(Connection connection, Message message) throws IOException {
		// The duplicate check runs before a sequence is assigned, so a skipped duplicate consumes
		// no local sequence id.
		if (null != this.audit && this.audit.commitIfNecessary(message)) {
			LOG.debug("Ignoring duplicated (add) message, already stored {}", new Object[] { message.getMessageId() });
			return;
		}
		String data = message.getBody();
		// Overwrites whatever producer sequence the message carried with the adapter's next local
		// sequence; setBatch(Message) later reads this same value back.
		message.setProducerSequence(this.persistenceAdapter.getNextLocalSequenceId());
		try {
			this.jdbcAdapter.doAddMessage(connection, message.getMessageId(), buildContainer(message), data,
					message.getProducerId(), message.getProducerSequence(), this.getUniqueClientId(),
					message.getRemark(), message.getTimestamp());
		} catch (SQLException e) {
			LOG.error("JDBC Failure " + e, e);
			throw IOExceptionSupport.create("Fail to db message " + message + " to container "
					+ message.getExchangeName() + ":" + message.getRoutingKey(), e);
		}
	}

	private String buildContainer(Message message) {
		// Port 0 is fixed; the resulting string is the container form that buildMessage parses
		// back apart.
		URL container = new URL(message.getExchangeName(), message.getRoutingKey(), 0);
		return container.toString();
	}

	public void addMessageReference(Connection connection, Message message) throws IOException {
		try {
			// The reference row carries the same container string but no body and no client id.
			this.jdbcAdapter.doAddMessageReference(connection, message.getMessageId(), buildContainer(message),
					message.getProducerId(), message.getProducerSequence(), message.getRemark(), message.getTimestamp());
		} catch (SQLException e) {
			LOG.error("JDBC Failure " + e, e);
			throw IOExceptionSupport.create("Fail to add message reference " + message + " to container "
					+ message.getExchangeName() + ":" + message.getRoutingKey(), e);
		}
	}

	public boolean checkMessageReferenceExist(Connection connection, Message message) throws IOException {
		try {
			// Existence is decided by message id alone, not by container.
			return this.jdbcAdapter.doCheckMessageReferenceExist(connection, message.getMessageId());
		} catch (SQLException e) {
			LOG.error("JDBC Failure " + e, e);
			throw IOExceptionSupport.create("Check message reference exist error " + e, e);
		}
	}

	// The container is stored as "exchange://routingKey".
	private Message buildMessage(String id, String container, String producerId, long sequence, String data,
			String remark, int attempts, long timestamp) {
		Message message = new Message();
		// A null or empty container raises a RuntimeException, not an IOException, so callers see
		// it unwrapped unless they catch Exception.
		if (!StringUtils.hasLength(container)) {
			throw new RuntimeException("we don't know where to dispatch the message: " + id);
		}
		int pos = container.indexOf("://");
		if (pos < 0 || pos >= container.length()) {
			throw new RuntimeException("destination " + container + " of message " + id + " is broken.");
		}
		String exchange = container.substring(0, pos);
		String key = container.substring(pos + "://".length());
		message.setMessageId(id);
		message.setExchangeName(exchange);
		message.setRoutingKey(key);
		message.setProducerId(producerId);
		message.setProducerSequence(sequence);
		message.setBody(data);
		message.setRemark(remark);
		message.setRetryAttempts(attempts);
		message.setTimestamp(timestamp);
		return message;
	}

	public Message getMessage(final String identity) throws IOException {
		ConnectionContext context = this.persistenceAdapter.newConnectionContext();
		try {
			final Message message = new Message();
			// Repeats buildMessage's parsing but writes into the final message created above,
			// since the anonymous class cannot return a new object to this method.
			this.jdbcAdapter.doGetMessage(context, identity, new AbstractJDBCMessageRecoveryListener() {
				@Override
				public boolean recoverMessage(String id, String container, String producerId, long sequence, String data,
						String remark, int attempts, long timestamp) throws Exception {
					if (!StringUtils.hasLength(container)) {
						throw new RuntimeException("we don't know where to dispatch the message: " + id);
					}
					int pos = container.indexOf("://");
					if (pos < 0 || pos >= container.length()) {
						throw new RuntimeException("destination " + container + " of message " + id + " is broken.");
					}
					String exchange = container.substring(0, pos);
					String key = container.substring(pos + "://".length());
					message.setMessageId(id);
					message.setExchangeName(exchange);
					message.setRoutingKey(key);
					message.setProducerId(producerId);
					message.setProducerSequence(sequence);
					message.setBody(data);
					message.setRemark(remark);
					message.setRetryAttempts(attempts);
					message.setTimestamp(timestamp);
					return true;
				}
			});
			// If the adapter never invokes the callback, this returns the blank Message rather
			// than null or an exception.
			return message;
		} catch (Exception e) {
			LOG.error("JDBC failure, due to: " + e, e);
			throw IOExceptionSupport.create("Failed to get Message: " + identity, e);
		} finally {
			context.close();
		}
	}

	public void removeMessage(String identity) throws IOException {
	}

	public void removeAsyncMessage(String identity) throws IOException {
	}

	public void removeAllMessages() throws IOException {
	}

	public int getMessageCount() throws IOException {
		int result = 0;
		ConnectionContext context = this.persistenceAdapter.newConnectionContext();
		try {
			// The count is limited to this destination and this store's client id.
			result = this.jdbcAdapter.doGetMessageCount(context, this.getDestination(), this.uniqueClientId);
		} catch (SQLException e) {
			LOG.error("JDBC failure, due to: " + e, e);
			throw IOExceptionSupport.create("Failed to get Message Count", e);
		} finally {
			context.close();
		}
		return result;
	}

	public void resetBatching() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Rest lastRecoveredMessageIDSequence from {} to {}",
					new Object[] { this.lastRecoveredMessageIdSequence.get(), -1 });
		}
		// The next recoverNextMessages call then passes -1 to the adapter.
		this.lastRecoveredMessageIdSequence.set(-1);
	}

	public void recover(long[] checkTimes, final int maxReturned, byte status, int attempts,
			final MessageRecoveryListener listener) throws IOException {
		ConnectionContext context = this.persistenceAdapter.newConnectionContext();
		try {
			// checkTimes, status and attempts go straight through as query criteria, and
			// maxReturned is handed to the adapter as the limit.
			this.jdbcAdapter.doRecover(context, checkTimes, status, attempts, this.getDestination(),
					new AbstractJDBCMessageRecoveryListener() {
						@Override
						public boolean recoverMessage(String id, String container, String producerId, long localMessageId,
								String data, String remark, int attempts, long timestamp) throws Exception {
							// Builds no message when the listener is full and answers false;
							// otherwise it returns the listener's own answer.
							if (listener.hasSpace()) {
								return listener.recoverMessage(JDBCMessageStore.this.buildMessage(id, container,
										producerId, localMessageId, data, remark, attempts, timestamp));
							}
							return false;
						}
					}, maxReturned);
		} catch (Exception e) {
			LOG.error("JDBC failure, due to: " + e, e);
			throw IOExceptionSupport.create("Failed to recover messages in " + Arrays.toString(checkTimes), e);
		} finally {
			context.close();
		}
	}

	public void recoverReference(long lastAckedSequence, String container, final MessageRecoveryListener listener)
			throws IOException {
		ConnectionContext context = this.persistenceAdapter.newConnectionContext();
		try {
			this.jdbcAdapter.doRecoverReference(context, lastAckedSequence, container,
					new AbstractJDBCMessageRecoveryListener() {
						@Override
						public boolean recoverMessageReference(String messageId, String producerId, long messageSequence,
								String container) throws Exception {
							// Forwards each reference unchanged, without a space check.
							return listener.recoverMessageReference(messageId, producerId, messageSequence, container);
						}
					});
		} catch (Exception e) {
			LOG.error("JDBC failure, due to: " + e, e);
			throw IOExceptionSupport.create("Failed to get recover MessageReference from " + lastAckedSequence, e);
		} finally {
			context.close();
		}
	}

	public void recoverNextMessages(int maxReturned, final MessageRecoveryListener listener) throws Exception {
		ConnectionContext connectionContext = this.persistenceAdapter.newConnectionContext();
		try {
			// Read once before the query; the callbacks below advance the cursor as messages are
			// delivered.
			long nextMessageSequenceId = this.lastRecoveredMessageIdSequence.get();
			this.jdbcAdapter.doRecoverNextMessages(connectionContext, maxReturned, nextMessageSequenceId,
					this.getDestination(), this.getUniqueClientId(), new JDBCMessageRecoveryListener() {
						public boolean recoverMessageReference(String messageId, String producerId, long messageSequence,
								String container) throws Exception {
							if (listener.hasSpace()) {
								// Only the id is forwarded; producer id, sequence and container
								// are replaced by null and 0.
								listener.recoverMessageReference(messageId, null, 0, null);
								return true;
							}
							return false;
						}

						public boolean recoverMessage(String id, String container, String producerId,
								long localMessageId, String data, String remark, int attempts, long timestamp)
								throws Exception {
							if (listener.hasSpace()) {
								listener.recoverMessage(JDBCMessageStore.this.buildMessage(id, container, producerId,
										localMessageId, data, remark, attempts, timestamp));
								// Advancing after each delivered message lets the next call
								// continue after the last one handed out, even if the batch
								// stopped early for lack of space.
								JDBCMessageStore.this.lastRecoveredMessageIdSequence.set(localMessageId);
								return true;
							}
							return false;
						}

						// Lets the adapter make the listener reset its store size.
						public void resetSize() {
							listener.resetStoreSize();
						}
					});
		} catch (SQLException e) {
			LOG.error("JDBC failure, due to: " + e, e);
			throw IOExceptionSupport.create("Failed to recover messages after " + lastRecoveredMessageIdSequence.get(), e);
		} finally {
			connectionContext.close();
		}
	}

	public void setMessageRetryAttempts(Message... messages) throws IOException {
		// A null or empty array returns before any connection is opened.
		if (null == messages || 0 >= messages.length) {
			return;
		}
		ConnectionContext connectionContext = this.persistenceAdapter.newConnectionContext();
		try {
			// Updates are issued one message at a time. On an SQLException the loop stops, updates
			// already issued are not undone here, and the caller gets an IOException.
			for (int i = 0; i < messages.length; ++i) {
				this.jdbcAdapter.doSetMessageRetryAttempts(connectionContext, messages[i].getMessageId(),
						messages[i].getRetryAttempts());
			}
		} catch (SQLException e) {
			LOG.error("JDBC failure, due to: " + e, e);
			throw IOExceptionSupport.create("Failed to update message retry attempts", e);
		} finally {
			connectionContext.close();
		}
	}

	public void dispose() {
	}

	public void setBatch(Message message) {
		// Moves the cursor to the message's producer sequence, which addMessage set from the local
		// sequence counter.
		this.lastRecoveredMessageIdSequence.set(message.getProducerSequence());
	}

	public void setBatch(String messageId) throws IOException {
		ConnectionContext context = this.persistenceAdapter.newConnectionContext();
		try {
			// Looks up the stored local sequence for the id and moves the cursor there; the lookup
			// opens its own connection context.
			long localSequenceId = this.getLocalStoreSequenceIdForMessageId(messageId);
			this.lastRecoveredMessageIdSequence.set(localSequenceId);
		} finally {
			context.close();
		}
	}

	public long getLocalStoreSequenceIdForMessageId(String messageId) throws IOException {
		ConnectionContext context = this.persistenceAdapter.newConnectionContext();
		try {
			// Failures are reported as a set-batch error because setBatch(String) is the caller
			// that reaches this path.
			return this.jdbcAdapter.doGetLocalStoreSequenceId(context, messageId);
		} catch (SQLException e) {
			LOG.error("JDBC Failure: " + e, e);
			throw IOExceptionSupport.create("Fail to set batch for " + messageId, e);
		} finally {
			context.close();
		}
	}

	public byte getMessageStatusForMessageId(String messageId) throws IOException {
		ConnectionContext context = this.persistenceAdapter.newConnectionContext();
		try {
			return this.jdbcAdapter.doGetMessageStatusForMessageId(context, messageId);
		} catch (SQLException e) {
			LOG.error("JDBC failure: " + e, e);
			throw IOExceptionSupport.create("Fail to get status for Message: " + messageId + ", due to: " + e, e);
		} finally {
			context.close();
		}
	}

	public void acknowledgeMessage(TransactionContext c, String messageId, byte status) throws IOException {
		ConnectionContext context = this.persistenceAdapter.newConnectionContext();
		try {
			// Writes the given status to the message row; an unknown id is left to the adapter's
			// handling.
			this.jdbcAdapter.doSetMessageStatus(context, messageId, status);
		} catch (SQLException e) {
			LOG.error("JDBC failure: " + e, e);
			throw IOExceptionSupport.create(
					"Fail to store acknowledgement for Message: " + messageId + ", due to: " + e, e);
		} finally {
			context.close();
		}
	}

	public void batchAcknowledgeMessage(TransactionContext c, Collection<String> col) throws IOException {
		ConnectionContext context = this.persistenceAdapter.newConnectionContext();
		try {
			// Every id gets the same fixed status value 3, one update per id; the first
			// SQLException ends the loop with earlier updates left in place, an empty collection
			// issues no updates, and a null collection throws NullPointerException.
			for (String id : col) {
				this.jdbcAdapter.doSetMessageStatus(context, id, (byte) 3);
			}
		} catch (SQLException e) {
			LOG.error("JDBC failure: " + e, e);
			throw IOExceptionSupport.create(
					"Fail to store acknowledgement for Message[ " + col + "], due to: " + e, e);
		} finally {
			context.close();
		}
	}

	public void acknowledgeMessageReference(String messageId, byte status) throws IOException {
		ConnectionContext context = this.persistenceAdapter.newConnectionContext();
		try {
			// Updates the status of the reference row, not of the message row that
			// acknowledgeMessage changes.
			this.jdbcAdapter.doSetMessageReferenceStatus(context, messageId, status);
		} catch (SQLException e) {
			LOG.error("JDBC failure: " + e, e);
			throw IOExceptionSupport.create(
					"Fail to store acknowledgement for MessageReference: " + messageId + ", due to: " + e, e);
		} finally {
			context.close();
		}
	}

	private void setUniqueClientId(JDBCPersistenceAdapter adapter) {
		// With no service the client id is left unchanged.
		CmqService s = adapter.getService();
		if (null != s) {
			this.setUniqueClientId(s.getClientId());
		}
	}

	/**
	 * Changing the id after construction affects later adds, counts and batched recoveries, not
	 * rows already written.
	 */
	public void setUniqueClientId(String clientId) {
		this.uniqueClientId = clientId;
	}

	public String getUniqueClientId() {
		return this.uniqueClientId;
	}
}
