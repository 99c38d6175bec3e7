/*
 * Checked I/O failure type whose two constructors pass a message, and optionally a cause, straight
 * to IOException, so callers can catch or declare it as any IOException.
 */
package org.seldenia.mq.exception;

import java.io.IOException;

public class BrokerNotAvailableException extends IOException {

    private static final long serialVersionUID = 642556811843721304L;

    public BrokerNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public BrokerNotAvailableException(String message) {
        super(message);
    }

}
