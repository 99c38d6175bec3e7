package org.seldenia.mq.jmx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import org.seldenia.mq.CmqService;
import org.seldenia.mq.thread.TaskRunnerFactory;
import org.seldenia.mq.util.JmxMetaUtils;
import org.seldenia.mq.util.URL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对CmqService的监控
 */
public class CmqView implements CmqViewMBean {

    private static final Logger LOG = LoggerFactory.getLogger(CmqView.class);

    private CmqService service;

    /**
     * Constructor
     *
     * @param service the serivce
     */
    public CmqView(CmqService service) {
        this.service = service;
    }

    /**
     * @return MQServer service
     */
    public CmqService getCmqService() {
        return service;
    }

    /**
     * @return MQServer service name
     */
    public String getCmqServiceName() {
        return service.getName();
    }

    /**
     * @return MQServer service version
     */
    public String getCmqServiceVersion() {
        return service.getServiceVersion();
    }

    /**
     * Return the address of rabbit server
     */
    public String getRabbitAddress() {
        // The returned string carries the username as a query parameter, never the password.
        org.seldenia.mq.util.URL address = new org.seldenia.mq.util.URL("rabbit", service.getHost(), service.getPort()).
                addParameter("username", service.getUsername());
        return address.toString();
    }

    /**
     * Does nothing.
     */
    public void gc() {
    }

    /**
     * @return ThreadPoolExecutor to dispatch message to rabbit.
     * @throws OpenDataException
     */
    public CompositeData getPooledTaskRunner() throws OpenDataException {
        TaskRunnerFactory trf = service.getTaskRunnerFactory();
        // The cast assumes the task runner's executor is a ThreadPoolExecutor; any other executor
        // throws ClassCastException.
        return OpenTypeSupport.convert((ThreadPoolExecutor) trf.getExecutor());
    }

    /**
     * Stop the service
     */
    public void stop() {
        // Failures are only logged, so the JMX caller sees the operation complete normally.
        try {
            service.stop();
        } catch (Exception e) {
            LOG.error("Fail to stop {}, reason: {}", service, e);
        }
    }

    public ObjectName[] getDestinations() {
        Collection<String> dests = service.getDestinationNames();
        // Names whose ObjectName cannot be built are logged and left out of the array.
        ObjectName[] rc = new ObjectName[0];
        List<ObjectName> l = new ArrayList<ObjectName>();
        for (String d : dests) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Name", JmxMetaUtils.encodeObjectNamePart(d));
            // Each destination string is parsed as a URL: its protocol becomes Type and its host
            // becomes PhysicalName.
            org.seldenia.mq.util.URL u = org.seldenia.mq.util.URL.valueOf(d);
            params.put("Type", u.getProtocol());
            params.put("PhysicalName", u.getHost());
            try {
                l.add(JmxMetaUtils.constructObjectName(JmxMetaUtils.DEFAULT_DOMAIN_NAME, params));
            } catch (Exception e) {
                LOG.warn("Fail to build the ObjectName of {}, due to: {}", d, e);
            }
        }
        return l.toArray(rc);
    }

    /**
     * Add destination to the service
     *
     * @param physicalName to add
     */
    public void addDestination(String physicalName) {
        service.addDestination(physicalName);
    }

    /**
     * Remove destination from the service
     *
     * @param physicalName to remove
     */
    public void removeDestination(String physicalName) {
        service.removeDestination(physicalName);
    }

    /**
     * Runs the <code>org.apache.log4j.PropertyConfigurator</code> if it is on
     * the classpath. This ensures that the virtual machine is running the
     * latest <code>log4j.properties</code> configuration resource.
     */
    public void reloadLog4jProperties() throws Throwable {
        // log4j is reached by reflection so it is not needed at compile time. If it is absent,
        // ClassNotFoundException propagates to the caller.
        try {
            ClassLoader cl = this.getClass().getClassLoader();
            Class<?> logManagerClass = cl.loadClass("org.apache.log4j.LogManager");
            Method resetConfiguration = logManagerClass.getMethod("resetConfiguration");
            // Configuration is reset before the lookup, so if no properties resource is found,
            // log4j stays reset.
            resetConfiguration.invoke(null, new Object[]{});

            String configurationOptionStr = System.getProperty("log4j.configuration");
            java.net.URL log4jprops = null;
            if (configurationOptionStr != null) {
                try {
                    // A malformed log4j.configuration value falls back to log4j.properties on the
                    // classpath.
                    log4jprops = new java.net.URL(configurationOptionStr);
                } catch (MalformedURLException ex) {
                    log4jprops = cl.getResource("log4j.properties");
                }
            } else {
                log4jprops = cl.getResource("log4j.properties");
            }
            if (log4jprops != null) {
                Class<?> propertyConfiguratorClass = cl.loadClass("org.apache.log4j.PropertyConfigurator");
                Method configure = propertyConfiguratorClass.getMethod("configure", new Class[]{java.net.URL.class});
                configure.invoke(null, new Object[]{log4jprops});
            }
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the caller sees log4j's own exception.
            throw e.getTargetException();
        }
    }

    /**
     * @return the location of the data directory
     */
    public String getDataDirectory() {
        return null;
    }

    /**
     * @return scheduler to execute jobs periodically
     */
    public ObjectName getJobScheduler() {
        return null;
    }

}
