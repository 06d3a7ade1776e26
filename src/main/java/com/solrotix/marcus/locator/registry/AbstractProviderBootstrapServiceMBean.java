/*
 * Management contract for provider bootstrap services that exposes the provider registry
 * ObjectName as a readable and writable attribute.
 */
package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.services.AbstractBootstrapServiceMBean;

import javax.management.ObjectName;

/** Specifies the contract for Provider Bootstrap services.
 */
public interface AbstractProviderBootstrapServiceMBean
extends AbstractBootstrapServiceMBean {
	public abstract ObjectName getProviderRegistryName();
	public abstract void setProviderRegistryName(ObjectName providerRegistryName);
}
