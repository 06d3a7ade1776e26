package com.solrotix.marcus.agent.notification.rmi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * An abstract class which represents the base functionality that a 
 * remote listener cache must provide.
 * 
 */
public abstract class RemoteListenerCache {

	private static Logger log = Logger.getLogger(RemoteListenerCache.class);
	
	/**
	 * A static string used to identify a remote listener whose corresponding
	 * data store entry has not yet been assigned to a handler node.
	 */
	protected static final String UNASSIGNED_NODE = "UNASSIGNED";
	
	protected RemoteNotificationService service = null;
	boolean notifyLocally = true;

	/**
	 * Constructor.
	 * 
	 * @param service
	 */
	public RemoteListenerCache(RemoteNotificationService service, boolean notifyLocally) {
		this.service = service;
		this.notifyLocally = notifyLocally;
	}
	
	/**
	 * Adds a given listener to the cache.
	 * 
	 * @param listener
	 * @param properties
	 * @return
	 */
	public abstract String addListener(RemoteListenerHandle listener, Map properties) throws Exception;
	
	/**
	 * Removes a given listener from the cache.
	 * 
	 * @param listener
	 * @return
	 */
	public abstract RemoteListenerHandle removeListener(RemoteListenerHandle listener);
	
	/**
	 * Clears the cache of all listeners.
	 */
	public abstract void clear();
	
	/**
	 * Finds a listener in the cache.  Returns the name of the MARCuS 
	 * node in the cluster that is responsible for this listener or 
	 * null if the listener is not found in the cache. 
	 * 
	 * @param listener
	 * @return
	 */
	public abstract String findListener(RemoteListenerHandle listener);
	
	/**
	 * Returns a list of RemoteListenerHandles that have been assigned
	 * to this node.
	 * 
	 * @return
	 */
	public List assignUnassignedToNode() {
		return assignToNode(false);
	}
	
	/**
	 * Returns a list of RemoteListenerHandles that have been assigned
	 * to this node.  Includes listeners that have been previously assigned
	 * to this node and to another node.
	 * 
	 * @return
	 */
	public List assignAllToNode() {
		return assignToNode(true);
	}
	
	protected abstract List assignToNode(boolean includePreviouslyAssigned);
	
	/**
	 * Stops the cache.
	 */
	public abstract void stop();
	
	/**
	 * Returns a list of remote listener registrations that are 
	 * maintained in the cache.
	 * 
	 * @return
	 */
	public abstract List<HandleRegistration> getRegistrations();
	
	/**
	 * Returns a list of registered remote listener handles.
	 * 
	 * @return
	 */
	public List getListeners() {
		
		List listeners = new ArrayList();
		List regs = getRegistrations();

		Iterator it = regs.iterator();
		while (it.hasNext()) {
			listeners.add(((HandleRegistration) it.next()).handle);
		}
		
		return listeners;
	}
	
	/**
	 * Returns a string representation of the listeners 
	 * that are registered in the cache.
	 * 
	 * @return
	 */
	public String printListeners() {
		StringBuffer buffer = new StringBuffer();
		List listeners = getRegistrations();

		try {
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				HandleRegistration reg = (HandleRegistration) it.next();
				buffer.append(reg.handle.hostString()).append("\n");
			}
		} catch (Exception ex) {
			log.error("Caught " + ex.getClass().getName() + ", with message: " + ex.getMessage(), ex);
		}

		return buffer.toString();
	}

	public boolean isNotifyLocally() {
		return notifyLocally;
	}
}
