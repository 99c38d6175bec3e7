/*
 * Runs a messaging service as a lifecycle object. start() starts JMX if enabled, then the
 * persistence adapter, then every configured destination and, when asked, every destination the
 * factory finds in storage, then registers a JVM shutdown hook and asks the adapter to elect a
 * leader. Started destinations live in a concurrent map keyed by physical name, which lookups,
 * lazy creation, removal and the master/slave switches all read. The persistence adapter,
 * destination factory, task runner factory and management context are built lazily on first use,
 * so their settings must be set before start. stop() and the shutdown hook both lead to destroy(),
 * which tears everything down and drops the lazily built objects.
 */
package org.seldenia.mq;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ObjectName;
import javax.sql.DataSource;

import org.seldenia.mq.jmx.CmqView;
import org.seldenia.mq.jmx.CmqViewMBean;
import org.seldenia.mq.jmx.DestinationView;
import org.seldenia.mq.jmx.DestinationViewMBean;
import org.seldenia.mq.jmx.MBeanAssembler;
import org.seldenia.mq.jmx.ManagementContext;
import org.seldenia.mq.region.Destination;
import org.seldenia.mq.region.DestinationFactory;
import org.seldenia.mq.region.DestinationFactoryImpl;
import org.seldenia.mq.region.RabbitDestination;
import org.seldenia.mq.region.policy.DestinationPolicyMap;
import org.seldenia.mq.store.PersistenceAdapater;
import org.seldenia.mq.store.jdbc.JDBCPersistenceAdapter;
import org.seldenia.mq.store.jdbc.PublisherJDBCPersistenceAdapter;
import org.seldenia.mq.thread.TaskRunnerFactory;
import org.seldenia.mq.util.AmqpUtils;
import org.seldenia.mq.util.IOExceptionSupport;
import org.seldenia.mq.util.JmxMetaUtils;
import org.seldenia.mq.util.NetUtils;
import org.seldenia.mq.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmqService implements Service {

	/**
	 * service version
	 */
	public static final String DEFAULT_SERVICE_VERSION="1.0"; 
	
	private static final Logger LOG=LoggerFactory.getLogger(CmqService.class);
	
	/**
	 * started guards against a second start. stopped makes later start() calls return at once
	 * until start(true) clears it. stopping lets destroy() run once per start.
	 */
	private AtomicBoolean started=new AtomicBoolean();
	private AtomicBoolean stopped=new AtomicBoolean();
	private AtomicBoolean stopping=new AtomicBoolean();
	
	private String host="localhost";
	private int port=AmqpUtils.DEFAULT_PORT;
	private String username="guest";
	private String password="guest";
	
	private DataSource dataSource;
	/**
	 * Applied only to the default JDBC adapter that getPersistenceAdapter builds; an adapter
	 * passed to setPersistenceAdapter keeps its own setting.
	 */
	private boolean createSchemaOnStartup;
	private PersistenceAdapater persistenceAdapater;
	
	private boolean dedicatedTaskRunner;
	private int taskRunnerPriority=Thread.NORM_PRIORITY;
	private TaskRunnerFactory taskRunnerFactory;
	
	private boolean useJmx;
	private ManagementContext managementContext;
	private CmqViewMBean cmqViewAdmin;
	private ObjectName cmqObjectName;
	
	/**
	 * Collects the services passed to addService, including each persistence adapter that is set
	 * or built by default.
	 */
	private List<Service> services=new ArrayList<Service>();
	
	/**
	 * Names configured before start; startDestinations turns them into live destinations, so
	 * adding to this array later does not change a running service.
	 */
	private XDestination[] destinations;
	private DestinationPolicyMap destinationPolicy;
	private Map<String,Destination> destinationMap=new ConcurrentHashMap<String,Destination>();
	private DestinationFactory destinationFactory;
	
	private boolean useInactiveDestinationsFromStorage;
	private boolean useShutdownHook=true;
	private Thread shutdownHook;
	
	private String name;
	private String clientId;
	private String serviceVersion;
	
	public void afterPropertiesSet(){
		if(!StringUtils.hasLength(clientId)){
			// An empty or null clientId fails here, before the adapter or any destination is
			// started.
			throw new NullPointerException("Unique clientId must be specified.");
		}
	}
	

	public void initialize() throws Exception{
		afterPropertiesSet();
		// The adapter is started before any destination, because the destination factory is built
		// around it.
		getPersistenceAdapter().start();
		LOG.info("Using Persistence Adapter: {}",getPersistenceAdapter());
		startDestinations();
	}
	
	public void destroy() throws Exception{
		// Only the first caller after a start gets past here; start() resets the flag, so each
		// start allows one teardown.
		if(!stopping.compareAndSet(false, true)){
			LOG.info("Service[{}] is stopping or stopped.",getName());
			return;
		}
		LOG.info("CMQ {} ({}, {}) is shutting down",getServiceVersion(),getName(),getClientId());
		if(useShutdownHook){
			// Removing the hook keeps it from calling stop() again when the JVM later exits.
			removeShutdownHook();
		}
		ServiceStopper stopper=new ServiceStopper();
		
		// close all destinations
		Collection<Destination> destinations=destinationMap.values();
		for(Destination d:destinations){
			stopper.stop(d);
		}
		destinations.clear();
		destinationMap.clear();
		
		// Nulling the adapter, management context and factories makes the lazy getters build fresh
		// ones on the next start(true); a default JDBC adapter is then built unless a new one is
		// set.
		if(null!=persistenceAdapater){
			stopper.stop(persistenceAdapater);
			persistenceAdapater=null;
		}
		if(null!=managementContext && isUseJmx()){
			stopper.stop(managementContext);
			managementContext=null;
		}
		if(null!=taskRunnerFactory){
			this.taskRunnerFactory.shutdown();
			taskRunnerFactory=null;
		}
		destinationFactory=null;
		// Called only after every step above has run, so each resource has been passed to the
		// stopper first.
		stopper.throwFirstException();
	}
	
	/**
	 * Clearing both flags lets a stopped service start again; without force, start() returns at
	 * once after stop() has run.
	 */
	public void start(boolean force) throws Exception{
		if(force){
			stopped.set(false);
			started.set(false);
		}
		start();
	}
	
	public void start() throws Exception{
		// Once stop() has run, start() does nothing until start(true) is used.
		if(stopped.get()){
			return;
		}
		if(started.compareAndSet(false, true)){
			stopping.set(false);
			try{
				// JMX must start before initialize(): startManagementContext sets cmqObjectName,
				// which addPhysicalDestination reads to name each destination MBean.
				if(isUseJmx()){
					startManagementContext();
				}
				initialize();
				addShutdownHook();
				LOG.info("Consistenting Message Service: {} ({}, {}) is started.",getServiceVersion(),getName(),getClientId());
				// Leader election runs only after the adapter and all startup destinations are
				// started.
				getPersistenceAdapter().electLeader();
				checkSystemUsageLimit();
			}catch(Exception e){
				LOG.error("Failed to start Consistent Messaging Service. Reason: "+e,e);
				try{
					// started is already true here, so stop() runs destroy() to undo whatever did
					// start; stopped then stays true, so a retry needs start(true).
					if(!stopped.get()){
						stop();
					}
				}catch(Exception ex){
					LOG.warn("Failed to stop broker after failure in starting ",ex);
				}
				throw e;
			}
		}
	}
	
	public void stop() throws Exception{
		// A service that never started has nothing to tear down, and stopped is not set in that
		// case.
		if(!started.get()){
			return;
		}
		try{
			destroy();
		}finally{
			// Set even if destroy() throws, so a later start() stays a no-op.
			stopped.set(true);
		}
	}

	protected void startDestinations() throws Exception{
		if(null!=destinations){
			for(XDestination xdestination:destinations){
				addPhysicalDestination(xdestination.getPhysicalName());
			}
		}
		// Storage names that match an already started destination are skipped, so it is not
		// created twice.
		if(useInactiveDestinationsFromStorage){
			// start up all destinations in storage
			Collection<String> dests=getDestinationFactory().getDestinations();
			for(Iterator<String> it=dests.iterator();it.hasNext();){
				String destName=it.next();
				if(!destinationMap.containsKey(destName)){
					addPhysicalDestination(destName);
				}
			}
		}
	}
	
	protected void addShutdownHook(){
		if (useShutdownHook) {
			// The hook thread calls stop(), so a JVM exit tears the service down like an explicit
			// stop.
			shutdownHook = new Thread(new Runnable() {
				public void run() {
					containerShutdown();
				}
			}, "Consistent Messaging ShutdownHook");
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}
	
	protected void removeShutdownHook(){
		if (null!=shutdownHook) {
			try {
				// Throws IllegalStateException while the JVM is already shutting down; that is
				// logged and ignored.
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			} catch (Exception e) {
				LOG.debug("Caught exception, must be shutting down: " + e);
			}
		}
	}
	
	public void removeDestination(String destinationName){
		// The factory is given the map entry first, which is null for an unknown name; the map
		// entry is removed afterwards.
		getDestinationFactory().removeDestination(destinationMap.get(destinationName));
		destinationMap.remove(destinationName);
	}
	
	/**
	 * The destination is started before it is put in the map and registered in JMX, so a failed
	 * start leaves no map entry, and one that fails to register is still stopped with the service.
	 * The map key is physicalName.
	 */
	private Destination addPhysicalDestination(String physicalName)
	  throws Exception {
	Destination dest = getDestinationFactory().createDestination(physicalName);
	dest.start();
	this.destinationMap.put(physicalName, dest);
	if (isUseJmx()) {
		DestinationViewMBean destinationView = new DestinationView(dest);
		Hashtable<String, String> params = new Hashtable<String, String>();
	      Hashtable<String, String> map = this.cmqObjectName
	        .getKeyPropertyList();
	      // The destination MBean reuses the service's Name key as CmqName and keeps the service's
	      // domain, linking each destination to its service in JMX.
	      params.put("CmqName", map.get("Name"));
	      params.put("Type", "destination");
	      params.put("Name", JmxMetaUtils.encodeObjectNamePart(dest.getDestinationName()));
		  ObjectName destObjectName = JmxMetaUtils.constructObjectName(cmqObjectName.getDomain(), params);
				    
	      MBeanAssembler.registerMBean(getManagementContext(), destinationView, destObjectName);
	    }
	    return dest;
	  }
	
	public void nowMasterService() throws IOException {
	    Collection<Destination> startedDestinations=destinationMap.values();
	    // Every destination is cast to RabbitDestination; any other Destination type throws
	    // ClassCastException here.
	    for(Iterator<Destination> it=startedDestinations.iterator();it.hasNext();){
	    	Destination d=it.next();
	    	((RabbitDestination)d).startCompensation();
	    }
	}

	public void nowSlaveService() {
		Collection<Destination> startedDestinations=destinationMap.values();
	    // Same cast as nowMasterService, stopping compensation on each live destination.
	    for(Iterator<Destination> it=startedDestinations.iterator();it.hasNext();){
	    	Destination d=it.next();
	    	((RabbitDestination)d).stopCompensation();
	    }
	}
	  
	private void checkSystemUsageLimit(){
	}
	
	private void containerShutdown(){
		try{
			// Runs on the shutdown hook thread during JVM exit, so failures can only be logged.
			stop();
		}catch(IOException e){
			// For an IOException the cause is logged as the reason, and the stack trace is also
			// printed to stderr.
			Throwable linkedException=e.getCause();
			if(linkedException!=null){
				LOG.error("Failed to shut down: "+e+". Reason: "+linkedException,linkedException);
			}else{
				LOG.error("Failed to shut down: "+e,e);
			}
			e.printStackTrace(System.err);
		}catch(Exception e){
			LOG.error("Failed to shut down: "+e,e);
		}
	}
	
	public Destination getDestination(String dispatcher,String router){
		return destinationMap.get(dispatcher+"://"+router);
	}
	
	public Destination getDestination(String simpleDestName) throws IOException{
		// A name without ':' is rejected; any name with one is looked up as is, returning null
		// when absent.
		int pos=simpleDestName.indexOf(":");
		if(pos<0){
			throw new IOException("Invalid Destination: "+simpleDestName);
		}
		return destinationMap.get(simpleDestName);
	}
	
	/**
	 * synchronized so two callers cannot both miss the map and create the same destination twice;
	 * a new one is started and, with JMX, registered before it is returned.
	 */
	public synchronized Destination createDestinationIfAbsent(String simpleDestName) throws Exception{
		Destination dest=destinationMap.get(simpleDestName);
		if(null==dest){
			dest=addPhysicalDestination(simpleDestName);
		}
		return dest;
	}
	
	public Destination createDestinationIfAbsent(String dispatcher,String router) throws Exception{
		return createDestinationIfAbsent(dispatcher+"://"+router);
	}
	
	private void startManagementContext() throws Exception{
		getManagementContext().start();
		cmqViewAdmin = new CmqView(this);
		ObjectName objectName = getCmqObjectName();
			
	    MBeanAssembler.registerMBean(getManagementContext(), cmqViewAdmin, objectName);
	}
	
	public ObjectName getCmqObjectName() throws IOException {
	    // Built once from getName(), so a name set after the first call does not change the MBean
	    // name.
	    if (null == cmqObjectName) {
	      this.cmqObjectName = createCmqObjectName();
	    }
	    return this.cmqObjectName;
	  }
	
	protected ObjectName createCmqObjectName() throws IOException {
	    try {
			Map<String, String> params = new HashMap<String,String>();
	        params.put("Name", JmxMetaUtils.encodeObjectNamePart(getName()));
	        params.put("Type", "CmqService");
	        return JmxMetaUtils.constructObjectName(null, params);
	    } catch (Exception e) {
	        throw IOExceptionSupport.create("Invalid JMX cmq name", e);
	    } 
	}

	public void setDestinations(XDestination[] destinations) {
		this.destinations = destinations;
	}

	public XDestination[] getDestinations() {
		return destinations;
	}
	
	public Collection<String> getDestinationNames(){
		return destinationMap.keySet();
	}

	public void addDestination(String destUrl) {
		// Grows the array by one: with 2 entries a 3-slot array is made, both are copied, and the
		// new RabbitXDestination goes in slot 2.
		int oldLen=null==destinations?0:destinations.length;
		XDestination[] newDests=new XDestination[oldLen+1];
		if(null!=destinations){
			System.arraycopy(destinations, 0, newDests, 0, oldLen);
		}
		newDests[newDests.length-1]=new RabbitXDestination(destUrl);
		this.destinations=newDests;
		newDests=null;
	}
	
	public void addDestination(String dispatcher,String destination){
		addDestination(dispatcher+"://"+destination);
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		// An unset name falls back to the local host name, or "localhost" if that lookup fails,
		// and the result is cached.
		if(!StringUtils.hasLength(name)){
			try{
				name=NetUtils.getLocalHostName();
			}catch(UnknownHostException e){
				name="localhost";
			}
		}
		return name;
	}

	public String getServiceVersion(){
		if(!StringUtils.hasLength(serviceVersion)){
			// Reads the implementation version from the package's jar manifest when present,
			// otherwise uses DEFAULT_SERVICE_VERSION.
			Package p=Package.getPackage("org.seldenia.mq");
			if(null!=p){
				serviceVersion=p.getImplementationVersion();
			}
			if(!StringUtils.hasLength(serviceVersion)){
				serviceVersion=DEFAULT_SERVICE_VERSION;
			}
		}
		return serviceVersion;
	}
	public String getClientId() {
		return clientId;
	}


	public void setClientId(String clientId) {
		this.clientId = clientId;
	}


	public void setCreateSchemaOnStartup(boolean createSchemaOnStartup) {
		this.createSchemaOnStartup = createSchemaOnStartup;
	}

	public boolean isDedicatedTaskRunner() {
		return dedicatedTaskRunner;
	}

	public void setDedicatedTaskRunner(boolean dedicatedTaskRunner) {
		this.dedicatedTaskRunner = dedicatedTaskRunner;
	}


	public boolean isUseJmx() {
		return useJmx;
	}

	public void setUseJmx(boolean useJmx) {
		this.useJmx = useJmx;
	}

	public void setUseInactiveDestinationsFromStorage(boolean useInactiveDestinationsFromStorage) {
		this.useInactiveDestinationsFromStorage = useInactiveDestinationsFromStorage;
	}

	public DestinationPolicyMap getDestinationPolicy() {
		return destinationPolicy;
	}

	public void setDestinationPolicy(DestinationPolicyMap destinationPolicy) {
		this.destinationPolicy = destinationPolicy;
	}

	public DestinationFactory getDestinationFactory() {
		// Built once with the current task runner factory and persistence adapter, which are
		// created here if unset.
		if(null==destinationFactory){
			destinationFactory=new DestinationFactoryImpl(this, getTaskRunnerFactory(), getPersistenceAdapter());
		}
		return destinationFactory;
	}

	public DataSource getDataSource() {
		return dataSource;
	}


	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}


	public TaskRunnerFactory getTaskRunnerFactory() {
		if(null==taskRunnerFactory){
			// Uses the name, priority and dedicated flag at the first call, so those setters must
			// run before this.
			taskRunnerFactory=new TaskRunnerFactory("CMQ Service["+getName()+"] Task",getTaskRunnerPriority(),true,1000,isDedicatedTaskRunner());
		}
		return taskRunnerFactory;
	}


	public int getTaskRunnerPriority() {
		return taskRunnerPriority;
	}


	public void setTaskRunnerPriority(int taskRunnerPriority) {
		this.taskRunnerPriority = taskRunnerPriority;
	}
	
	public void addService(Service s) {
		services.add(s);
		// Services that implement CmqServiceAware get a back reference to this service.
		if(s instanceof CmqServiceAware){
			((CmqServiceAware)s).setCmqService(this);
		}
	}
	
	public void removeService(Service service){
		services.remove(service);
	}
	
	public void setPersistenceAdapter(PersistenceAdapater adapter) {
		this.persistenceAdapater = adapter;
		addService(adapter);
	}


	public PersistenceAdapater getPersistenceAdapter() {
		// With no adapter set, a PublisherJDBCPersistenceAdapter is built, on dataSource if one is
		// given, and registered as a service.
		if(null==persistenceAdapater){
			LOG.warn("PersistenceAdapter is not set, we will use the default JDBCPersistenceAdapter.");
			JDBCPersistenceAdapter jpa=null;
			if(null==dataSource){
				jpa=new PublisherJDBCPersistenceAdapter();
			}else{
				jpa=new PublisherJDBCPersistenceAdapter(dataSource);
			}
			jpa.setCreateSchemaOnStartup(createSchemaOnStartup);
			persistenceAdapater=jpa;
			addService(persistenceAdapater);
		}
		return persistenceAdapater;
	}


	public ManagementContext getManagementContext() {
		if(null==managementContext){
			managementContext=new ManagementContext();
		}
		return managementContext;
	}


	public void setManagementContext(ManagementContext managementContext) {
		this.managementContext = managementContext;
	}


	public boolean isStarted(){
		return started.get();
	}
	
	public boolean isStopped(){
		return stopped.get();
	}
}
