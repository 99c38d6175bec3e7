package org.seldenia.mq.exception;

/**
 * Represents that consuming one message is failure.
 */
public abstract class MessageConsumeException extends Exception {

    private static final long serialVersionUID = -8820375330003291422L;

}
