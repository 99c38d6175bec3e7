/*
 * Reflection lookups of public methods that return null instead of throwing and log the failure;
 * getGetterOrSetter builds bean accessor names on top of getMethod.
 */
package org.seldenia.mq.util;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClassUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(ClassUtils.class);

	private ClassUtils(){}
	
	public static Method getMethod(Class<?> mbeanInterface, String name, Class<?>[] parameterTypes) {
		Method m = null;
		try {
			m = mbeanInterface.getMethod(name, parameterTypes);
		} catch (SecurityException e) {
			LOG.error("security violation to " + name, e);
		} catch (NoSuchMethodException e) {
			LOG.warn("Can't find method {}, caused by {}", new Object[]{name, e});
		}
		return m;
	}
	
	public static Method getGetterOrSetter(Class<?> mbeanInterface, String name, Class<?>[] parameterTypes) {
		// Capitalises the first letter, so "name" tries getName(), then isName(), then
		// setName(parameterTypes), returning the first found; an empty name throws
		// StringIndexOutOfBoundsException.
		String fieldName = name.substring(0, 1).toUpperCase() + name.substring(1);
		Method m = getMethod(mbeanInterface, "get" + fieldName, new Class<?>[]{});
		if (null == m) {
			m = getMethod(mbeanInterface, "is" + fieldName, new Class<?>[]{});
		}
		if (null == m) {
			m = getMethod(mbeanInterface, "set" + fieldName, parameterTypes);
		}
		return m;
	}
	
}
