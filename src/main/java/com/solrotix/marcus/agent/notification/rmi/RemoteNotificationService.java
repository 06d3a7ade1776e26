package com.solrotix.marcus.agent.notification.rmi;

import com.solrotix.marcus.agent.notification.EventFailureListener;
import com.solrotix.marcus.agent.notification.NotificationEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

public abstract class RemoteNotificationService implements IRMINotificationDisconnectListener, EventFailureListener {

	/**
	 * The logger is named after the concrete subclass.
	 */
	Logger log = Logger.getLogger(getClass()); 
	
	/** Used to send events to our local listeners */
	protected NotificationEmitter emitter = null;
	/** Used to manage our remote listeners (remote proxies for notifications from remote listeners) */
	protected RemoteListenerCache cache = null;
	/** The interface to register with proxies against. Subclasses must supply. */
	protected Class localInterfaceClass = null;
	/** If true notifications for this specific cache will be sent to the local listeners. If false
	  * notifications will need to be sent externally via the emitter.
	  */
	protected boolean cacheNotifiesLocally = true;
	
	/** If a remote listener disconnects or fails to receive a notification normally it would be removed
	  * and have to re-register to continue once the reconnection or failure was resolved.  In order to
	  * allow a failure without forcing the listener to start from scratch we only remove a listener after
	  * a certain number of failures within a certain period of time. The
	  * tracking and policy for removal is cached here
	  */
	Map<RemoteListenerHandle,RemovalPolicy> removalPolicyMap = new HashMap();
	
	/**
	 * emitter and cache stay null until a subclass assigns them, and nearly every method
	 * dereferences them.
	 */
	protected RemoteNotificationService(Class localInterfaceClass) {
		this.localInterfaceClass = localInterfaceClass;
	}
	
	public void registerLocalListener(Object localListener) {
		emitter.addListener(localListener, null);
	}
	
	public void unregisterLocalListener(Object localListener) {
		emitter.removeListener(localListener);
	}
	
	public void registerRemoteListener(RemoteListenerHandle handle) {
		registerRemoteListener(handle, null);
	}
	
	protected void registerRemoteListener(RemoteListenerHandle handle, Map props) {

		try {
			// Get stub
			IRMINotificationListener remoteListener = handle.getRemoteListener();			
			// Create local proxy and get it registered with notification emitter
			// set the listener to unregister the notification connection upon receiving stub disconnection
			Object localListener = RMINotificationListenerProxy.activateProxy(remoteListener, localInterfaceClass, this);
			// The policy and the cache entry are recorded only after the emitter accepts the
			// proxy. Any failure is logged and swallowed, so the caller gets no sign that
			// registration failed.
			emitter.addListener(localListener, props, this);
			// if the emitter successfully registers the listener, make note of the remote listener (handle)
			// in the removal policy map
			addPolicy(handle);
	
			// add the remote listener to our listener cache
			cache.addListener(handle, props);
			
		} catch (Throwable t) {
			log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
		}
	}
	
