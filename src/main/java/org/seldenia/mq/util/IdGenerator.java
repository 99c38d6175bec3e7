/*
 * Produces string IDs made of a seed plus a sequence number, where the seed joins a prefix, a
 * process-wide stub from the static initialiser and a per-instance counter. Each instance has its
 * own AtomicLong sequence, so concurrent generateId calls on one instance never repeat a number.
 * The static parse methods split an ID at its last '-' into seed and sequence.
 */
package org.seldenia.mq.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdGenerator {
	
	private static final Logger LOG = LoggerFactory.getLogger(IdGenerator.class);

	private static final String UNIQUE_STUB;
	private static AtomicInteger instanceCount = new AtomicInteger();
	
	private static String hostname;
	private static int length;
	private String seed;
	/**
	 * The ID sequence, shared safely by all threads using this generator.
	 */
	private AtomicLong sequence = new AtomicLong();
	
	static {
		// The stub holds a free local port found by binding port 0, plus the current millis; if
		// property access is denied or binding fails, only millis are used, and hostname falls
		// back to "localhost".
		String stub = "";
		boolean canAccessSystemProperties = true;
		SecurityManager securityManager = System.getSecurityManager();
		try {
			if (null != securityManager) {
				securityManager.checkPropertiesAccess();
			}
		} catch (SecurityException e) {
			canAccessSystemProperties = false;
		}
		if (canAccessSystemProperties) {
			try {
				hostname = NetUtils.getLocalHostName();
				ServerSocket server = new ServerSocket(0);
				stub = "-" + server.getLocalPort() + "-" + System.currentTimeMillis() + "-";
				server.close();
			} catch (IOException e) {
				LOG.warn("Could not generate unique stub by using DNS and binding to local port", e);
			}
		}
		if (null == hostname) {
			hostname = "localhost";
		}
		if ( ! StringUtils.hasLength(stub)) {
			stub = "-" + System.currentTimeMillis() + "-";
		}
		UNIQUE_STUB = stub;
	}
	
	public IdGenerator() {
		this("ID-" + hostname);
	}
	
	public IdGenerator(String prefix) {
		synchronized (UNIQUE_STUB) {
			// E.g. prefix "ID-h", stub "-P-T-" and third instance give seed "ID-h-P-T-3-". length
			// is a StringBuffer capacity hint: seed length plus the 19 digits of Long.MAX_VALUE.
			this.seed = prefix + UNIQUE_STUB + instanceCount.incrementAndGet() + "-";
			IdGenerator.length = seed.length() + String.valueOf(Long.MAX_VALUE).length();
		}
	}
	
	/**
	 * Returns the seed followed by the next sequence number.
	 */
	public String generateId() {
		StringBuffer id = new StringBuffer(length);
		id.append(seed);
		id.append(sequence.incrementAndGet());
		return id.toString();
	}
	
	public String generateSanitizedId() {
		String id = generateId();
		id = id.replace(':', '-');
		id = id.replace('_', '-');
		id = id.replace('.', '-');
		return id;
	}
	
	public static long getSequenceFromString(String guid) {
		Assertion.notNull(guid);
		int pos = guid.lastIndexOf('-');
		// The last '-' needs at least one character on each side: "ID-h-3-7" gives 7, "abc-" or
		// "abc" throw, and a non-numeric tail throws NumberFormatException.
		if (0 < pos && pos + 1 < guid.length()) {
			return Long.valueOf(guid.substring(pos + 1));
		}
		throw new IllegalArgumentException("GUID: " + guid	+ " does not contain sequence");
	}
	
	public static String getSeedFromString(String guid) {
		Assertion.notNull(guid);
		int pos = guid.lastIndexOf('-');
		if (0 < pos && pos + 1 < guid.length()) {
			// The returned seed lacks the trailing '-' that the seed field has.
			return guid.substring(0, pos);
		}
		throw new IllegalArgumentException("Could not retrieve seed from " + guid + ", maybe it's not a valid id.");
		
	}
	
}
