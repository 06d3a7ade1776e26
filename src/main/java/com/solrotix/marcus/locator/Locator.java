/*
 * Declares the EJB local view for resolving ResourceName values into Resource collections,
 * ResourceTree hierarchies, display names and RemoteReference handles. Most queries declare
 * NameNotFoundException for a name that cannot be resolved. Several queries come in pairs where
 * the second form adds a scope or root ResourceName to the test name.
 */
package com.solrotix.marcus.locator;

import com.solrotix.marcus.devices.AudioVideoDevice;
import com.solrotix.marcus.devices.DeviceHost;
import com.solrotix.marcus.devices.MediaStorageDevice;
import com.solrotix.marcus.locator.remoting.RemoteReference;

import java.util.Collection;

import javax.ejb.Local;

/**
 * Marks this as an EJB local business interface, reachable by clients in the same container rather
 * than by remote ones.
 */
@Local
public interface Locator
{
	public Collection<Resource> ancestors(ResourceName test) throws NameNotFoundException;
	
	public Collection<Resource> children(ResourceName scope, ResourceName root) throws NameNotFoundException;

	public Collection<Resource> children(ResourceName root) throws NameNotFoundException;
	
	public String getDisplayName(ResourceName name) throws NameNotFoundException;

	public Collection<ResourceName> listDomains();
	
	public Collection<ResourceName> listDomains(ResourceName test);

	public Collection<Resource> listGroups() throws NameNotFoundException;
	
	public Collection<Resource> listGroups(ResourceName test) throws NameNotFoundException;
	

	public String getShortDisplayName(ResourceName name) throws NameNotFoundException;

	public boolean has(ResourceName test);

	public boolean has(ResourceName scope, ResourceName test);

	/**
	 * Returns all device hosts that match the specified resource name pattern.
	 * 
	 * @param	test	Resource name pattern.
	 * 
	 * @return	A collection of matching device host resources.
	 * 
	 * @throws NameNotFoundException If the name could not be resolved.
	 */
	
	public Collection<Resource> listDeviceHosts(ResourceName test) throws NameNotFoundException;
	
	public Collection<Resource> listStorageDevices(ResourceName test) throws NameNotFoundException;
	
	public Collection<Resource> listAudioVideoDevices(ResourceName test) throws NameNotFoundException;

	public Collection<Resource> listDevices(ResourceName test) throws NameNotFoundException;

	public Collection<Resource> listPlayDevices(ResourceName test) throws NameNotFoundException;

	public Collection<Resource> listRecordDevices(ResourceName test) throws NameNotFoundException;
	
	/**
	 * The referent type here is only bounded by ResourceReference; the typed lookups below fix it
	 * to DeviceHost, MediaStorageDevice or AudioVideoDevice, so callers need no cast.
	 */
	public RemoteReference<ResourceName, ? extends ResourceReference> lookup(ResourceName test) throws NameNotFoundException;
	
	public RemoteReference<ResourceName, DeviceHost> lookupDeviceHost(ResourceName test) throws NameNotFoundException;

	public RemoteReference<ResourceName, MediaStorageDevice> lookupStorageDevice(ResourceName test)
		throws NameNotFoundException;

	public RemoteReference<ResourceName, AudioVideoDevice> lookupAudioVideoDevice(ResourceName test)
		throws NameNotFoundException;
	
	/**
	 * Like listDomains and has, this declares no checked exception, so a test that resolves to
	 * nothing cannot be signalled by NameNotFoundException.
	 */
	public Collection<Resource> matches(ResourceName test);

	public Collection<Resource> matches(ResourceName scope, ResourceName test);

	public Resource parent(ResourceName child) throws NameNotFoundException;
	
	public ResourceTree getHierarchy(ResourceName test) throws NameNotFoundException;

	public ResourceTree getHierarchy(ResourceName test, ResourceName root) throws NameNotFoundException;

	/**
	 * The provider, device host, storage and audio-video hierarchy methods each take only a root
	 * name, unlike getHierarchy, which is driven by a test name.
	 */
	public ResourceTree getProviderHierarchy(ResourceName root) throws NameNotFoundException;

	public ResourceTree getDeviceHostHierarchy(ResourceName root) throws NameNotFoundException;

	
	public ResourceTree getStorageDeviceHierarchy(ResourceName root) throws NameNotFoundException;

	public ResourceTree getAudioVideoDeviceHierarchy(ResourceName root) throws NameNotFoundException;
}
