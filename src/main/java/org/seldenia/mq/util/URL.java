/*
 * Holds an address split into protocol, optional credentials, host, port, path and ordered
 * parameters; it parses this from a string and prints it back. valueOf peels parts off the string
 * from the outside in: protocol, query, path, credentials, then port, and what remains is the
 * host. toString leaves the credentials out and toStringWithCredentail prints them; both omit a
 * port of 0 and an empty path.
 */
package org.seldenia.mq.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Address of a broker, destination or container:
 * protocol://[username:password@]host[:port][/path][?key=value&...].
 * Immutable; addParameter returns a new URL. Null parts are allowed.
 */
public class URL {

	private final String protocol;
	private final String username;
	private final String password;
	private final String host;
	private final int port;
	private final String path;
	/**
	 * A LinkedHashMap keeps insertion order, so parameters print in the order they were added or
	 * parsed.
	 */
	private final Map<String, String> parameters;

	public URL(String protocol, String host) {
		// Port 0 means no port; toString prints none for it.
		this(protocol, host, 0);
	}

	public URL(String protocol, String host, int port) {
		this(protocol, null, null, host, port, null);
	}

	public URL(String protocol, String username, String password, String host, int port, String path) {
		this(protocol, username, password, host, port, path, new LinkedHashMap<String, String>());
	}

	private URL(String protocol, String username, String password, String host, int port, String path,
			Map<String, String> parameters) {
		this.protocol = protocol;
		this.username = username;
		this.password = password;
		this.host = host;
		this.port = port;
		this.path = path;
		this.parameters = parameters;
	}

	public URL addParameter(String key, String value) {
		// Copies the map so this URL keeps its own parameters; putting an existing key replaces
		// the value but keeps that key's position.
		Map<String, String> params = new LinkedHashMap<String, String>(parameters);
		params.put(key, value);
		return new URL(protocol, username, password, host, port, path, params);
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Parses what toString and toStringWithCredentail build.
	 */
	public static URL valueOf(String url) {
		Assertion.notEmpty(url, "URL must not be empty.");
		String rest = url;
		String protocol = null;
		// Without :// the protocol stays null and the whole string is parsed as host, path and
		// query.
		int i = rest.indexOf("://");
		if (0 <= i) {
			protocol = rest.substring(0, i);
			rest = rest.substring(i + 3);
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		// The query is cut off before the path is searched for, so a slash inside a parameter
		// value is not taken for the path.
		i = rest.indexOf('?');
		if (0 <= i) {
			for (String pair : rest.substring(i + 1).split("&")) {
				if (0 < pair.length()) {
					int eq = pair.indexOf('=');
					// A pair without = becomes a key with an empty value, and a repeated key keeps
					// its last value: a=1&b&a=2 gives a=2 and b="", with a listed first.
					params.put(0 <= eq ? pair.substring(0, eq) : pair, 0 <= eq ? pair.substring(eq + 1) : "");
				}
			}
			rest = rest.substring(0, i);
		}
		String path = null;
		// The first slash ends the host part, and the stored path has no leading slash: h/b/c
		// gives path b/c.
		i = rest.indexOf('/');
		if (0 <= i) {
			path = rest.substring(i + 1);
			rest = rest.substring(0, i);
		}
		String username = null;
		String password = null;
		// lastIndexOf allows @ inside the credentials, and only the first colon splits user from
		// password, so u:p:q gives user u and password p:q; a user with no colon gets a null
		// password.
		i = rest.lastIndexOf('@');
		if (0 <= i) {
			String credentials = rest.substring(0, i);
			rest = rest.substring(i + 1);
			int colon = credentials.indexOf(':');
			username = 0 <= colon ? credentials.substring(0, colon) : credentials;
			password = 0 <= colon ? credentials.substring(colon + 1) : null;
		}
		int port = 0;
		// Only an all-digit tail after the last colon counts as a port: h:8080 gives port 8080,
		// while h:abc keeps h:abc as the host with port 0. Digits beyond the int range make
		// parseInt throw NumberFormatException.
		i = rest.lastIndexOf(':');
		if (0 <= i && rest.substring(i + 1).matches("\\d+")) {
			port = Integer.parseInt(rest.substring(i + 1));
			rest = rest.substring(0, i);
		}
		return new URL(protocol, username, password, rest, port, path, params);
	}

	public String toStringWithCredentail() {
		return toString(true);
	}

	@Override
	public String toString() {
		return toString(false);
	}

	private String toString(boolean withCredentials) {
		StringBuilder sb = new StringBuilder();
		sb.append(protocol).append("://");
		// Credentials print only when asked for and the username is non-empty; a null password
		// prints the username alone.
		if (withCredentials && StringUtils.hasLength(username)) {
			sb.append(username);
			if (null != password) {
				sb.append(':').append(password);
			}
			sb.append('@');
		}
		sb.append(host);
		// Port 0 counts as absent, which is what valueOf returns when no port is given.
		if (0 != port) {
			sb.append(':').append(port);
		}
		// The path is stored without its leading slash, so the slash is added back here.
		if (StringUtils.hasLength(path)) {
			sb.append('/').append(path);
		}
		// The first parameter follows ? and the rest follow &; keys and values are printed as
		// stored, with no escaping.
		char separator = '?';
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			sb.append(separator).append(e.getKey()).append('=').append(e.getValue());
			separator = '&';
		}
		return sb.toString();
	}
}