	public void unregisterRemoteListener(RemoteListenerHandle handle) {

		try {
			// remove the handle's removal policy
			removePolicy(handle);
			
			// remove the handle from the listener cache
			RemoteListenerHandle tempHandle = cache.removeListener(handle);
	
			// deactivate the cached handle (if it exists), its reference may differ from the handle parameter
			try {
				if (tempHandle != null) {
					tempHandle.deactivate();
				}
			} catch (Exception e) {
				log.warn("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(), e);
			}
	
			// If we aren't notifying local listeners directly, we need to unregister the proxied listener from the notification emitter
			if (!cacheNotifiesLocally) {

				// get the stub
				IRMINotificationListener remoteListener = handle.getRemoteListener();
				// look up our local proxy
				Object localListener = RMINotificationListenerProxy.getProxy(remoteListener);
	
				// if we have a corresponding proxy, get rid of it all
				if (localListener != null) {

					RMINotificationListenerProxy.deactivateProxy(remoteListener);
					// remove from policy
					removePolicy(RemoteListenerHandle.getEqualityChecker(remoteListener));
					// remove the proxy from the emitter
					emitter.removeListener(localListener);
				} 
			}
			
			// deactivate the handle (if it exists)
			try {
				if (handle != null) {
					handle.deactivate();
				}
			} catch (Exception e) {
				log.warn("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(), e);
			}
			
		} catch (Throwable t) {
			log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
		}
	}
	
	public int count() {
		// This counts every emitter listener, both local listeners and remote proxies.
		return emitter.count();
	}
	
	public void clear() {
		

		// clear out our local listeners we keep only references to those proxies, but might as well be nice 
		// and deactivate them and remove from the RMINotificationProxy map
		try {
			// Each cleanup block has its own guard, so cache.clear still runs if emptying the
			// emitter fails.
			removalPolicyMap.clear();
			List localListeners = emitter.removeAllListeners();
			if (localListeners != null) {
				Iterator iter = localListeners.iterator();
				while (iter.hasNext()) {
					try {
						IRMINotificationListener remoteListener = RMINotificationListenerProxy.getRemoteListener(iter.next());
						RMINotificationListenerProxy.deactivateProxy(remoteListener);
					} catch (IllegalArgumentException e) {
						// the local listener is not a proxy, so do nothing and keep going
					} catch (Throwable t) {
						log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
					}
				}
			}
		} catch (Throwable t) {
			log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
		}

		// let the cache clear itself out
		try {
			cache.clear();
		} catch (Throwable t) {
			log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
		}
	}
	
	public void assignUnassignedToNode() {
		cache.assignUnassignedToNode();
	}
	
	public void assignAllToNode() {
		cache.assignAllToNode();
		if (!cacheNotifiesLocally) {
			
			// no local cleanup is done here
		}
	}
	
	/** Stop the remote notification service. Clearing all listeners, proxies, etc */
	public void stop() {

		// stop the cache
		cache.stop();
		
		// if the cache does not notify locally, we also have to clear out our local listeners
		if (!cacheNotifiesLocally) {

			// clear out our local listeners we keep only references to those proxies, but might as well be nice 
			// and deactivate them and remove from the RMINotificationProxy map
			removalPolicyMap.clear();
			List localListeners = emitter.removeAllListeners();
			if (localListeners != null) {
				Iterator iter = localListeners.iterator();
				while (iter.hasNext()) {
					IRMINotificationListener remoteListener = remoteListenerOf(iter.next());
					// Non-proxy listeners give no remote listener and are skipped.
					if (remoteListener != null) {						
						RMINotificationListenerProxy.deactivateProxy(remoteListener);
					}
				}
			}
		}
	}
	
	/** Post notification. */
	public void sendNotification(int eventType, Object[] params) {
		// This overload always passes isStateChanged as false.
		emitter.sendNotification(eventType, params, false);
	}
	
	/** Post notification for all listeners */
	public void sendNotification(int eventType, Object[] params, boolean isStateChanged) {
		emitter.sendNotification(eventType, params, isStateChanged);
	}
	
	/**
	 * The following two methods (printRemoteListeners, and test)
	 * are specifically for testing and debugging purposes
	 */
	public String printRemoteListeners() {
	   
		StringBuffer buffer = new StringBuffer();
		buffer.append("<h3>Cached Listeners</h3>\n");
		buffer.append(cache.printListeners());
		buffer.append("\n");
		buffer.append("<h3>Registered Proxies</h3>\n");
		List remoteListeners = RMINotificationListenerProxy.getRemoteListenersForOwner(this);
		Iterator iter = remoteListeners.iterator();
		while (iter.hasNext()) {
			IRMINotificationListener registeredListener = (IRMINotificationListener)iter.next();
			buffer.append(RemoteListenerHandle.hostString(registeredListener)).append("\n");				
		}
		buffer.append("<h3>Local Listeners</h3>\n");
		boolean test = true;
		List list = emitter.getListeners();
		// This only checks that each proxy owned by this service is in the emitter. Extra emitter
		// listeners do not make the check fail.
		iter = remoteListeners.iterator();
		while (iter.hasNext()) {
			IRMINotificationListener registeredListener = (IRMINotificationListener)iter.next();
			if (!list.contains(RMINotificationListenerProxy.getProxy(registeredListener))) {
				test = false;
				break;
			}
		}
		if (test)
			buffer.append("The Nofification emitter contains all associated proxies.");
		else
			buffer.append("ERROR - The Nofification emitter does NOT contain all associated proxies.");
		buffer.append("\n");
		buffer.append("Notification Emitter contains " + list.size() + " in total.");
		return buffer.toString();
	}
	
	protected void listenerUnassigned(RemoteListenerHandle handle) {
		try {
			IRMINotificationListener remoteListener = handle.getRemoteListener();
			Object localListener = RMINotificationListenerProxy.getProxy(remoteListener);
			// drop the local proxy of a listener no longer assigned to this node
			if (localListener != null) {
				// The policy is cleared under both the stub-derived key and the given handle
				// before the proxy is discarded.
				removePolicy(RemoteListenerHandle.getEqualityChecker(remoteListener));
				RMINotificationListenerProxy.deactivateProxy(remoteListener);
				removePolicy(handle);
				emitter.removeListener(localListener);
			}
		} catch (Exception e) {
			log.error("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(), e);
		}
	}
	
	protected void listenerAssigned(RemoteListenerHandle handle, Map props) {
		try {
			// create a local proxy for the newly assigned listener and register it with the emitter
			IRMINotificationListener remoteListener = handle.getRemoteListener();
			// This matches registerRemoteListener, except that the cache is not touched because
			// the cache is the caller here.
			Object localListener = RMINotificationListenerProxy.activateProxy(remoteListener, localInterfaceClass, this);
			emitter.addListener(localListener, props, this);
			addPolicy(handle);
		} catch (Throwable t) {
			log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
		}
	}
	
    class RemovalPolicy {
    	
		int maxErrors = 3;
		long window = 20000;
		LinkedList errors = new LinkedList();
		
		public RemovalPolicy() {
			
		}
		
		public RemovalPolicy(int maxErrors, long window) {
			this.maxErrors = maxErrors;
			this.window = window;
		}

		/** Records a failure and returns true once maxErrors failures fall within the time window */
		public boolean onFailure() {

			long now = System.currentTimeMillis();
			// The newest failure goes to the front so expired entries can be trimmed from the
			// back, which holds the oldest.
			errors.addFirst(new Long(now));
			
			boolean remove = false;
			Long last = null;
			// Drops failures older than the window, stopping at the first one still inside it.
			// With the defaults (3 errors, 20000 ms) and failures at 0, 15000 and 25000 ms, the
			// one at 0 is dropped and 2 remain, so this returns false. Failures at 0, 5000 and
			// 12000 ms all stay, and the third returns true.
			while (last == null && !errors.isEmpty()) {
				Long candidate = (Long)errors.getLast();
				if (now - candidate.longValue() > window) {
					errors.removeLast();
				} else {
					last = candidate;
				}
			}
			if (last != null) {
				remove = errors.size() >= maxErrors;
			}
			return remove;
		}
	    
    }

    protected RemovalPolicy createPolicy() {
    	return new RemovalPolicy();
    }

    protected void removePolicy(RemoteListenerHandle handle) {
    	removalPolicyMap.remove(handle);
    }
    
    /**
     * Re-registering an existing handle keeps its policy, so earlier failures still count toward
     * removal.
     */
    protected RemovalPolicy addPolicy(RemoteListenerHandle handle) {
    	RemovalPolicy policy = removalPolicyMap.get(handle);
    	if (policy == null) {
    		policy = createPolicy();
    		removalPolicyMap.put(handle, policy);
    	}
    	return policy;
    }
    
	protected RemovalPolicy _policy(RemoteListenerHandle handle) {
		return removalPolicyMap.get(handle);
	}
    
	@Override
	public void listenerDisconnected(IRMINotificationListener remoteListener) {
		
		RemoteListenerHandle handle = RemoteListenerHandle.getEqualityChecker(remoteListener);
		RemovalPolicy policy = _policy(handle);
		// A listener with no policy is removed on its first disconnect, while a listener with a
		// policy survives until it reaches maxErrors failures within the window.
		if (policy == null || policy.onFailure()) {
			removePolicy(handle);
			emitter.removeListener(RMINotificationListenerProxy.getProxy(remoteListener));
			// The cache returns the handle it actually stored, which may be a different object
			// from the stub-derived key, so it is that stored handle that gets deactivated.
			RemoteListenerHandle realHandle = cache.removeListener(handle);
			try {
				if (realHandle != null) {
					realHandle.deactivate();
				}
			} catch (Exception e) {
				log.warn("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(), e);
			}
			RMINotificationListenerProxy.deactivateProxy(remoteListener);
		}
	}

	@Override
	public void eventFailed(Object listener, Throwable t) {
		// map the listener (proxy) back to its remote listener; non-proxy listeners are ignored
		IRMINotificationListener remoteListener =remoteListenerOf(listener);
		if (remoteListener != null) {
			RemoteListenerHandle handle = RemoteListenerHandle.getEqualityChecker(remoteListener);
			RemovalPolicy policy = _policy(handle);
			// The same rule as for disconnects applies here: with no policy the first failed
			// delivery removes the listener.
			if (policy == null || policy.onFailure()) {
				removePolicy(handle);
				// As on a disconnect, the handle the cache stored is the one deactivated.
				RemoteListenerHandle realHandle = cache.removeListener(handle);
				try {
					if (realHandle != null) {
						realHandle.deactivate();
					}
				} catch (Exception e) {
					log.warn("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(), e);
				}
				// The proxy is only dropped here when the cache does not notify locally.
				if (!cacheNotifiesLocally) {
					Object localListener = RMINotificationListenerProxy.getProxy(remoteListener);
					if (localListener != null) {				
						RMINotificationListenerProxy.deactivateProxy(remoteListener);
						emitter.removeListener(localListener);
					}
				}
			}
		}
	}

	/**
	 * This method test the integrity of the notification system
	 * to ensure all registered remote listeners are actually registered with an associated
	 * local (proxy) listener. And that all local listeners are actually referenced by an existing
	 * remote listener, i.e. all registrations are active registrations from existing/connected
	 * remote objects.
	 */
	public boolean test(IRMINotificationDisconnectListener owner) {
		
		// build list of remote listeners from our addressable cache
		List cachedRemoteListeners = new ArrayList();
		List handles = cache.getListeners();
		if (handles != null) {
			Iterator iter = handles.iterator();
			while (iter.hasNext()) {
				RemoteListenerHandle handle = (RemoteListenerHandle)iter.next();
				try {
					cachedRemoteListeners.add(handle.getRemoteListener());
				} catch (Exception e) {
					log.error("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(), e);
				}
			}
		}
		
		
		// get the list of registered remote listeners from RMINotificationListenerProxy
		List monitoredRemoteListeners = RMINotificationListenerProxy.getRemoteListenersForOwner(owner);

		// compare cached to monitored, element by element in order
		boolean test = compareLists(cachedRemoteListeners, monitoredRemoteListeners);
		
		// lastly ensure that the notification emitter has all the correct listeners
		// Assumes notification emitter contains ONLY this list of listeners
		List allLocalListeners = emitter.getListeners();
		List receivingListeners = new ArrayList();
		Iterator iter = allLocalListeners.iterator();
		while (iter.hasNext()) {
			IRMINotificationListener remoteListener = 
				remoteListenerOf(iter.next());
			// we are checking for only proxy listeners, ignore all others
			if (remoteListener != null) {
				receivingListeners.add(remoteListener);
			}
		}
		
		// The check passes only if the cache, the proxy registry and the emitter's proxies all
		// hold the same remote listeners in the same order.
		test &= compareLists(cachedRemoteListeners, receivingListeners);
		
		return test;

		
	}
	
	private boolean compareLists(List list1, List list2) {

		// lists must be of equal size and hold equal elements in the same order
		boolean test = list1.size() == list2.size();
		for (int i = 0; test && i < list1.size(); i++) {
			if (!(test &= list1.get(i).equals(list2.get(i))))
				break;
		}
		return test;
	}
	

	/**
	 * @return the remote listener behind a proxy that RMINotificationListenerProxy made, null
	 *         for a local listener
	 */
	private static IRMINotificationListener remoteListenerOf(Object listener) {
		try {
			return RMINotificationListenerProxy.getRemoteListener(listener);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
