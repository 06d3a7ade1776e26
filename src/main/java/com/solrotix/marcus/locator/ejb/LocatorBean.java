/*
 * Answers locator queries from remote and web service clients by forwarding each call to the
 * locator service MBean through a proxy that is built on first use and then reused. Most methods
 * pass their arguments through unchanged. The two-name children and getHierarchy overloads swap
 * their arguments before the call. ancestors copies the service's list and appends a resource
 * built from two more service calls. If the proxy cannot be built, whichever business method
 * triggered it throws IllegalStateException.
 */
package com.solrotix.marcus.locator.ejb;

import com.solrotix.marcus.devices.AudioVideoDevice;
import com.solrotix.marcus.devices.DeviceHost;
import com.solrotix.marcus.devices.MediaStorageDevice;
import com.solrotix.marcus.locator.LocatorServiceMBean;
import com.solrotix.marcus.locator.NameNotFoundException;
import com.solrotix.marcus.locator.Resource;
import com.solrotix.marcus.locator.ResourceImpl;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceReference;
import com.solrotix.marcus.locator.ResourceTree;
import com.solrotix.marcus.locator.remoting.RemoteReference;

import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.Stateless;
import javax.jws.WebService;
import javax.management.ObjectName;

import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanServerLocator;

/**
 * The locator's session bean: its remote and web service views hand each call to the locator
 * service (marcus:service=Locator). Those views take the root first where the service takes it
 * second (children, getHierarchy), and their ancestors include the named resource.
 */
@Stateless
@WebService(endpointInterface = "com.solrotix.marcus.locator.ejb.LocatorWS", targetNamespace = LocatorWS.NAMESPACE,
	serviceName = "LocatorBeanService")
public class LocatorBean implements LocatorRemote, LocatorWS
{
	/** The name of the locator service the bean hands its calls to. */
	public static final String LOCATOR_SERVICE = "marcus:service=Locator";

	/**
	 * Cached proxy, null until locator() first succeeds; each pooled bean instance builds its own.
	 */
	private LocatorServiceMBean locator;

	/** The service's proxy, made on the first call: making one asks the MBean server for its info. */
	private LocatorServiceMBean locator()
	{
		// If building the proxy fails, the field stays null, so the next call tries again.
		if (locator == null)
		{
			try
			{
				// Both a malformed service name from ObjectName and a failure inside
				// MBeanProxy.get land in the catch below.
				locator = (LocatorServiceMBean) MBeanProxy.get(LocatorServiceMBean.class, new ObjectName(LOCATOR_SERVICE),
					MBeanServerLocator.locateJBoss());
			}
			catch (Exception e)
			{
				// Unchecked, so the business methods need not declare it; the original failure is
				// kept as the cause.
				throw new IllegalStateException("No locator service " + LOCATOR_SERVICE, e);
			}
		}
		return locator;
	}

	public Collection<Resource> ancestors(ResourceName name) throws NameNotFoundException
	{
		// Copied into a new ArrayList so the add below changes only this copy, never the
		// collection the service returned.
		Collection<Resource> ancestors = new ArrayList<Resource>(locator().ancestors(name));
		// Goes last, after the service's ancestors; the two display-name calls each hit the
		// service and can throw NameNotFoundException for an unknown name.
		ancestors.add(new ResourceImpl(getShortDisplayName(name), getDisplayName(name), name));
		return ancestors;
	}

	public Collection<Resource> children(ResourceName name, ResourceName resourcePattern) throws NameNotFoundException
	{
		// Swapped on purpose: the service takes the pattern first and the parent second.
		return locator().children(resourcePattern, name);
	}

	public Collection<Resource> children(ResourceName name) throws NameNotFoundException
	{
		return locator().children(name);
	}

	public String getDisplayName(ResourceName name) throws NameNotFoundException
	{
		return locator().getDisplayName(name);
	}

	public String getShortDisplayName(ResourceName name) throws NameNotFoundException
	{
		return locator().getShortDisplayName(name);
	}

	public Collection<ResourceName> listDomains()
	{
		return locator().listDomains();
	}

	public Collection<ResourceName> listDomains(ResourceName pattern)
	{
		return locator().listDomains(pattern);
	}

