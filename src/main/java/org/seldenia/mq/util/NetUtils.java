package org.seldenia.mq.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {

	public static String getLocalHostName() throws UnknownHostException {
		return InetAddress.getLocalHost().getHostName();
	}

	/**
	 * The address of the local host, or the loopback address when it cannot be resolved.
	 */
	public static String getLocalIpAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
