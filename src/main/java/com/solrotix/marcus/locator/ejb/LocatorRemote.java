package com.solrotix.marcus.locator.ejb;

import com.solrotix.marcus.client.ejb.IHAReconnectingBase;
import com.solrotix.marcus.devices.AudioVideoDevice;
import com.solrotix.marcus.devices.DeviceHost;
import com.solrotix.marcus.devices.MediaStorageDevice;
import com.solrotix.marcus.locator.NameNotFoundException;
import com.solrotix.marcus.locator.Resource;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceReference;
import com.solrotix.marcus.locator.ResourceTree;
import com.solrotix.marcus.locator.remoting.RemoteReference;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.Remote;

/**
 * Remote view of the locator. Every method declares RemoteException, so callers must handle
 * transport failure alongside any NameNotFoundException.
 */
@Remote()
public interface LocatorRemote extends java.rmi.Remote, IHAReconnectingBase
{
	/** Lists all parent Resources above the named Resource (inclusive of the named Resource)
	 * @param name - the root ResourceName where to begin listing
	 * @return Collection of Resources above and including the named Resource
	 */
	Collection<Resource> ancestors(ResourceName name) throws NameNotFoundException, RemoteException;

	/** Lists all direct children of the resource name (not inclusive of the named Resource) that
	 * match the specified pattern
	 * @param name - the root ResourceName where to begin listing translated to direct children
	 * @param resourcePattern - a pattern of values to match
	 * @return Collection of the direct children of the named Resource
	 * @throws NameNotFoundException
	 * @throws RemoteException
	 */
	Collection<Resource> children(ResourceName name, ResourceName resourcePattern) throws NameNotFoundException, RemoteException;

	/** Lists all direct children of the Resource name (not inclusive of the named Resource)
	 * @param name - the root ResourceName where to begin listing translated to direct children
	 * @return Collection of the direct children of the named Resource
	 */
	Collection<Resource> children(ResourceName name) throws NameNotFoundException, RemoteException;

	/** Gets a simple display name from the ResourceName
	 * @param name - the name for which to get a display name
	 * @return String - a representative display name
	 */
	String getDisplayName(ResourceName name) throws NameNotFoundException, RemoteException;
	
	/** Gets a short, more technical display name from the ResourceName
	 * @param name - the name for which to get a display name
	 * @return String - a representative short display name
	 */	
	String getShortDisplayName(ResourceName name) throws NameNotFoundException, RemoteException;

	/** Lists registered domains - a root iteration of all Domains known by ResourceName instances
	 */
	Collection<ResourceName> listDomains() throws RemoteException;

	/** Lists registered domains that match the specified pattern
	 * @param pattern - a ResourceName containing at least the domain value to match, or a single "*" for all
	 */
	Collection<ResourceName> listDomains(ResourceName pattern) throws RemoteException;

	/** Lists all Groups - a root iteration of all Group ResourceName instances
	 */
	Collection<Resource> listGroups() throws NameNotFoundException, RemoteException;

	/** Lists all Groups matching the specified pattern - an iteration of all Group matching
	 * ResourceName instances
	 * @param pattern - a ResourceName containing at least the group value to match, or a single "*" for all
	 */
	Collection<Resource> listGroups(ResourceName pattern) throws NameNotFoundException, RemoteException;

	/** Determines if there is a Resource represented by the specified ResourceName
	 * @param name - the ResourceName to fetch and to check if exists
	 * @return boolean - true if there is a resource represented, false if not
	 */
	boolean has(ResourceName name) throws RemoteException;

	/** Determines if there is a Resource matching the value of the specified name
	 * @param name - the ResourceName to fetch and check if exists
	 * @param pattern - a pattern of values to match
	 * @return boolean - true if a matching resource exists, false if not
	 */
	boolean has(ResourceName name, ResourceName pattern) throws RemoteException;

	/** Returns a Collection of Resource instances (of any type) that match the specified pattern for ResourceName
	 * @param pattern - a LocatorName representing the resource pattern to be searched
	 */
	Collection<Resource> matches(ResourceName pattern) throws RemoteException;

