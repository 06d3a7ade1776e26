/*
 * Serves two roles over a provider registry that it reaches through an MBean proxy. Its query
 * methods forward to the registry, copy the returned collections into fresh lists and turn
 * RegistrationException into NameNotFoundException; device lists and hierarchies walk the
 * registry's children and filter them with ResourceName query patterns. Its lookup methods wrap a
 * registered resource in a remote reference, and invoke runs the calls clients make on such
 * references. For each call, a key that arrives as bytes is deserialized, the adapter for the
 * key's class or nearest superclass runs the call, and a Referenceable result is wrapped in a new
 * remote reference. startService must run first, since it creates the registry proxy, both
 * built-in adapters and the transporter server.
 */
package com.solrotix.marcus.locator;

import com.solrotix.marcus.devices.AudioVideoDevice;
import com.solrotix.marcus.devices.DeviceHost;
import com.solrotix.marcus.devices.MediaStorageDevice;
import com.solrotix.marcus.locator.registry.ProviderRegistryServiceMBean;
import com.solrotix.marcus.locator.registry.RegistrationException;
import com.solrotix.marcus.locator.remoting.ReferenceInvocationAdapter;
import com.solrotix.marcus.locator.remoting.RemoteReference;
import com.solrotix.marcus.locator.remoting.RemoteReferenceProxy;
import com.solrotix.marcus.locator.remoting.adapters.JMXInvocationAdapter;
import com.solrotix.marcus.locator.remoting.adapters.ResourceReferenceInvocationAdapter;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.jboss.ha.jmx.HAServiceMBeanSupport;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.remoting.transporter.TransporterServer;

/**
 * The locator: answers the Locator's queries over the provider registry, and serves the calls
 * that clients make on the remote references it hands out (as RemoteReferenceProxy, through a
 * JBoss Remoting transporter server at InvocationProxyURL). Each call goes to the invocation
 * adapter registered for the class of its key.
 */
public class LocatorService extends HAServiceMBeanSupport implements LocatorServiceMBean
{
	private ObjectName providerRegistryName;

	private ProviderRegistryServiceMBean registry;

	private String invocationProxyURL;

	private TransporterServer transporterServer;

	/**
	 * Keyed by exact class; adapter() also walks superclasses, and putIfAbsent makes the duplicate
	 * check and the insert one atomic step.
	 */
	private final Map<Class<?>, ReferenceInvocationAdapter<?>> adapters = new ConcurrentHashMap<Class<?>, ReferenceInvocationAdapter<?>>();

	public void setProviderRegistry(ObjectName name)
	{
		this.providerRegistryName = name;
	}

	public ObjectName getProviderRegistry()
	{
		return providerRegistryName;
	}

	public void setInvocationProxyURL(String url)
	{
		this.invocationProxyURL = url;
	}

	public String getInvocationProxyURL()
	{
		return invocationProxyURL;
	}

	public <T> void registerInvocationAdapter(Class<T> type, ReferenceInvocationAdapter<T> referenceAdapter)
		throws RegistrationException
	{
		// A second adapter for an already registered class is refused, and the first one stays.
		if (adapters.putIfAbsent(type, referenceAdapter) != null)
		{
			throw new RegistrationException("An invocation adapter is already registered for " + type.getName() + ".");
		}
	}

	@SuppressWarnings("unchecked")
	public <T> ReferenceInvocationAdapter<T> unregisterInvocationAdapter(Class<T> type)
	{
		// Returns null when no adapter was registered for the class.
		return (ReferenceInvocationAdapter<T>) adapters.remove(type);
	}

	protected void startService() throws Exception
	{
		super.startService();
		// The proxy targets providerRegistryName, so setProviderRegistry must be called before the
		// service starts.
		registry = (ProviderRegistryServiceMBean) MBeanProxy.get(ProviderRegistryServiceMBean.class, providerRegistryName, getServer());
		// stopService clears the adapter map, so a restart can register these two adapters again
		// without a RegistrationException.
		registerInvocationAdapter(ObjectName.class, new JMXInvocationAdapter(getServer()));
		registerInvocationAdapter(ResourceName.class, new ResourceReferenceInvocationAdapter(registry));
		// Exposes this service at invocationProxyURL under the RemoteReferenceProxy interface;
		// invocationProxyURL must be set before start.
		transporterServer = TransporterServer.createTransporterServer(invocationProxyURL, this, RemoteReferenceProxy.class.getName());
	}

	protected void stopService() throws Exception
	{
		// Remote calls stop arriving before the adapters they depend on are cleared.
		transporterServer.stop();
		adapters.clear();
		super.stopService();
	}

	// Remote references -------------------------------------------------------------------------

