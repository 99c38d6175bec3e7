/*
 * Wraps an object in a StandardMBean whose attribute, operation and MBean descriptions come from
 * annotations instead of the defaults. registerMBean chooses between wrapping the object and
 * registering it as is, then hands it to ManagementContext, which tracks it for unregistration.
 * The description hooks turn MBeanInfo type names back into Class objects, then find the annotated
 * method on the management interface. They use a primitive table for that step because
 * Class.forName cannot load names such as "int".
 */
package org.seldenia.mq.jmx;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

import org.seldenia.mq.jmx.annotation.ManagedAttribute;
import org.seldenia.mq.jmx.annotation.ManagedOperation;
import org.seldenia.mq.util.ClassUtils;
import org.seldenia.mq.util.JmxMetaUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBeanAssembler extends StandardMBean
{
    private static final Logger LOG = LoggerFactory.getLogger(MBeanAssembler.class);
    /**
     * Maps primitive type names as they appear in MBeanInfo, such as "long", to their Class,
     * because Class.forName only loads reference and array types.
     */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
    static
    {
        Class<?>[] primitives = new Class<?>[] { byte.class, short.class,
                int.class, long.class, float.class, double.class, char.class,
                boolean.class };
        for(Class<?> c : primitives)
        {
            PRIMITIVES.put(c.getName(), c);
        }
    }
    protected MBeanAssembler(Class<?> mbeanInterface)
            throws NotCompliantMBeanException
    {
        super(mbeanInterface);
    }

    public <T> MBeanAssembler(T implementation, Class<T> mbeanInterface)
            throws NotCompliantMBeanException
    {
        super(implementation, mbeanInterface);
    }
    
    public static void registerMBean(ManagementContext context, Object obj) throws Exception
    {
        registerMBean(context, obj, null);
    }

    @SuppressWarnings("rawtypes")
    public static void registerMBean(ManagementContext context, Object obj, ObjectName objectName) throws Exception
    {
        // The match is by exact name: an object of class a.b.DestinationView is wrapped only if
        // that class itself declares a.b.DestinationViewMBean. getInterfaces omits interfaces
        // inherited from superclasses, so a subclass falls through to native registration.
        String name = obj.getClass().getName();
        String interfaceName = name + "MBean";
        // When no name is given, JmxMetaUtils derives one from the object's class.
        ObjectName oName = null == objectName ? JmxMetaUtils.getObjectName(obj.getClass()) : objectName;
        Class[] interfaces = obj.getClass().getInterfaces();
        for(Class cls : interfaces)
        {
            if(cls.getName().equals(interfaceName))
            {
                context.registerMBean(new MBeanAssembler(obj, cls), oName);
                return;
            }
        }
        // register native mbean
        context.registerMBean(obj, oName);
    }
    
    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) 
    throws MBeanException, ReflectionException {
        return super.invoke(actionName, params, signature);
    }
    
    @Override
    protected String getDescription(MBeanAttributeInfo info) {
        String desc = null;
        try
        {
            String name = info.getName();
            // MBeanAttributeInfo reports primitive types by name, so "long" for MemoryLimit
            // resolves to long.class here; any other name goes to Class.forName.
            Class<?> type = PRIMITIVES.get(info.getType());
            if(null == type)
            {
                type = Class.forName(info.getType());
            }
            // Looks up the accessor by attribute name and type on the management interface. A
            // missing method, a missing annotation or an empty description all fall back to the
            // StandardMBean default text.
            Method m = ClassUtils.getGetterOrSetter(getMBeanInterface(), name, new Class[] { type });
            if(null != m)
            {
                ManagedAttribute managedAttributed = m.getAnnotation(ManagedAttribute.class);
                if(null != managedAttributed)
                {
                    desc = managedAttributed.description();
                }
            }
        } catch (ClassNotFoundException e)
        {
            // A type that cannot be loaded is logged, and the default description is used instead.
            LOG.error(e.getMessage(), e);
        }
        if(null == desc || "".equals(desc))
            return super.getDescription(info);
        return desc;
    }
    
    @Override
    protected String getDescription(MBeanOperationInfo info) {
        String name = info.getName();
        MBeanParameterInfo[] paramInfos = info.getSignature();
        Class<?>[] parameterTypes = new Class[paramInfos.length];
        for(int i = 0; i < paramInfos.length; i++)
        {
            try
            {
                Class<?> cls = PRIMITIVES.get(paramInfos[i].getType());
                // A parameter type that cannot be loaded leaves a null entry in parameterTypes,
                // which is still passed to the method lookup.
                parameterTypes[i] = null != cls ? cls : Class.forName(paramInfos[i].getType());
            } catch (ClassNotFoundException e)
            {
                LOG.error(e.getMessage());
            }
        }
        Method method = ClassUtils.getMethod(getMBeanInterface(), name, parameterTypes);
        if(null != method)
        {
            ManagedOperation operation = method.getAnnotation(ManagedOperation.class);
            if(null != operation)
            {
                // Unlike attributes, an empty ManagedOperation description is returned as is
                // instead of falling back.
                return operation.description();
            }
        }
        return super.getDescription(info);
    }
    
    @Override
    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException
    {
        String fieldName = attribute.getName();
        // The accessor is looked up with an empty parameter list, and its ManagedAttribute
        // supplies the default.
        Method m = ClassUtils.getGetterOrSetter(getMBeanInterface(), fieldName, new Class[0]);
        ManagedAttribute managedAttribute = m.getAnnotation(ManagedAttribute.class);
        String defaultValue = managedAttribute.defaultValue();
        // Only a null value is replaced, and it is replaced by the annotation's defaultValue
        // string; any non-null value passes through unchanged.
        if(null == attribute.getValue())
        {
            attribute = new Attribute(fieldName, defaultValue);
        }
        super.setAttribute(attribute);
    }
    
    @Override
    protected String getDescription(MBeanInfo info) {
        // The MBean-level description comes from the interface via JmxMetaUtils; a null result
        // means the StandardMBean default is used.
        String desc = JmxMetaUtils.getDescriptionOfMBean(getMBeanInterface());
        return null == desc ? super.getDescription(info) : desc;
    }
}
