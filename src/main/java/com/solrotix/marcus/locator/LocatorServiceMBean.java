package com.solrotix.marcus.locator;

import com.solrotix.marcus.locator.registry.RegistrationException;
import com.solrotix.marcus.locator.remoting.ReferenceInvocationAdapter;
import com.solrotix.marcus.locator.remoting.RemoteReferenceProxy;

import javax.management.ObjectName;

import org.jboss.ha.jmx.HAServiceMBean;

/**
 * Extending HAServiceMBean exposes the locator as a JBoss HA JMX service. Extending
 * RemoteReferenceProxy lets it pass invocations through for references.
 */
public interface LocatorServiceMBean
	extends Locator,
		HAServiceMBean,
		RemoteReferenceProxy
{
	/**
	 * This takes the JMX ObjectName of the provider registry MBean, not the registry object
	 * itself.
	 */
	public void setProviderRegistry(ObjectName name);
	
	public ObjectName getProviderRegistry();
	
	/**
	 * Sets the address of an invocation proxy for clients
	 * @param	url	The address of the invocation proxy.
	 */
	public void setInvocationProxyURL(String url);
	
	/**
	 * Returns the invocation proxy for {@code RemoteReference} proxy and clients
	 * @return	The invocation proxy for {@code RemoteReference} proxy and clients.
	 */
	public String getInvocationProxyURL();
	
	/**
	 * Registers a invocation adapters for a {@code RemoteReference}'s proxy object.
	 * Allows for a {@code RemoteReference} proxy to act as a remote invocation pass through
	 * @param <T>	{@code RemoteReference} proxy interface that the invocation adapter 
	 * is being registered for.
	 * @param type	Interface the invocation adapter is registered for.
	 * @param	referenceAdapter	A {@code ReferenceInvocationAdapter} that when 
	 * applied to a {@code RemoteReferenceProxy} will perform all remote invocations
	 * requested via the proxy.
	 * @throws RegistrationException Thrown if anything goes wrong while attempting to associate
	 * the {@code ReferenceInvocationAdapter} with the {@code RemoteReferenceProxy}. 
	 */
	public <T> void registerInvocationAdapter(Class<T> type, ReferenceInvocationAdapter<T> referenceAdapter)
		throws RegistrationException;

	/**
	 * Unregisters an invocation adapter.
	 * @param <T>	{@code RemoteReference} proxy interface that is to have the association
	 * with the {@code ReferenceInvocationAdapter} removed.
	 * @param type	The interface whose adapter is to be removed.
	 * @return	The previously registered {@code ReferenceInvocationAdapter}.
	 */
	public <T> ReferenceInvocationAdapter<T> unregisterInvocationAdapter(Class<T> type);
}
