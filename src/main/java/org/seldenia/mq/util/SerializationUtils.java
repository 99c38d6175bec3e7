/*
 * Converts objects to byte arrays with standard Java serialization and back. The map methods wrap
 * the object methods and check the type, and every failure, including a class that cannot be found
 * on read, reaches the caller as an IOException.
 */
package org.seldenia.mq.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * Java serialization to and from byte arrays.
 */
public class SerializationUtils {

	public static byte[] serializeMap(Map<String, Object> map) throws IOException {
		return serializeObject(map);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> desrializeToMap(byte[] bytes) throws IOException {
		Object o = deserializeToObject(bytes);
		// instanceof is false for null, so a serialized null is rejected as well; the cast below
		// checks nothing about key or value types.
		if (!(o instanceof Map)) {
			throw new IOException("Not a serialized map.");
		}
		return (Map<String, Object>) o;
	}

	public static byte[] serializeObject(Object object) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		try {
			oos.writeObject(object);
		} finally {
			// Closing flushes the object stream's buffer into bos, which is why toByteArray runs
			// only after the finally block.
			oos.close();
		}
		return bos.toByteArray();
	}

	public static Object deserializeToObject(byte[] bytes) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return ois.readObject();
		} catch (ClassNotFoundException e) {
			throw IOExceptionSupport.create(e);
		} finally {
			ois.close();
		}
	}
}
