/*
 * Keeps listener registrations in the cluster's distributed state under one category. Each is
 * stored under a GUID and records the node that owns it, or "UNASSIGNED". This node claims
 * registrations with addListener and assignToNode, and stop hands them back. Change callbacks tell
 * the service when a registration becomes owned by this node or is removed. On a membership
 * change, the master replica passes dead nodes' registrations back to the service to be registered
 * again.
 */
package com.solrotix.marcus.agent.notification.rmi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.jboss.ha.framework.interfaces.ClusterNode;
import org.jboss.ha.framework.interfaces.DistributedReplicantManager;
import org.jboss.ha.framework.interfaces.DistributedState;
import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.logging.Logger;
import org.jboss.util.id.GUID;

public class DistributedStateRemoteListenerCache extends RemoteListenerCache implements DistributedState.DSListenerEx, HAPartition.AsynchHAMembershipListener
{
	// -------------------------------------------------------------- Fields
	protected static Logger log = Logger.getLogger(DistributedStateRemoteListenerCache.class);

	DistributedReplicantManager drm = null;
	DistributedState ds = null;
	String category = null;
	String nodeName = null;
	/**
	 * Key that every node adds to the replicant manager so that one replica can be chosen as
	 * master.
	 */
	String drmKey = null;
	/**
	 * Always true when the constructor reads it, so the membership listener is always registered.
	 */
	boolean handleMembershipChange = true;
	HAPartition partition;

