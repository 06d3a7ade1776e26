package com.solrotix.marcus.media.movement;

import com.solrotix.marcus.locator.MalformedResourceNameException;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.registry.Provider;
import com.solrotix.marcus.locator.registry.ProviderRegistryServiceMBean;
import com.solrotix.marcus.media.MediaPortal;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.ObjectName;

import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Base JMX service for a transfer portal. The provider, its media portal and the registry proxy
 * are each looked up on first use and then cached.
 */
public abstract class AbstractTransferPortalService<P extends Provider, M extends MediaPortal> extends
		ServiceMBeanSupport implements AbstractTransferPortalServiceMBean
{
	/**
	 * Protocols supported by this TransferPortal.
	 */
	private List<Protocol> supportedProtocols = new ArrayList<Protocol>();
	private ResourceName providerServiceName;
	private ResourceName resourceName;
	private int maximumSimultaneousTransfers = 10;
	private int maximumSimultaneousInternalTransfers = 10;
	private ObjectName providerRegistryName;
	private ProviderRegistryServiceMBean providerRegistry;
	private P provider;
	private M mediaPortal;

	protected AbstractTransferPortalService()
	{
		// Streaming is supported by default.
		this.supportedProtocols.add(Protocol.STREAM);
	}

	public ObjectName getProviderServiceName()
	{
		// Throws NullPointerException if no provider service name has been set yet.
		return this.providerServiceName.toObjectName();
	}

	public void setProviderServiceName(ObjectName providerServiceName) throws MalformedResourceNameException
	{
		// The name is converted to a ResourceName here. If the conversion throws, the previous
		// value is kept.
		this.providerServiceName = new ResourceName(providerServiceName);
	}

	public int getMaximumSimultaneousInternalTransfers()
	{
		return this.maximumSimultaneousInternalTransfers;
	}

	public void setMaximumSimultaneousInternalTransfers(int maximumSimultaneousInternalTransfers)
	{
		this.maximumSimultaneousInternalTransfers = maximumSimultaneousInternalTransfers;
	}

	public int getMaximumSimultaneousTransfers()
	{
		return this.maximumSimultaneousTransfers;
	}

	public void setMaximumSimultaneousTransfers(int maximumSimultaneousTransfers)
	{
		this.maximumSimultaneousTransfers = maximumSimultaneousTransfers;
	}

	public void setProviderRegistry(ObjectName providerRegistryName)
	{
		this.providerRegistryName = providerRegistryName;
	}

	public ObjectName getProviderRegistry()
	{
		return this.providerRegistryName;
	}

	@Override
	public List<Protocol> getSupportedProtocols()
	{
		// Returns the live list, so adding to it changes the protocols this portal reports.
		return this.supportedProtocols;
	}

	public ResourceName getResourceName()
	{
		// Built once and cached. If building fails, the field stays null and the next call tries
		// again.
		if (this.resourceName == null) {
			// Derive the name from the service name, filling in missing type and name keys
			ObjectName name = this.getServiceName();
			Hashtable properties = name.getKeyPropertyList();
			if (!properties.containsKey("type")) {
				properties.put("type", ResourceName.TRANSFER_PORTAL_TYPE_VALUE);
			}
			if (!properties.containsKey("name")) {
				properties.put("name", this.getDisplayName());
			}
			try {
				this.resourceName = new ResourceName(name.getDomain(), properties);
			}
			catch (MalformedResourceNameException e) {
				// Logged and swallowed; the resource name stays null.
				log.warn(e.getMessage(), e);
			}
		}
		return this.resourceName;
	}

	/**
	 * Not an allowed method. Sources must be mapped explicitly.
	 *
	 * @param item
	 * @return null
	 * @throws TransferPortalException
	 */
	public URL getURL(ResourceName item) throws TransferPortalException
	{
		return null;
	}

	/**
	 * Not an allowed method. Sources must be mapped explicitly.
	 *
	 * @param connectorResult
	 * @return  null
	 * @throws TransferPortalException
	 */
	public ResourceName resolveConnectorResult(URL connectorResult) throws TransferPortalException
	{
		return null;
	}

	@Override
	public int getType() {
		return ResourceName.TYPE_TRANSFER_PORTAL;
	}

	/**
	 * Cached after the first successful lookup. Any failure is logged and swallowed, and the next
	 * call retries the lookup.
	 */
	protected P provider()
	{
		if (this.provider == null) {
			try {
				// Unchecked cast: the registry's result is not checked against P at this point.
				this.provider = (P)this.providerRegistry().getProvider(this.providerServiceName);
			}
			catch (Throwable e) {
				// Either the provider registry could not be obtained (providerRegistry()
				// returned null) or the registry failed to look up the provider.
				// The failure is logged and the provider stays null.
				log.warn(e.getMessage(), e);
			}
		}
		return this.provider;
	}

	/**
	 * Precondition: provider() must resolve, or this throws NullPointerException. Once obtained,
	 * the portal is cached.
	 */
	protected M mediaPortal()
	{
		if (this.mediaPortal == null) {
			this.mediaPortal = (M)this.provider().getMediaPortal();
		}
		return this.mediaPortal;
	}

	protected ProviderRegistryServiceMBean providerRegistry()
	{
		if (this.providerRegistry == null) {
			try {
				// The proxy is built against this service's own MBeanServer and the registry name
				// set via setProviderRegistry. A failed attempt is retried on the next call.
				this.providerRegistry = (ProviderRegistryServiceMBean)MBeanProxy.get(
						ProviderRegistryServiceMBean.class, this.providerRegistryName, this.getServer());
			}
			catch (MBeanProxyCreationException e) {
				// Reported to the log and swallowed; callers get null.
				log.warn("Could not get instance of ProviderRegistry \"" + this.providerRegistryName + "\"! - " + e.getMessage(), e);
			}
		}
		return this.providerRegistry;
	}

	public ResourceName getObjectKey()
	{
		// The portal's global resource name serves as its key.
		return this.getResourceName();
	}
}
