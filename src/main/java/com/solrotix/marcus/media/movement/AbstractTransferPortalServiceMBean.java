package com.solrotix.marcus.media.movement;

import com.solrotix.marcus.locator.MalformedResourceNameException;

import javax.management.ObjectName;

import org.jboss.system.ServiceMBean;

/**
 * Management interface that combines the source and destination portal roles with the JBoss
 * service lifecycle.
 */
public interface AbstractTransferPortalServiceMBean extends SourceTransferPortal, DestinationTransferPortal, ServiceMBean
{
	/**
	 * Set the ObjectName for the ProviderService that wraps this AbstractTransferPortalService.
	 *
	 * @param providerName
	 */
	public void setProviderServiceName(ObjectName providerName) throws MalformedResourceNameException;

	/**
	 * Set the maximum number of simultaneous internal transfers.  These are transfers
	 * that take place inside a single AbstractTransferPortalService.
	 *
	 * @param count non-negative number of simultaneous transfers allowed
	 */
	public void setMaximumSimultaneousInternalTransfers(int count);

	/**
	 * Returns the maximum number of separate transfers.
	 *
	 * @return the maximum number of executing transfers allowed.
	 */
	public int getMaximumSimultaneousTransfers();

	/**
	 * Gets the maximum number of simultaneous internal transfers.  These are transfers
	 * that take place inside a single AbstractTransferPortalService.
	 *
	 * @return the actual value of the property
	 */
	public int getMaximumSimultaneousInternalTransfers();
	
	/**
	 * Set the maximum number of separate transfers.
	 *
	 * @param count non-negative number of simultaneous transfers allowed
	 */
	public void setMaximumSimultaneousTransfers(int count);

	/**
	 * Sets the ProviderRegistry with which this TransferPortal is associated.
	 *
	 * @param registryName JMX name of ProviderRegistry
	 */
	public void setProviderRegistry(ObjectName registryName);

	/**
	 * Returns the JMX name of the associated ProviderRegistry.
	 */
	public ObjectName getProviderRegistry();
	
}
