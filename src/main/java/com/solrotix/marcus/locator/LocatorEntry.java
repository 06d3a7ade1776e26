package com.solrotix.marcus.locator;

public interface LocatorEntry
{

	/**
	 * ResourceImpl bases equality and hashing on this name together with the short display name.
	 */
	public ResourceName getResourceName();

	public String getShortDisplayName();

	public String getDisplayName();

	/**
	 * Gets the type of {@code LocatorEntry}   
	 * @return	The type of {@code LocatorEntry}
	 */
	public int getType();
}