	public Collection<ResourceName> listDomainsMatching(ResourceName pattern)
	{
		// Gives the same result as listDomains(pattern), since it goes through that overload to
		// the service.
		return listDomains(pattern);
	}

	public Collection<Resource> listGroups() throws NameNotFoundException
	{
		return locator().listGroups();
	}

	public Collection<Resource> listGroups(ResourceName pattern) throws NameNotFoundException
	{
		return locator().listGroups(pattern);
	}

	public Collection<Resource> listGroupsMatching(ResourceName pattern) throws NameNotFoundException
	{
		// Gives the same result as listGroups(pattern), through that overload.
		return listGroups(pattern);
	}

	public boolean has(ResourceName name)
	{
		return locator().has(name);
	}

	public boolean has(ResourceName name, ResourceName pattern)
	{
		return locator().has(name, pattern);
	}

	public Collection<Resource> matches(ResourceName pattern)
	{
		return locator().matches(pattern);
	}

	public Collection<Resource> matches(ResourceName name, ResourceName pattern)
	{
		return locator().matches(name, pattern);
	}

	public Collection<Resource> listDevices(ResourceName parent) throws NameNotFoundException
	{
		return locator().listDevices(parent);
	}

	public Resource parent(ResourceName name) throws NameNotFoundException
	{
		return locator().parent(name);
	}

	public Collection<Resource> listDeviceHosts(ResourceName parent) throws NameNotFoundException
	{
		return locator().listDeviceHosts(parent);
	}

	public Collection<Resource> listStorageDevices(ResourceName parent) throws NameNotFoundException
	{
		return locator().listStorageDevices(parent);
	}

	public Collection<Resource> listAudioVideoDevices(ResourceName parent) throws NameNotFoundException
	{
		return locator().listAudioVideoDevices(parent);
	}

	public Collection<Resource> listPlayDevices(ResourceName parent) throws NameNotFoundException
	{
		return locator().listPlayDevices(parent);
	}

	public Collection<Resource> listRecordDevices(ResourceName parent) throws NameNotFoundException
	{
		return locator().listRecordDevices(parent);
	}

	/**
	 * Returns whatever reference the service builds for the key; the caller invokes through it.
	 */
	public RemoteReference<ResourceName, ? extends ResourceReference> lookup(ResourceName objectKey) throws NameNotFoundException
	{
		return locator().lookup(objectKey);
	}

	public RemoteReference<ResourceName, DeviceHost> lookupDeviceHost(ResourceName objectKey) throws NameNotFoundException
	{
		return locator().lookupDeviceHost(objectKey);
	}

	public RemoteReference<ResourceName, MediaStorageDevice> lookupStorageDevice(ResourceName objectKey) throws NameNotFoundException
	{
		return locator().lookupStorageDevice(objectKey);
	}

	public RemoteReference<ResourceName, AudioVideoDevice> lookupAudioVideoDevice(ResourceName objectKey) throws NameNotFoundException
	{
		return locator().lookupAudioVideoDevice(objectKey);
	}

	public ResourceTree getHierarchy(ResourceName parent) throws NameNotFoundException
	{
		return locator().getHierarchy(parent);
	}

	public ResourceTree getHierarchy(ResourceName parent, ResourceName pattern) throws NameNotFoundException
	{
		// Swapped like the two-name children: the service wants the pattern first, then the
		// parent.
		return locator().getHierarchy(pattern, parent);
	}

	public ResourceTree getProviderHierarchy(ResourceName parent) throws NameNotFoundException
	{
		return locator().getProviderHierarchy(parent);
	}

	public ResourceTree getDeviceHostHierarchy(ResourceName parent) throws NameNotFoundException
	{
		return locator().getDeviceHostHierarchy(parent);
	}

	public ResourceTree getStorageDeviceHierarchy(ResourceName parent) throws NameNotFoundException
	{
		return locator().getStorageDeviceHierarchy(parent);
	}

	public ResourceTree getAudioVideoDeviceHierarchy(ResourceName parent) throws NameNotFoundException
	{
		return locator().getAudioVideoDeviceHierarchy(parent);
	}
}
