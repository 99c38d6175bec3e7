/*
 * Provides the JMX side of the broker as a Service: it obtains an MBeanServer, optionally
 * publishes it through an RMI connector, and records the MBeans registered through it so stop can
 * remove them. start runs init once, and init's findMBeanServer tries the platform server, then an
 * existing server, then a new local one, building the RMI registry and connector along the way.
 * init then starts a naming service MBean and launches the connector on a daemon thread. stop
 * tears down in roughly the reverse order, swallowing failures so each step still runs. The
 * started and shutdown flags turn a repeated start or stop into a no-op.
 */
package org.seldenia.mq.jmx;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.net.ServerSocketFactory;

import org.seldenia.mq.Service;
import org.seldenia.mq.util.NetUtils;
import org.seldenia.mq.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagementContext implements Service
{
    
    private static final Logger LOG = LoggerFactory.getLogger(ManagementContext.class);
    
    public static final String DEFAULT_DOMAIN_NAME = "org.seldenia.mq";
    
    /**
     * Set by start and cleared by stop; together with shutdown, it keeps init or destory from
     * running twice in a row.
     */
    private boolean started;
    
    private boolean shutdown;
    
    /**
     * Created once by createRMIConnectorServer and reused by later calls, so the registry port is
     * bound a single time per context.
     */
    private Registry registry;
    
    /**
     * Set on every createRMIConnectorServer call before the naming class is loaded. It is
     * therefore non-null even when that class is absent, and later invokes on it then fail and are
     * logged or ignored.
     */
    private ObjectName namingSerivceObjectName;
    
    /**
     * jmx domain,如：org.seldenia.mq
     */
    private String jmxDomain = DEFAULT_DOMAIN_NAME;
    
    private MBeanServer mbeanServer;
    
    /**
     * True only when createLocalMBeanServer made the server; destory then releases it through
     * MBeanServerFactory and leaves platform or found servers alone.
     */
    private boolean locallyCreateMBeanServer;
    
    private Map<String, ?> environment;
    
    /**
     * Rebuilt by each createRMIConnectorServer call; init starts whichever instance is current,
     * and destory stops it.
     */
    private RMIConnectorServer connectorServer;
    
    /**
     * Captured by the registry's server socket factory so destory can close the registry's
     * listening socket.
     */
    private ServerSocket registeredSocket;
    
    /**
     * rmi 服务监听port
     */
    private int rmiServerPort;
    
    /**
     * JDNI 监听port
     */
    private int connectorPort = 1099;
    
    /**
     * rmi 绑定地址。
     * 
     * 1. 本机IP。
     * 2. rmi 服务和 JDNI 连接绑定此 address
     */
    private String connectorServerAddress;
    
    /**
     * rmi 绑定路径
     */
    private String connectorPath = "cmq-jmx-rmi";
    
    /**
     * When false, no registry or connector is built, and init skips the connector thread because
     * connectorServer stays null.
     */
    private boolean createConnectorServer = true;
    
    /**
     * 独立线程启动 rmi 服务
     */
    private Thread rmiConnectorServerThread;
    
    /**
     * mbeans registered in this context
     */
    private List<ObjectName> registeredMBean = new ArrayList<ObjectName>();

    protected void init()
    {
        // This must run first, since it sets mbeanServer and, as a side effect, connectorServer,
        // which the check below depends on.
        findMBeanServer();
        if(null != connectorServer)
        {
            try
            {
                // Starts the naming service MBean that createRMIConnectorServer registered; if it
                // was never registered, the invoke throws and only a warning is logged.
                mbeanServer.invoke(namingSerivceObjectName, "start", null, null);
            } catch (Exception ignore)
            {
                LOG.warn("Could not start NamingService, due to: {}",ignore);
            }

            try
            {
                // A fresh connector is built here, then started off the calling thread, so start
                // returns without waiting for the connector to bind.
                createRMIConnectorServer();
                rmiConnectorServerThread = new Thread(new Runnable()
                {

                    public void run()
                    {
                        try
                        {
                            connectorServer.start();
                            LOG.info("Jmx console can connect to {}", 
                                    connectorServer.getAddress());
                        } catch (IOException e)
                        {
                            LOG.error("Failed to start RMIConnectorServer, due to: " + e, e);
                        }
                    }
                }, "rmi connector");
                // A daemon thread, so a connector that is starting or running does not keep the
                // JVM alive.
                rmiConnectorServerThread.setDaemon(true);
                rmiConnectorServerThread.setPriority(Thread.NORM_PRIORITY);
                rmiConnectorServerThread.start();
            } catch (IOException e)
            {
                LOG.error("Failed to start jmx rmi connector", e);
            }
        }
    }

    public void start() throws Exception
    {
        // A repeated start is a no-op until stop resets the flag.
        if (started)
        {
            return;
        }
        init();
        started = true;
        shutdown = false;
    }

    public void stop() throws Exception
    {
        // shutdown begins false, so stop runs the teardown even if start was never called.
        if (shutdown)
        {
            return;
        }
        destory();
        shutdown = true;
        started = false;
    }
    
    private void destory()
    {
        // Only names recorded by registerMBean are removed here; each failure is logged and the
        // loop moves on to the next name.
        for(ObjectName n : registeredMBean)
        {
            try
            {
                unregisterMBean(n);
            } catch (Exception e)
            {
                LOG.warn("Failed to unregister {}, caused by {}", n, e);
            }
        }
        registeredMBean.clear();
        try
        {
            // The naming service was registered directly on mbeanServer, not through
            // registerMBean, so it is stopped and unregistered separately.
            mbeanServer.invoke(namingSerivceObjectName, "stop", null, null);
        } catch (Exception ignore){}
        try
        {
            unregisterMBean(namingSerivceObjectName);
        } catch (Exception e) {}
        // Only a server this context created is released; a platform or shared server stays in
        // place.
        if(locallyCreateMBeanServer)
        {
            MBeanServerFactory.releaseMBeanServer(mbeanServer);
        }
        try
        {
            // The captured registry socket is closed before the connector is stopped.
            if(null != registeredSocket) registeredSocket.close();
            if(null != connectorServer) connectorServer.stop();
        } catch (IOException e){}
        try
        {
            // Waits at most 2000 ms for the connector thread; an interrupt cuts the wait short and
            // is swallowed.
            if(null != rmiConnectorServerThread)
                rmiConnectorServerThread.join(2000);
        } catch (InterruptedException e) {}
    }

    public MBeanServer createLocalMBeanServer()
    {
        // The new server gets jmxDomain as its default domain.
        MBeanServer s = MBeanServerFactory.createMBeanServer(jmxDomain);
        this.locallyCreateMBeanServer = true;
        // When a connector is wanted, mbeanServer is set first because createRMIConnectorServer
        // hands it to the connector. Otherwise only the return value carries the new server, and
        // findMBeanServer assigns it.
        if (this.createConnectorServer)
        {
            mbeanServer = s;
            try
            {
                createRMIConnectorServer();
            } catch (IOException e)
            {
                LOG.error("Failed to create jmx rmi connector", e);
            }
        }
        return s;
    }

    public void findMBeanServer()
    {
        try
        {
            Class<?> cls = null;
            try
            {
                // The platform server is fetched reflectively. If ManagementFactory cannot be
                // loaded, the method returns here without trying either fallback, leaving
                // mbeanServer null.
                cls = loadClass("java.lang.management.ManagementFactory");
            } catch (ClassNotFoundException e)
            {
                LOG.error("Can't load {}, may be run in jre 1.4");
                return;
            }
            Method getPlatformMBeanServerMethod = cls.getMethod("getPlatformMBeanServer");
            Object obj = getPlatformMBeanServerMethod.invoke(null);
            if (obj instanceof MBeanServer)
            {
                mbeanServer = (MBeanServer) obj;
                // The connector for the platform server is built here. If that throws, the outer
                // handler logs it, but mbeanServer stays set, so the fallbacks are skipped.
                if (createConnectorServer)
                    createRMIConnectorServer();
            }
        } catch (Exception e)
        {
            LOG.error("Can't invoke {} on {}, caused by {}",
                    "getPlatformMBeanServer", ManagementFactory.class.getName(),
                    e);
        }

        if (null == mbeanServer)
        {
            // Fallback order is the first server known to MBeanServerFactory, then a newly created
            // local one.
            List<MBeanServer> mbeanServers = MBeanServerFactory.findMBeanServer(null);
            if (null != mbeanServers && mbeanServers.size() > 0)
            {
                mbeanServer = mbeanServers.get(0);
            }
        }

        if (null == mbeanServer)
        {
            mbeanServer = createLocalMBeanServer();
        }
    }

    public Class<?> loadClass(String name) throws ClassNotFoundException
    {
        // Prefers the thread's context class loader and falls back to this class's loader when
        // none is set.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (null == classLoader)
        {
            classLoader = ManagementContext.class.getClassLoader();
        }
        return classLoader.loadClass(name);
    }

    public void createRMIConnectorServer() throws IOException
    {
        try
        {
            if (null == registry)
            {
                // A null client socket factory means default client sockets; the server socket
                // factory keeps the socket it creates in registeredSocket.
                registry = LocateRegistry.createRegistry(connectorPort, null,
                        new RMIServerSocketFactory()
                        {
                            public ServerSocket createServerSocket(int port)
                                    throws IOException
                            {
                                registeredSocket = ServerSocketFactory.getDefault().createServerSocket(port);
                                registeredSocket.setReuseAddress(true);
                                return registeredSocket;
                            }
                        });
            }
            namingSerivceObjectName = ObjectName.getInstance("naming:type=rmiregistry");
            // The naming service is loaded by name. When it is absent, the registry above is still
            // used and only an info line is logged.
            Class<?> cls = Class.forName("mx4j.tools.naming.NamingService");
            mbeanServer.registerMBean(cls.newInstance(),
                    namingSerivceObjectName);
            mbeanServer.setAttribute(namingSerivceObjectName, new Attribute(
                    "Port", connectorPort));
        } catch (ClassNotFoundException e)
        {
            LOG.info("Probably not using JRE 1.4: "
                    + e.getLocalizedMessage());
        } catch (Exception e)
        {
            LOG.info("Failed to create local registry.", e);
        }
        String serviceHost = getConnectorServerAddress() + ":"+ connectorPort;
        String serviceURL = "service:jmx:rmi://" 
                + (rmiServerPort != 0 ? getConnectorServerAddress() + ":" + rmiServerPort : "") 
                + "/jndi/rmi://" + serviceHost + "/" + connectorPath;
        
        JMXServiceURL url = new JMXServiceURL(serviceURL);
        // The connector is only constructed here, and init's thread starts it later; the debug
        // line is logged before it listens.
        connectorServer = new RMIConnectorServer(url, environment, mbeanServer);
        if(LOG.isDebugEnabled())
        {
            LOG.debug("Started RMIConnector at: {}, path: {}", serviceHost, serviceURL);
        }
    }

    public void registerMBean(Object obj, ObjectName objectName) throws Exception
    {
        ObjectInstance n = mbeanServer.registerMBean(obj, objectName);
        // Stores the name the server actually registered, which comes from the MBean itself when
        // objectName is null and the MBean implements MBeanRegistration.
        registeredMBean.add(n.getObjectName());
    }
    
    public void unregisterMBean(ObjectName name) throws Exception
    {
        // The name is not removed from registeredMBean here, so destory may try it again and log
        // the failure.
        mbeanServer.unregisterMBean(name);
    }

    public boolean isStarted()
    {
        return started;
    }

    public boolean isStopped()
    {
        return shutdown;
    }
    
    public Registry getRegistry()
    {
        return this.registry;
    }
    
    public int getConnectorPort()
    {
        return connectorPort;
    }

    public void setConnectorPort(int connectorPort)
    {
        this.connectorPort = connectorPort;
    }

    public String getConnectorPath()
    {
        return connectorPath;
    }

    public void setConnectorPath(String connectorPath)
    {
        this.connectorPath = connectorPath;
    }

    public void setRmiServerPort(int rmiServerPort)
    {
        this.rmiServerPort = rmiServerPort;
    }

    public MBeanServer getMBeanServer()
    {
        return this.mbeanServer;
    }

    public String getConnectorServerAddress()
    {
        // An address without length is resolved lazily from NetUtils.getLocalIpAddress and kept,
        // so both parts of the service URL use the same value.
        if(!StringUtils.hasLength(connectorServerAddress))
        {
            connectorServerAddress = NetUtils.getLocalIpAddress();
        }
        return connectorServerAddress;
    }
    
    public void setConnectorServerAddress(String connectorServerAddress)
    {
        this.connectorServerAddress = connectorServerAddress;
    }

    /**
     * The environment of the RMI connector server, such as its authenticator or password file.
     * Without one, remote clients connect unauthenticated.
     */
    public void setEnvironment(Map<String, ?> environment)
    {
        this.environment = environment;
    }

}
