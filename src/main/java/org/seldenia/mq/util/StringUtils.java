/*
 * String checks and byte decoding: hasLength needs one character and hasText one non-whitespace
 * character, so " " passes hasLength but fails hasText.
 */
package org.seldenia.mq.util;

import java.nio.charset.Charset;

public class StringUtils {

	public static final String DEFAULT_ENCODING = "UTF-8";

	public static boolean hasLength(String text) {
		return null != text && 0 < text.length();
	}

	public static boolean hasText(String text) {
		return hasLength(text) && 0 < text.trim().length();
	}

	/**
	 * Decodes bytes with the given encoding, UTF-8 when it is null.
	 */
	public static String getString(byte[] bytes, String encoding) {
		if (null == bytes) {
			return null;
		}
		// A null encoding falls back to UTF-8; an unknown name makes Charset.forName throw.
		return new String(bytes, Charset.forName(null == encoding ? DEFAULT_ENCODING : encoding));
	}
}
