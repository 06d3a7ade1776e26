package com.solrotix.marcus.locator;

/**
 * Object reference to a location for a specific {@link com.solrotix.marcus.locator.ResourceName} and {@link com.solrotix.marcus.locator.LocatorEntry}.
 */
public interface ResourceReference 
	extends LocatorEntry, Referenceable<ResourceName>
{

}
