package org.seldenia.mq.audit;

import org.seldenia.mq.protocol.Message;
import org.seldenia.mq.util.Assertion;
import org.seldenia.mq.util.IdGenerator;

/**
 * A message auditor that checks for duplicate messages by tracking the
 * producer sequences of each producer.
 */
public class MessageAuditWithNoSync {

	public static final int DEFAULT_WINDOW_SIZE = 64;
	public static final int MAXIMUM_PRODUCER_COUNT = 64;
	
	private int auditDepth;
	private int maxProducersToTrack;
	/**
	 * No locking: the map keeps access order, so even get reorders it and concurrent callers need
	 * outside synchronization.
	 */
	private LRUCache<String, BitArrayBin> map;

	/**
	 * Default Constructor with default audit depth of
	 * DEFAULT_WINDOW_SIZE.
	 */
	public MessageAuditWithNoSync() {
		this(DEFAULT_WINDOW_SIZE, MAXIMUM_PRODUCER_COUNT);
	}
	
	/**
	 * Creates a MessageAudit with a specified audit depth.
	 * 
	 */
	public MessageAuditWithNoSync(final int auditDepth) {
		this(auditDepth, MAXIMUM_PRODUCER_COUNT);
	}
	
	/**
	 * Constructor for MessageAudit
	 * 
	 * @param maxAuditDepth	The max tracking BitArray window size
	 * @param maxProducersToTrack The max size for LRUCache
	 */
	public MessageAuditWithNoSync(int maxAuditDepth, int maxProducersToTrack) {
		this.auditDepth = maxAuditDepth;
		this.maxProducersToTrack = maxProducersToTrack;
		// Once more than maxProducersToTrack producers are seen, the least recently used one is
		// evicted with its history, and its old sequences stop counting as duplicates.
		this.map = new LRUCache<String, BitArrayBin>(maxProducersToTrack);
	}
	
	/**
	 * Sets the correct message flags if it is not duplicate.
	 * 
	 * @param message	The IN message
	 * @return true if the message was accepted, false if it was rejected.
	 */
	public boolean commitIfNecessary(final Message message) {
		// Records the sequence without checking isDuplicate first.
		return commit(message.getProducerId(), message.getProducerSequence());
	}

	/**
	 * Rollback the message flag.
	 * 
	 * @param message	The IN message
	 */
	public void rollback(final Message message) {
		rollback(message.getProducerId(), message.getProducerSequence());
	}

	/**
	 * Checks the IN message for duplication.
	 * 
	 * @param message	The IN message
	 * @return true if the message is a duplicate
	 */
	public boolean isDuplicate(final Message message) {
		final String producerId = message.getProducerId();
		final long messageSequence = message.getProducerSequence();	
		return isDuplicate(producerId, messageSequence);
	}
	
	/**
	 * Rollback the message flag.
	 * 
	 * @param producerId and messageSequence, used as key and index.
	 */
	public void rollback(final String producerId, final long messageSequence) {
		Assertion.notEmpty(producerId, "One Producer should have one Identifier.");
		// Keys are the seed from IdGenerator.getSeedFromString, not the raw id; every lookup must
		// apply the same mapping.
		BitArrayBin bitArrayBin = map.get(IdGenerator.getSeedFromString(producerId));
		if(null != bitArrayBin && 0 <= messageSequence) {
			bitArrayBin.set(messageSequence, false);
		}
	}
	
	/**
	 * Sets the correct message flags.
	 * 
	 * @param producerId and messageSequence, used as key and index.
	 * @return true if the message was accepted, false if it was rejected.
	 */
	public boolean commit(final String producerId, final long messageSequence) {
		Assertion.notEmpty(producerId, "One Producer should have a Identifier.");
		// commit creates a bin for an unknown producer; isDuplicate and rollback never do.
		final BitArrayBin bitArrayBin = createBitArrayBinIfNull(IdGenerator.getSeedFromString(producerId));
		// Negative sequences are never stored: commit returns false, isDuplicate returns false,
		// rollback does nothing.
		if(0 <= messageSequence) {
			return bitArrayBin.set(messageSequence, true);
		}
		return false;
	}
	
	/**
	 * Checks the specified message for duplication.
	 * 
	 * @param producerId and messageSequence, used as key and index.
	 * @return true if the message is a duplicate
	 */
	public boolean isDuplicate(final String producerId, final long messageSequence) {
		Assertion.notEmpty(producerId, "One Producer should have a Identifier.");
		final BitArrayBin bitArrayBin = map.get(IdGenerator.getSeedFromString(producerId));
		if(null == bitArrayBin) {
			return false;
		}
		if(0 <= messageSequence) {
			return bitArrayBin.get(messageSequence);
		}
		return false;
	}
	
	private BitArrayBin createBitArrayBinIfNull(final String producerId) {
		BitArrayBin bitArrayBin = map.get(producerId);
		if(null == bitArrayBin) {
			// auditDepth is the number of 64-bit bins, so the default 64 covers 64 * 64 = 4096
			// sequences per producer before older ones slide out.
			bitArrayBin = new BitArrayBin(this.auditDepth);
			map.put(producerId, bitArrayBin);
		}
		return bitArrayBin;
	}
	
	public int getMaxProducersToTrack() {
		return maxProducersToTrack;
	}

	public int getAuditDepth() {
		return auditDepth;
	}
	
}
