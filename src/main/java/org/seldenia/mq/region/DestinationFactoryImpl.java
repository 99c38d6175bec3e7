package org.seldenia.mq.region;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.seldenia.mq.CmqService;
import org.seldenia.mq.region.policy.DestinationPolicyEntry;
import org.seldenia.mq.region.policy.DestinationPolicyMap;
import org.seldenia.mq.store.MessageStore;
import org.seldenia.mq.store.PersistenceAdapater;
import org.seldenia.mq.thread.TaskRunnerFactory;
import org.seldenia.mq.util.StringUtils;
import org.seldenia.mq.util.URL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DestinationFactoryImpl extends DestinationFactory {

    private static final Logger LOG = LoggerFactory.getLogger(DestinationFactoryImpl.class);
	
    private CmqService service;
    private TaskRunnerFactory taskRunnerFactory;
	private PersistenceAdapater persistenceAdapter;

	public DestinationFactoryImpl(CmqService service, TaskRunnerFactory taskRunnerFactory, PersistenceAdapater persistenceAdapter) {
		this.service = service;
		this.taskRunnerFactory = taskRunnerFactory;
		this.persistenceAdapter = persistenceAdapter;
	}
	
	@Override
	public Destination createDestination(String physicalDestName) throws IOException {
        // A name that fails StringUtils.hasLength yields null, and no message store is created.
        if(!StringUtils.hasLength(physicalDestName)){
        	return null;
        }
        // The store is created before the name is parsed, so it is requested even for a name that
        // is then rejected as invalid.
        MessageStore store = persistenceAdapter.createMessageStore(physicalDestName);
        // With no "://" in the name, indexOf returns -1 and substring(0, -1) throws; the catch
        // below turns that into an IOException naming the destination.
        int spliterpos = physicalDestName.indexOf("://");
        RabbitDestination dest = null;
        try {
        	String dispatcher = physicalDestName.substring(0, spliterpos);
        	String router = physicalDestName.substring(spliterpos + "://".length());
        	URL destUrl = new URL("rabbit", service.getUsername(), service.getPassword(), service.getHost(), service.getPort(), null)
        				  .addParameter("exchange", dispatcher).addParameter("routingKey", router);
        	dest = new RabbitDestination(service, store, destUrl.toStringWithCredentail(), taskRunnerFactory);
        	configureDestination(dest);
        }catch(Exception e) {
        	throw new IOException("Invalid destination: " + physicalDestName, e);
        }
        return dest;
	}

    /**
     * Leaves the destination's defaults untouched when the service has no policy map or no pattern
     * matches.
     */
    void configureDestination(RabbitDestination destination) {
        DestinationPolicyMap policies = service.getDestinationPolicy();
        if (null != policies) {
            String physicalName = destination.getDestinationName();
            DestinationPolicyEntry policy = policies.getDestinationPolicyForName(getSimpleDestinationName(physicalName));
            if (null != policy) {
                policy.configure(destination);
            }
        }
    }

    private String getSimpleDestinationName(String physicalName){
        URL destUrl = URL.valueOf(physicalName);
        return destUrl.getParameter("exchange") + "://" +  destUrl.getParameter("routingKey");
    }

	@Override
	public void removeDestination(Destination destination) {
		String simpleName =  getSimpleDestinationName(destination.getDestinationName()); 
		// If the rebuilt name is empty, the full destination name is used as the store key
		// instead.
		if(!StringUtils.hasLength(simpleName)){
			simpleName = destination.getDestinationName();
		}
		try {
			persistenceAdapter.removeMessageStore(simpleName);
		} catch (IOException e) {
			// A failed store removal is only logged, so the caller goes on as though the
			// destination had been removed.
			LOG.error("Fail to remove destination: {}, due to {}", simpleName,  e);
		}
	}

	@Override
	public Collection<String> getDestinations() {
		try {
			// An IOException from the adapter is turned into an empty set, so callers cannot tell
			// "no destinations" apart from a read failure.
			return persistenceAdapter.getDestinations();
		} catch (IOException e) {
			return Collections.emptySet();
		}
	}

}
