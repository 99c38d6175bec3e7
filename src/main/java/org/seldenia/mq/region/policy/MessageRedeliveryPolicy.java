/*
 * Mutable bean of timing and retry settings for replaying unprocessed messages. Its defaults come
 * from RabbitDestination constants, and none of the setters check their values.
 */
package org.seldenia.mq.region.policy;

import org.seldenia.mq.region.RabbitDestination;

public class MessageRedeliveryPolicy {

	/**
	 * The replay period, the replay delay and the scan delay all start at DEFAULT_MSG_SCAN_DELAY,
	 * so they stay equal until one is set.
	 */
	private long replayUnProcessedMsgsPeriod = RabbitDestination.DEFAULT_MSG_SCAN_DELAY;
	private long replayUnProcessedMsgsDelay = RabbitDestination.DEFAULT_MSG_SCAN_DELAY;

	/**
	 * Unlike the delay fields, which are long, this one and messageRetryAttempts are int.
	 */
	private int timeForwardExtension = RabbitDestination.DEFAULT_TM_FOR_EXT;
	private long unprocessedMessageScanDelay = RabbitDestination.DEFAULT_MSG_SCAN_DELAY;
	/**
	 * Starts at MAX_RETRY_ATTEMPTS; zero or negative counts are stored unchecked.
	 */
	private int messageRetryAttempts = RabbitDestination.MAX_RETRY_ATTEMPTS;

	
	public long getReplayUnProcessedMsgsPeriod() {
		return replayUnProcessedMsgsPeriod;
	}

	public void setReplayUnProcessedMsgsPeriod(long replayUnProcessedMsgsPeriod) {
		this.replayUnProcessedMsgsPeriod = replayUnProcessedMsgsPeriod;
	}

	public long getReplayUnProcessedMsgsDelay() {
		return replayUnProcessedMsgsDelay;
	}

	public void setReplayUnProcessedMsgsDelay(long replayUnProcessedMsgsDelay) {
		this.replayUnProcessedMsgsDelay = replayUnProcessedMsgsDelay;
	}

	public long getUnprocessedMessageScanDelay() {
		return unprocessedMessageScanDelay;
	}

	public void setUnprocessedMessageScanDelay(long unprocessedMessageScanDelay) {
		this.unprocessedMessageScanDelay = unprocessedMessageScanDelay;
	}

	public int getTimeForwardExtension() {
		return timeForwardExtension;
	}

	public void setTimeForwardExtension(int timeForwardExtension) {
		this.timeForwardExtension = timeForwardExtension;
	}

	public int getMessageRetryAttempts() {
		return messageRetryAttempts;
	}

	public void setMessageRetryAttempts(int messageRetryAttempts) {
		this.messageRetryAttempts = messageRetryAttempts;
	}

}
