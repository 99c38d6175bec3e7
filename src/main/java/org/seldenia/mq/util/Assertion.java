/*
 * Static argument checks that throw IllegalArgumentException. notEmpty fails on null or a
 * zero-length string, but a string of spaces passes.
 */
package org.seldenia.mq.util;

/**
 * Argument checks; each failure is an IllegalArgumentException.
 */
public class Assertion {

	public static void notNull(Object object) {
		notNull(object, "The argument must not be null.");
	}

	public static void notNull(Object object, String message) {
		if (null == object) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void notEmpty(String text, String message) {
		if (!StringUtils.hasLength(text)) {
			throw new IllegalArgumentException(message);
		}
	}
}
