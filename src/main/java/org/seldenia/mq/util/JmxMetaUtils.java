/*
 * Builds JMX ObjectNames from a domain and key/value properties, falling back to
 * DEFAULT_DOMAIN_NAME when the domain is null or empty, and reads description strings from
 * ManagedResource, ManagedOperation and ManagedAttribute annotations. Method lookups for the
 * latter go through ClassUtils, so a missing method yields null rather than an exception. Every
 * builder ends in ObjectName.getInstance, which rejects an empty property table with
 * MalformedObjectNameException.
 */
package org.seldenia.mq.util;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.seldenia.mq.jmx.annotation.ManagedAttribute;
import org.seldenia.mq.jmx.annotation.ManagedOperation;
import org.seldenia.mq.jmx.annotation.ManagedResource;

public final class JmxMetaUtils {
	
	public static final String DEFAULT_DOMAIN_NAME = "org.seldenia.mq";
	
	private JmxMetaUtils(){}
	
	public static String encodeObjectNamePart(String part) {
		// E.g. "a:b=c?*" becomes "a_b=c?*", then "a_b=c&qe;*", then "a_b&amp;c&qe;*" and finally
		// "a_b&amp;c&qe;&ast;".
		String answer = part.replaceAll("[\\:\\,\\'\\\"]", "_"); // characters with a meaning in object names
		answer = answer.replaceAll("\\?", "&qe;");
		answer = answer.replaceAll("=", "&amp;");
		answer = answer.replaceAll("\\*", "&ast;");
		return answer;
	}

	public static ObjectName constructObjectName(String domainName, Map<String, String> params) throws MalformedObjectNameException, NullPointerException {
		String domain = domainName;
		if ( ! StringUtils.hasLength(domain)) {
			domain = DEFAULT_DOMAIN_NAME;
		}
		// Copied into a Hashtable because ObjectName.getInstance takes one; a null key or value
		// throws NullPointerException here.
		Hashtable<String, String> table = new Hashtable<String, String>(params.size());
		Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> item = it.next();
			table.put(item.getKey(), item.getValue());
		}
		return ObjectName.getInstance(domain, table);
	}
	
	public static ObjectName constructObjectName(String domainName, String[] keys, String[] values) throws MalformedObjectNameException, NullPointerException {
		// Pairs keys[i] with values[i]: values must be at least as long as keys, extra values are
		// ignored, and a repeated key keeps its last value.
		Hashtable<String, String> table = new Hashtable<String, String>();
		int len = keys.length;
		for (int i = 0; i < len; i++) {
			table.put(keys[i], values[i]);
		}
		return constructObjectName(domainName, table);
	}
	
	public static ObjectName constructObjectName(String domainName, Hashtable<String, String> params) throws MalformedObjectNameException, NullPointerException {
		String domain = domainName;
		if ( ! StringUtils.hasLength(domain)) {
			domain = DEFAULT_DOMAIN_NAME;
		}
		return ObjectName.getInstance(domain, params);
	}
	
	public static ObjectName getObjectName(Class<?> cls) throws MalformedObjectNameException, NullPointerException {
		ManagedResource managedResource = cls.getAnnotation(ManagedResource.class);
		if (null == managedResource) {
			return null;
		}
		// Unannotated classes give null; otherwise the annotation's objectName string is parsed as
		// is, without the default domain.
		String objectName = managedResource.objectName();
		return ObjectName.getInstance(objectName);
	}
	
	public static String getDescriptionOfMBean(Class<?> cls) {
		ManagedResource managedResource = cls.getAnnotation(ManagedResource.class);
		if (null == managedResource) {
			return null;
		}
		return managedResource.description();
	}
	
	public static String getDescriptionOfOpeartion(Class<?> cls, String methodName, Class<?>[] parameterTypes) {
		Method m = ClassUtils.getMethod(cls, methodName, parameterTypes);
		ManagedOperation managedOperation = null;
		if (null != m) {
			managedOperation = m.getAnnotation(ManagedOperation.class);
		}
		if (null != managedOperation) {
			return managedOperation.description();
		}
		return null;
	}
	
	public static String getDescriptionOfAttribute(Class<?> cls, String fieldName, Class<?>[] parameterTypes) {
		// Only the first accessor found is checked, so an unannotated getter hides an annotated
		// setter of the same attribute.
		Method m = ClassUtils.getGetterOrSetter(cls, fieldName, parameterTypes);
		ManagedAttribute managedAttribute = null;
		if (null != m) {
			managedAttribute = m.getAnnotation(ManagedAttribute.class);
		}
		if (null != managedAttribute) {
			return managedAttribute.description();
		}
		return null;
	}
	
}
