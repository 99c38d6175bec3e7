/*
 * Wraps a cause in an IOException; the one-argument form copies the cause's message, which may be
 * null.
 */
package org.seldenia.mq.util;

import java.io.IOException;

/**
 * Wraps any cause in an IOException.
 */
public class IOExceptionSupport {

	public static IOException create(String message, Throwable cause) {
		return new IOException(message, cause);
	}

	public static IOException create(Throwable cause) {
		return new IOException(cause.getMessage(), cause);
	}
}
