package org.seldenia.mq.util;

public class TimeUtils {

	/**
	 * Start of the replay window: now minus the extension.
	 */
	public static long getStartTimeOfOneDay(int extensionMillis) {
		return System.currentTimeMillis() - extensionMillis;
	}
}
