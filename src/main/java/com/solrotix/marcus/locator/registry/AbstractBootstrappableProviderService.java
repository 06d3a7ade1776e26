/*
 * Extends the provider service so that, on start, it creates MBean services from two optional XML
 * configuration elements, runs the superclass start, and then starts every MBean it created. One
 * environment map of provider values (resource name, provider name, domain, subdomain, display
 * name) is built per start and passed to both createMBeanServices calls. The bootstrap service
 * name must be set before startService runs. It is also used to look up a proxy to the bootstrap
 * MBean, which getUCLName falls back to when this service's own deployment info gives no
 * classloader name.
 */
package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaPortal;
import com.solrotix.marcus.media.movement.DestinationTransferPortal;
import com.solrotix.marcus.media.movement.SourceTransferPortal;
import com.solrotix.marcus.media.streaming.MediaStreamPortal;
import com.solrotix.marcus.services.AbstractBootstrapServiceMBean;
import com.solrotix.marcus.services.JMXServiceConfiguration;

import java.util.HashMap;
import java.util.List;

import javax.management.ObjectName;

import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.w3c.dom.Element;

public abstract class AbstractBootstrappableProviderService
	<	M extends MediaPortal,
		T extends SourceTransferPortal & DestinationTransferPortal,
		S extends MediaStreamPortal
	>
	extends AbstractProviderService<M,T,S>
	implements AbstractBootstrappableProviderServiceMBean 
{ 

	private String displayName;
	private String shortDisplayName;
	private JMXServiceConfiguration configuration;
	private Element mediaPortalConfiguration;
	private Element transferPortalConfiguration;
	private ObjectName bootstrapServiceName;
	private AbstractBootstrapServiceMBean bootstrap;

	public AbstractBootstrappableProviderService() {
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public void setDisplayName(String name) {
		this.displayName = name;
	}

	@Override
	public String getShortDisplayName() {
		return shortDisplayName;
	}

	@Override
	public void setShortDisplayName(String name) {
		this.shortDisplayName = name;
	}

	/* ***********************************************************************
	 *  JBoss Service Interface Methods
	 *********************************************************************** */

	@Override
	protected void startService()
	throws Exception {

		// Fails before any MBean is created, so a missing bootstrap name leaves nothing
		// half-started.
		if (bootstrapServiceName == null) {
			throw new Exception("BootstrapServiceName must be specified!");
		}
		
		// These keys are the same provider names that AbstractProviderBootstrapService lists as
		// its variables. displayName is put in as is and may be null if it was never set.
		HashMap<String,String> environment = new HashMap<String,String>();
		environment.put("provider.resourcename", getResourceName().toString());
		environment.put("provider.name", getProviderName());
		environment.put("provider.domain", getResourceName().getDomain());
		environment.put("provider.subdomain", getResourceName().getSubDomain());
		environment.put("provider.displayname", displayName);

		// create all MBeans that we can
		List<ObjectName> mediaPortalServices = null;
		List<ObjectName> transferPortalServices = null;

		// Either element may be absent. A null element leaves its list null, and the start loops
		// below then skip it.
		if (mediaPortalConfiguration != null) {
			mediaPortalServices = createMBeanServices(mediaPortalConfiguration, environment);
		}
		if (transferPortalConfiguration != null) {
			transferPortalServices = createMBeanServices(transferPortalConfiguration, environment);
		}

		// MBeans are created before the superclass start and started only after it returns, so if
		// super.startService throws, the created MBeans are left unstarted.
		super.startService();
		
		// start all MBeans that we created
		
		if (mediaPortalServices != null) {
			for (ObjectName name : mediaPortalServices) {
				startMBeanService(name);
			}
		}
		if (transferPortalServices != null) {
			for (ObjectName name : transferPortalServices) {
				startMBeanService(name);
			}
		}
	}

	/**
	 * Builds the proxy on the first call and caches it. If proxy creation fails, a warning is
	 * logged and null is returned, and the field stays null so the next call tries again. Callers
	 * must cope with null.
	 */
	protected AbstractBootstrapServiceMBean bootstrap() {
		if (bootstrap == null){
			try {
				bootstrap =
					(AbstractBootstrapServiceMBean)
						MBeanProxy.get(
							AbstractBootstrapServiceMBean.class,
							bootstrapServiceName, 
							getServer()
						);
			} catch (MBeanProxyCreationException e) {
				log.warn("Could not get instance of ProviderRegistry \"" +
					bootstrapServiceName + "\"! - " + e.getMessage(), e);
			}
		}
		return bootstrap;
	}

	/* ***********************************************************************
	 *  JMXLoadable Interface Methods
	 *********************************************************************** */

	@Override
	public JMXServiceConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public void setConfiguration(JMXServiceConfiguration configuration)
	throws Exception {
		this.configuration = configuration;
	}

	/* ***********************************************************************
	 *  ProviderService Interface Methods
	 *********************************************************************** */
	
	@Override
	public Element getMediaPortalConfig() {
		return mediaPortalConfiguration;
	}

	@Override
	public Element getTransferPortalConfig() {
		return transferPortalConfiguration;
	}
	
	@Override
	public void setMediaPortalConfig(
		Element mediaPortalConfiguration) {
		this.mediaPortalConfiguration = mediaPortalConfiguration;
	}

	@Override
	public void setTransferPortalConfig(
		Element transferPortalConfiguration) {
		this.transferPortalConfiguration = transferPortalConfiguration;
	}
	
	@Override
	public ObjectName getBootstrapServiceName() {
		return bootstrapServiceName;
	}
	@Override
	public void setBootstrapServiceName(ObjectName bootstrapServiceName) {
		this.bootstrapServiceName = bootstrapServiceName;
	}

	/* ***********************************************************************
	 *  Protected Methods and Helpers
	 *********************************************************************** */

	@Override
	protected ObjectName getUCLName() {
		ObjectName uclName = null;

		// Any Throwable here, including missing deployment info, is swallowed so that the
		// bootstrap service's classloader can be tried next.
		try {
			uclName = getDeploymentInfo().ucl.getObjectName();
		} catch (Throwable t) {
			// ignored - fall back to the bootstrap service's classloader below
		}
		
		if (uclName == null) {
			try {
				// If bootstrap() returned null, the resulting exception is caught and logged, and
				// the method returns null.
				uclName = bootstrap().getDeploymentInfo().ucl.getObjectName();
			} catch (Throwable t) {
				log.error("Could not get Universal Classloader for Provider \"" +
					getResourceName() + "\" - " + t.getMessage(), t);
			}
		}
		return uclName;
	}

	@Override
	public ResourceName getObjectKey() {
		// The object key is the provider's resource name, so the two always agree.
		return getResourceName();
	}
	
}
