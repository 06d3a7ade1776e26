/*
 * Base for provider bootstrap services. It declares the provider variable names its configuration
 * uses, refuses to start without a provider registry ObjectName, and looks up a proxy to that
 * registry on first use, then caches it. The variable list is static, so every instance and
 * subclass returns the same collection from getVariablesUsed.
 */
package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.services.AbstractBootstrapService;

import java.util.ArrayList;
import java.util.Collection;

import javax.management.ObjectName;

import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanProxyCreationException;

/** A base class for Provider Bootstrap services.
 */
public abstract class AbstractProviderBootstrapService
	extends AbstractBootstrapService
	implements AbstractProviderBootstrapServiceMBean {
		/**
		 * Public, static and mutable, so the list is shared by all bootstrap services. The static
		 * block below fills it once at class load with six names, and any later change shows up
		 * for every instance.
		 */
		public static Collection<String> variablesUsed = new ArrayList<String>();

	// Don't assume a JMX name - instead, get it from Configuration,
	// and offer it by MBean for external use.
	private ObjectName providerRegistryName;

	private ProviderRegistry providerRegistry;

	static{
		variablesUsed.add("provider.registry");
		variablesUsed.add("provider.resourcename");
		variablesUsed.add("provider.name");
		variablesUsed.add("provider.domain");
		variablesUsed.add("provider.subdomain");
		variablesUsed.add("provider.displayname");
	}
	@Override
	protected Collection<String> getVariablesUsed() {
		return variablesUsed;
	}

	@Override
	public ObjectName getProviderRegistryName() {
		return providerRegistryName;
	}

	@Override
	public void setProviderRegistryName(ObjectName providerRegistryName) {
		this.providerRegistryName = providerRegistryName;
	}

	/* ***********************************************************************
	 *  JBoss Service Interface Methods
	 *********************************************************************** */

	@Override
	protected void startService()
	throws Exception {
		// Checked before super.startService() so that no bootstrap work begins without a registry
		// name.
		if (this.providerRegistryName == null) {
			throw new Exception("Provider Registry Service not " +
					"configured for Virtual Provider Bootstrap");
		}
		super.startService();
	}

	/**
	 * Creates the proxy on the first call and caches it. If creation fails, a warning is logged
	 * and null is returned, and the next call tries again.
	 */
	protected ProviderRegistry providerRegistry() {
		if (providerRegistry == null){
			try {
				providerRegistry =
					(ProviderRegistry)MBeanProxy.get(
						ProviderRegistry.class, 
						providerRegistryName, 
						getServer()
					);
			} catch (MBeanProxyCreationException e) {
				log.warn("Could not get instance of ProviderRegistry \"" +
					providerRegistryName + "\"! - " + e.getMessage(), e);
			}
		}
		return providerRegistry;
	}
}