	/**
	 * Matches resources against a name and a pattern together. Like the one-argument form, it
	 * declares only RemoteException, so an unknown name never surfaces here as
	 * NameNotFoundException.
	 */
	Collection<Resource> matches(ResourceName name, ResourceName pattern) throws RemoteException;

	/**
	 * Lists devices below the given parent. May raise NameNotFoundException for the parent.
	 */
	Collection<Resource> listDevices(ResourceName parent) throws NameNotFoundException, RemoteException;

	/** Gets the parent Resource of the named Resource
	 * @param name - the ResourceName whose parent is requested
	 * @return Resource - the parent of the named Resource
	 */
	Resource parent(ResourceName name) throws NameNotFoundException, RemoteException;
	
	/**
	 * Each typed listing below takes the parent where listing begins and may raise
	 * NameNotFoundException for that parent. LocatorWS publishes the same five operations under
	 * the same names.
	 */
	Collection<Resource> listDeviceHosts(ResourceName parent) throws NameNotFoundException, RemoteException;
	Collection<Resource> listStorageDevices(ResourceName parent) throws NameNotFoundException, RemoteException;
	Collection<Resource> listAudioVideoDevices(ResourceName parent) throws NameNotFoundException, RemoteException;
	Collection<Resource> listPlayDevices(ResourceName parent) throws NameNotFoundException, RemoteException;
	Collection<Resource> listRecordDevices(ResourceName parent) throws NameNotFoundException, RemoteException;

	/**
	 * The wildcard result only promises some ResourceReference subtype. Callers needing a
	 * DeviceHost, MediaStorageDevice or AudioVideoDevice reference should use the typed lookups
	 * below rather than cast.
	 */
	RemoteReference<ResourceName,? extends ResourceReference> lookup(ResourceName objectKey) throws NameNotFoundException, RemoteException;
	/**
	 * Typed lookups return references bound to one device type, all keyed by ResourceName.
	 */
	RemoteReference<ResourceName,DeviceHost> lookupDeviceHost(ResourceName objectKey) throws NameNotFoundException, RemoteException;
	RemoteReference<ResourceName,MediaStorageDevice> lookupStorageDevice(ResourceName objectKey) throws NameNotFoundException, RemoteException;
	RemoteReference<ResourceName,AudioVideoDevice> lookupAudioVideoDevice(ResourceName objectKey) throws NameNotFoundException, RemoteException;

	/** Builds a tree structure of all resources at and below the specified resource
	 * @param parent The parent wherein to begin constructing a hierarchy
	 * @return ResourceTree - a tree of resources for the parent plus children
	 */
	ResourceTree getHierarchy(ResourceName parent) throws NameNotFoundException, RemoteException;
		
	/** Builds a tree structure of all resources at and below the specified resource that match the
	 * specified pattern
	 * @param parent The parent wherein to begin constructing a hierarchy
	 * @return ResourceTree - a tree of resources for the parent plus children
	 */
	ResourceTree getHierarchy(ResourceName parent, ResourceName pattern) throws NameNotFoundException, RemoteException;
		
	/** Builds a tree structure of the providers at and below the specified resource
	 * @param parent The parent wherein to begin constructing a hierarchy
	 * @return ResourceTree - a tree of resources for the parent plus children
	 */
	ResourceTree getProviderHierarchy(ResourceName parent) throws NameNotFoundException,RemoteException;
		
	/**
	 * The three typed hierarchy builders below match the operations of the same names in
	 * EListSourcesWS, with RemoteException added. The parent is the root of the returned tree.
	 */
	ResourceTree getDeviceHostHierarchy(ResourceName parent)  throws NameNotFoundException,RemoteException;
		
	ResourceTree getStorageDeviceHierarchy(ResourceName parent) throws NameNotFoundException, RemoteException;
		
	ResourceTree getAudioVideoDeviceHierarchy(ResourceName parent) throws NameNotFoundException, RemoteException;

}
