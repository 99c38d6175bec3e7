/*
 * Unchecked failure type whose two constructors hand a message, and optionally a cause, to
 * RuntimeException, so it can be raised without a throws clause.
 */
package org.seldenia.mq.exception;

/**
 * 系统达到内存溢出极限的异常
 */
public class MemoryReachedLimitException extends RuntimeException {

    private static final long serialVersionUID = 6167169245327267308L;

    public MemoryReachedLimitException(String message, Throwable cause) {
        super(message, cause);
    }

    public MemoryReachedLimitException(String message) {
        super(message);
    }

}