	// -------------------------------------------------------------- Constructors
	public DistributedStateRemoteListenerCache(RemoteNotificationService service, HAPartition partition, String keyPrefix, boolean notifyLocally)
	{
		super(service, notifyLocally);
		this.category = keyPrefix;
		this.partition = partition;
		nodeName = this.partition.getNodeName();

		drm = partition.getDistributedReplicantManager();
		drmKey = "DistributedStateRemoteListenerCache:" + category;
		try {
			// Makes this node a replicant of drmKey; a failure is only logged, and isMasterNode
			// retries the add.
			drm.add(drmKey, drmKey);
		} catch (Exception e) {
			log.error("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(), e);				
		}

		ds = partition.getDistributedStateService();

		// The listeners are registered last, so callbacks only arrive once drm and ds are set.
		ds.registerDSListenerEx(category, this);
		if (handleMembershipChange)
			this.partition.registerMembershipListener(this);
	}

	public DistributedStateRemoteListenerCache(RemoteNotificationService service, HAPartition partition, String keyPrefix)
	{
		this(service, partition, keyPrefix, true);
	}

	// -------------------------------------------------------------- Methods
	public String addListener(RemoteListenerHandle handle, Map props) throws Exception
	{		
		HandleRegistration reg = null;
		// A handle that is already registered keeps its GUID and is reclaimed by this node instead
		// of being added a second time.
		String guid = findListener(handle);
		if (guid != null) {
			reg = _get(guid);
			reg.nodeName = nodeName;
		} else {
			guid = GUID.asString();
			reg = new HandleRegistration(handle, nodeName, props);
		}

		// The change only takes effect once the registration is written back.
		_set(guid, reg);

		return guid;
	}

	public RemoteListenerHandle removeListener(RemoteListenerHandle handle)
	{
		try {
			String guid = findListener(handle);
			// Returns null both when the handle is not found and when removal fails.
			if (guid == null) {
				return null;
			}

			log.debug("Removing " + category + " listener from Node '" + nodeName + "'");

			HandleRegistration reg = _remove(guid);
			return reg.handle;
		} catch(Exception e) {
			log.warn("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(), e);
			return null;
		}
	}

	//	 -------------------------------------------------------------- DistributedState methods
	protected HandleRegistration _get(Serializable key)
	{
		return (HandleRegistration)ds.get(category, key);
	}

	protected HandleRegistration _remove(Serializable key) throws Exception
	{
		return (HandleRegistration)ds.remove(category, key);
	}

	protected void _set(Serializable key, Serializable value)
	{
		try {
			ds.set(category, key, value);
		} catch (Exception ex) {
			log.error("Caught " + ex.getClass().getName() + ", with message: " + ex.getMessage(), ex);
		}
	}

	protected String[] _getAllKeys()
	{	
		String[] keys = null;
		boolean done = false;

		// Retries until the keys are copied without a concurrent change. A null collection becomes
		// an empty array, so callers can loop without a null check.
		while (done == false) {
			try {
				Collection keyCollection = ds.getAllKeys(category);
				if (keyCollection != null) {
					keys = (String[])keyCollection.toArray(new String[keyCollection.size()]);
				} else {
					keys = new String[0];
				}
				done = true;
			} catch (ConcurrentModificationException cme) {
				// state changed while copying, try again
			}
		}

		return keys;
	}

	protected HandleRegistration[] _getAllValues()
	{
		HandleRegistration[] values = null;
		boolean done = false;

		while (done == false) {
			try {
				Collection valueCollection = ds.getAllValues(category);
				if (valueCollection != null) {
					values = (HandleRegistration[])valueCollection.toArray(new HandleRegistration[valueCollection.size()]);
				} else {
					values = new HandleRegistration[0];
				}
				done = true;
			} catch (ConcurrentModificationException cme) {
				// state changed while copying, try again
			}
		}

		return values;
	}

	public String findListener(RemoteListenerHandle handle)
	{
		String guid = null;		
		String[] keys = _getAllKeys();
		for (int index = 0; index < keys.length; ++index) {
			// The entry can be null if its key was removed after the keys were read, so it is
			// skipped.
			HandleRegistration reg = _get(keys[index]);
			if ((reg != null) && reg.handle.equals(handle)) {
				guid = keys[index];
				break;
			}
		}

		return guid;
	}

	/**
	 * With all true, every registration is claimed; otherwise only the unassigned ones. For
	 * example, with owners A, UNASSIGNED and this node, all=false claims one and returns its
	 * handle. An error on one key is logged and that key is skipped.
	 */
	public List assignToNode(boolean all)
	{
		List listeners = new ArrayList();
		String[] keys = _getAllKeys();
		if (log.isDebugEnabled()) {
			log.debug("Assigning " + ((keys != null) ? keys.length : 0) + "  " + category + " Remote Listeners to Node '" + nodeName + "'");
		}
		for (int i = 0; i < keys.length; ++i) {
			try {
				String key = keys[i];
				HandleRegistration reg = _get(key);
				if ((reg != null) && (all || reg.nodeName.equals("UNASSIGNED"))) {
					reg.nodeName = nodeName;
					_set(key, reg);
					listeners.add(reg.handle);
				}
			} catch (Throwable t) {
				log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
			}
		}

		return listeners;
	}

	/**
	 * Releases this node's registrations so that other nodes can claim them.
	 */
	public void stop()
	{
		if (handleMembershipChange)
			partition.unregisterMembershipListener(this);

		String[] keys = _getAllKeys();

		if (keys != null) {

			for (int i = 0; i < keys.length; ++i) {

				try {
					String key = keys[i];
					HandleRegistration reg = _get(key);
					// Only the registrations released by this node are written back.
					if (reg != null && reg.nodeName.equals(nodeName)) {
						reg.nodeName = "UNASSIGNED";
						_set(key, reg);
					}
				} catch (Throwable t) {
					log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
				}
			}
		}

		// The state listener is removed only after the releasing writes have been made.
		ds.unregisterDSListenerEx(category, this);
	}

	/**
	 * Removes every key in the category, including those owned by other nodes.
	 */
	public void clear()
	{
		log.debug("Clearing " + category + " listeners from Node '" + nodeName + "'");
		String[] keys = _getAllKeys();
		for (int i = 0; i < keys.length; ++i) {
			try {
				_remove(keys[i]);
			} catch (Throwable t) {
				log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
			}
		}
	}

	public List<HandleRegistration> getRegistrations()
	{
		HandleRegistration[] regs = _getAllValues();
		ArrayList<HandleRegistration> list = new ArrayList<HandleRegistration>();
		list.addAll(Arrays.asList(regs));
		return list;
	}

	// -------------------------------------------------------------- DSListenerEx methods
	// These signals are relayed to the service layer

	public void keyHasBeenRemoved(String category, Serializable key, Serializable value, boolean locallyModified)
	{
		try {
			if (this.category.equals(category)) {
				if (log.isDebugEnabled()) {
					log.debug("keyHasBeenRemoved(" + category + ", " + key + ", " + value + ", " + locallyModified);
				}

				// A change made on this node is relayed only when notifyLocally is set.
				if (!locallyModified || notifyLocally) {
					RemoteListenerHandle handle = ((HandleRegistration)value).handle;
					service.listenerUnassigned(handle);
				}
			}
		} catch (Exception ex) {
			log.error("Caught " + ex.getClass().getName() + ", with message: " + ex.getMessage());
		}
	}

	public void valueHasChanged(String category, Serializable key, Serializable value, boolean locallyModified)
	{
		if (this.category.equals(category)) {
			if (log.isDebugEnabled()) {
				log.debug("valueHasChanged(" + category + ", " + key + ", " + value + ", " + locallyModified);
			}

			if (!locallyModified || notifyLocally) {
				HandleRegistration reg = (HandleRegistration)value;
				// Only a registration now owned by this node is reported as assigned.
				if(reg.nodeName.equals(nodeName)) {
					service.listenerAssigned(reg.handle, reg.props);
				}
				if(reg.nodeName.startsWith("UNASSIGNED")) {
				}
			}
		}
	}

	protected boolean isMasterNode()
	{
		// Adds the key again if this node is not a replicant, for example after the add in the
		// constructor failed.
		if (drm.lookupLocalReplicant(drmKey) == null) {
			try {
				drm.add(drmKey, drmKey);
			} catch (Exception e) {
				log.error("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(), e);
			}
		}

		return drm.isMasterReplica(drmKey);		
	}

	// -------------------------------------------------------------- AsynchHAMembershipListener methods
	public void membershipChanged(Vector deadMembers, Vector newMembers, Vector allMembers)
	{
		// Only the master replica reassigns, so a dead node's listeners are handled by one node.
		if (isMasterNode()) {
			Set deadMemberNames = new HashSet();
			Iterator deadMemberIterator = deadMembers.iterator();
			while (deadMemberIterator.hasNext()) {
				Object object = deadMemberIterator.next();
				// Names come from ClusterNode.getName, or from toString otherwise, so that they
				// can be matched against the stored node names.
				if (object instanceof ClusterNode) {
					deadMemberNames.add(((ClusterNode)object).getName());
				} else {
					deadMemberNames.add(object.toString());
				}
			}

			String[] keys = _getAllKeys();
			for (int i = 0; i < keys.length; ++i) {
				String key = keys[i];
				HandleRegistration reg = _get(key);
				if (reg != null) {
					RemoteListenerHandle handle = reg.handle;
					if (deadMemberNames.contains(reg.nodeName)) {
						log.info("Dead member detected, reassigning " + category + " Listeners to Master node.");
						try {
							// The service is asked to register the listener again; a failure is
							// logged and the loop continues with the other handles.
							service.registerRemoteListener(reg.handle);
						} catch (Exception e) {
							log.warn("Could not reassign Remote Listener \"" + handle + "\" to master node", e);
						}
					}
				}
			}
		}
	}
}