	/** Runs a call that a client made on a remote reference. */
	public <K> Object invoke(ObjectName locatorServiceName, K objectKey, String method, Object[] args, Class<?>[] argumentTypes)
		throws Throwable
	{
		Object key = objectKey;
		if (key instanceof byte[])
		{
			// a key of a class the client may not know travels serialized
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) key));
			key = in.readObject();
		}
		Object result;
		try
		{
			// The adapter is chosen by the key's runtime class, so an ObjectName key goes to the
			// JMX adapter and a ResourceName key to the registry adapter.
			result = adapter(key.getClass()).invoke(key, method, args, argumentTypes);
		}
		catch (InvocationTargetException e)
		{
			// Unwrapping means the client sees the exception the target threw rather than the
			// reflection or JMX wrapper around it.
			throw e.getTargetException();
		}
		catch (MBeanException e)
		{
			throw e.getTargetException();
		}
		catch (RuntimeMBeanException e)
		{
			throw e.getTargetException();
		}
		if (result instanceof Referenceable)
		{
			// the client fills in the URL that it reached this locator at
			Referenceable<?> reference = (Referenceable<?>) result;
			// getInterfaces lists only the interfaces declared directly by the result's class, so
			// any that it inherits from superclasses are not offered on the new reference.
			return adapter(reference.getObjectKey().getClass()).newRemoteReference("", locatorServiceName, reference,
				result.getClass().getInterfaces());
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private <K> ReferenceInvocationAdapter<K> adapter(Class<?> keyClass) throws RegistrationException
	{
		// Only superclasses are searched, not interfaces; for a subclass of ResourceName the loop
		// reaches ResourceName and uses its adapter.
		for (Class<?> type = keyClass; type != null; type = type.getSuperclass())
		{
			ReferenceInvocationAdapter<?> adapter = adapters.get(type);
			if (adapter != null)
			{
				return (ReferenceInvocationAdapter<K>) adapter;
			}
		}
		// Reached when neither the class nor any superclass has an adapter, including Object.
		throw new RegistrationException("No invocation adapter is registered for " + keyClass.getName() + ".");
	}

	@SuppressWarnings("unchecked")
	private <T extends Referenceable<ResourceName>> RemoteReference<ResourceName, T> reference(ResourceName name, Class<T> type) throws NameNotFoundException
	{
		try
		{
			ResourceReference resource = registry.lookup(name);
			// A null type accepts any resource; otherwise a resource of the wrong kind is reported
			// as not found.
			if (type != null && !type.isInstance(resource))
			{
				throw new NameNotFoundException("\"" + name + "\" is not a " + type.getSimpleName() + ".");
			}
			final ObjectName objectName = name.toObjectName();
			int resourceType = resource.getType();
			// A resource that is not a storage device, device host or audio/video device, and is
			// registered as an MBean under name.toObjectName(), is called through JMX; devices,
			// and anything without such an MBean, go through the ResourceName adapter.
			if (resourceType != ResourceName.TYPE_STORAGE_DEVICE && resourceType != ResourceName.TYPE_DEVICE_HOST
				&& resourceType != ResourceName.TYPE_AUDIO_VIDEO_DEVICE && getServer().isRegistered(objectName))
			{
				// a service is called as the MBean it is, through the JMX adapter
				Referenceable<ObjectName> mbean = resource instanceof DownloadableReference
					? new DownloadableMBean(objectName, ((DownloadableReference<?, ?>) resource).getClientStub())
					: () -> objectName;
				// The double cast through wildcards is needed because this reference is keyed by
				// ObjectName, while the method declares a ResourceName key.
				return (RemoteReference<ResourceName, T>) (RemoteReference<?, ?>) adapter(ObjectName.class).newRemoteReference(
					invocationProxyURL, getServiceName(), mbean, resource.getClass().getInterfaces());
			}
			return (RemoteReference<ResourceName, T>) (RemoteReference<?, ?>) adapter(ResourceName.class).newRemoteReference(
				invocationProxyURL, getServiceName(), resource, resource.getClass().getInterfaces());
		}
		catch (NameNotFoundException e)
		{
			// Rethrown unchanged so that the type-mismatch message is not wrapped a second time.
			throw e;
		}
		catch (Throwable e)
		{
			// Any other failure, such as a registry error or a missing adapter, becomes
			// NameNotFoundException with its message.
			throw new NameNotFoundException(e.getMessage(), e);
		}
	}

	/** An MBean's key that hands the MBean's client stub on to its reference. */
	private static class DownloadableMBean implements Referenceable<ObjectName>, DownloadableReference
	{
		private final ObjectName objectName;

		private final Referenceable<?> clientStub;

		DownloadableMBean(ObjectName objectName, Referenceable<?> clientStub)
		{
			this.objectName = objectName;
			this.clientStub = clientStub;
		}

		public ObjectName getObjectKey()
		{
			return objectName;
		}

		/**
		 * Passes on the stub of the DownloadableReference that was looked up, so the JMX-routed
		 * reference keeps it.
		 */
		public Referenceable<?> getClientStub()
		{
			return clientStub;
		}
	}

	public RemoteReference<ResourceName, ? extends ResourceReference> lookup(ResourceName test) throws NameNotFoundException
	{
		// Checking against ResourceReference accepts any resource the registry returns.
		return reference(test, ResourceReference.class);
	}

	public RemoteReference<ResourceName, DeviceHost> lookupDeviceHost(ResourceName test) throws NameNotFoundException
	{
		return reference(test, DeviceHost.class);
	}

	public RemoteReference<ResourceName, MediaStorageDevice> lookupStorageDevice(ResourceName test) throws NameNotFoundException
	{
		return reference(test, MediaStorageDevice.class);
	}

	public RemoteReference<ResourceName, AudioVideoDevice> lookupAudioVideoDevice(ResourceName test) throws NameNotFoundException
	{
		return reference(test, AudioVideoDevice.class);
	}

	// Queries over the registry -----------------------------------------------------------------

	public Collection<Resource> ancestors(ResourceName test) throws NameNotFoundException
	{
		try
		{
			return new ArrayList<Resource>(registry.ancestors(test));
		}
		catch (RegistrationException e)
		{
			throw new NameNotFoundException(e.getMessage(), e);
		}
	}

	/** The children of root that scope matches. */
	public Collection<Resource> children(ResourceName scope, ResourceName root) throws NameNotFoundException
	{
		try
		{
			// The registry takes the root first and the scope second, the reverse of this method's
			// parameters.
			return new ArrayList<Resource>(registry.children(root, scope));
		}
		catch (RegistrationException e)
		{
			throw new NameNotFoundException(e.getMessage(), e);
		}
	}

	public Collection<Resource> children(ResourceName root) throws NameNotFoundException
	{
		// A null scope leaves the children of root unfiltered by scope.
		return children(null, root);
	}

	public Resource parent(ResourceName child) throws NameNotFoundException
	{
		try
		{
			return registry.parent(child);
		}
		catch (RegistrationException e)
		{
			throw new NameNotFoundException(e.getMessage(), e);
		}
	}

	public String getDisplayName(ResourceName name) throws NameNotFoundException
	{
		try
		{
			return registry.getDisplayName(name);
		}
		catch (RegistrationException e)
		{
			throw new NameNotFoundException(e.getMessage(), e);
		}
	}

	public String getShortDisplayName(ResourceName name) throws NameNotFoundException
	{
		try
		{
			return registry.getShortDisplayName(name);
		}
		catch (RegistrationException e)
		{
			throw new NameNotFoundException(e.getMessage(), e);
		}
	}

	public Collection<ResourceName> listDomains()
	{
		// Each query copies the registry's collection into a new ArrayList before returning it.
		return new ArrayList<ResourceName>(registry.listDomains());
	}

	public Collection<ResourceName> listDomains(ResourceName test)
	{
		return new ArrayList<ResourceName>(registry.listDomains(test));
	}

	public Collection<Resource> listGroups() throws NameNotFoundException
	{
		return new ArrayList<Resource>(registry.listGroups());
	}

	public Collection<Resource> listGroups(ResourceName test) throws NameNotFoundException
	{
		return new ArrayList<Resource>(registry.listGroups(test));
	}

	public boolean has(ResourceName test)
	{
		return registry.has(test);
	}

	public boolean has(ResourceName scope, ResourceName test)
	{
		return registry.has(scope, test);
	}

	public Collection<Resource> matches(ResourceName test)
	{
		return new ArrayList<Resource>(registry.matches(test));
	}

	public Collection<Resource> matches(ResourceName scope, ResourceName test)
	{
		return new ArrayList<Resource>(registry.matches(scope, test));
	}

	// Devices -----------------------------------------------------------------------------------

	/** @return the resources below test (a pattern: below the providers it names) that pattern matches */
	private List<Resource> find(ResourceName test, ResourceName pattern) throws NameNotFoundException
	{
		// A queue of names still to expand; taking from the front and adding at the back makes the
		// walk breadth-first.
		LinkedList<ResourceName> open = new LinkedList<ResourceName>();
		// A null or pattern test starts the walk at every provider the registry matches against
		// it; a plain name starts at that name alone.
		if (test == null || test.isPattern())
		{
			for (Resource provider : registry.matches(test))
			{
				open.add(provider.getResourceName());
			}
		}
		else
		{
			open.add(test);
		}
		List<Resource> found = new ArrayList<Resource>();
		while (!open.isEmpty())
		{
			for (Resource child : children(open.removeFirst()))
			{
				if (apply(pattern, child.getResourceName()))
				{
					found.add(child);
				}
				// Every child is queued whether or not it matched, so matches at any depth below a
				// non-matching node are found.
				open.add(child.getResourceName());
			}
		}
		return found;
	}

	private static boolean apply(ResourceName pattern, ResourceName name)
	{
		try
		{
			// A malformed query expression counts as no match instead of ending the whole walk.
			return pattern.apply(name);
		}
		catch (MalformedQueryExpressionException e)
		{
			return false;
		}
	}

	public Collection<Resource> listDeviceHosts(ResourceName test) throws NameNotFoundException
	{
		return find(test, ResourceName.QUERY_DEVICE_HOST);
	}

	public Collection<Resource> listStorageDevices(ResourceName test) throws NameNotFoundException
	{
		return find(test, ResourceName.QUERY_STORAGE_DEVICE);
	}

	public Collection<Resource> listAudioVideoDevices(ResourceName test) throws NameNotFoundException
	{
		return find(test, ResourceName.QUERY_AUDIO_VIDEO_DEVICE);
	}

	/** @return the storage and audio/video devices */
	public Collection<Resource> listDevices(ResourceName test) throws NameNotFoundException
	{
		// Storage devices come first in the result, then audio/video devices.
		List<Resource> devices = new ArrayList<Resource>(listStorageDevices(test));
		devices.addAll(listAudioVideoDevices(test));
		return devices;
	}

	public Collection<Resource> listPlayDevices(ResourceName test) throws NameNotFoundException
	{
		return audioVideoDevices(test, true);
	}

	public Collection<Resource> listRecordDevices(ResourceName test) throws NameNotFoundException
	{
		return audioVideoDevices(test, false);
	}

	private List<Resource> audioVideoDevices(ResourceName test, boolean play) throws NameNotFoundException
	{
		List<Resource> devices = new ArrayList<Resource>();
		for (Resource resource : listAudioVideoDevices(test))
		{
			try
			{
				// Each candidate is fetched from the registry to ask its play or record support,
				// and is cast on the assumption that it is an audio/video device.
				AudioVideoDevice device = (AudioVideoDevice) registry.lookup(resource.getResourceName());
				if (play ? device.isPlaySupported() : device.isRecordSupported())
				{
					devices.add(resource);
				}
			}
			catch (RegistrationException e)
			{
				throw new NameNotFoundException(e.getMessage(), e);
			}
		}
		return devices;
	}

	// Hierarchies -------------------------------------------------------------------------------

	public ResourceTree getHierarchy(ResourceName test) throws NameNotFoundException
	{
		return getHierarchy(test, null);
	}

	/**
	 * @return the tree below root (below the registry's providers when root is null), cut to the
	 *         branches that hold a resource that test matches
	 */
	public ResourceTree getHierarchy(ResourceName test, ResourceName root) throws NameNotFoundException
	{
		ResourceTree tree;
		if (root == null)
		{
			// With no root, the tree starts without a root resource and grow fills it from
			// children(null).
			tree = new ResourceTree();
		}
		else
		{
			try
			{
				tree = new ResourceTree(new ResourceImpl(registry.lookup(root)));
			}
			catch (RegistrationException e)
			{
				throw new NameNotFoundException(e.getMessage(), e);
			}
		}
		grow(tree, root, test);
		return tree;
	}

	/** Adds the branches below name to node; @return true when one of them holds a match */
	private boolean grow(ResourceTree node, ResourceName name, ResourceName test) throws NameNotFoundException
	{
		boolean kept = false;
		for (Resource child : children(name))
		{
			ResourceTree childNode = node.addChild(child);
			// The recursion runs first, so each subtree is always built before the keep decision;
			// a child stays if a descendant matched, test is null, or it matches itself. For
			// example, a host that does not match but has a matching device stays, because grow
			// returned true for the device.
			if (grow(childNode, child.getResourceName(), test) || test == null || apply(test, child.getResourceName()))
			{
				kept = true;
			}
			else
			{
				// Dropping the child also drops the subtree just built under it.
				node.getChildren().remove(childNode);
			}
		}
		return kept;
	}

	public ResourceTree getProviderHierarchy(ResourceName root) throws NameNotFoundException
	{
		// Like the other hierarchy methods, this only fixes the test query and leaves root to the
		// caller.
		return getHierarchy(ResourceName.QUERY_PROVIDER, root);
	}

	public ResourceTree getDeviceHostHierarchy(ResourceName root) throws NameNotFoundException
	{
		return getHierarchy(ResourceName.QUERY_DEVICE_HOST, root);
	}

	public ResourceTree getStorageDeviceHierarchy(ResourceName root) throws NameNotFoundException
	{
		return getHierarchy(ResourceName.QUERY_STORAGE_DEVICE, root);
	}

	public ResourceTree getAudioVideoDeviceHierarchy(ResourceName root) throws NameNotFoundException
	{
		return getHierarchy(ResourceName.QUERY_AUDIO_VIDEO_DEVICE, root);
	}
}
