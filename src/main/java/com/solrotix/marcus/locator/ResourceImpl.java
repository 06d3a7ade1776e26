/*
 * Concrete Resource holding short and long display names plus a ResourceName, exchanged with JAXB
 * through ResourceXmlAdapter. Constructors fill any null display name from the ResourceName.
 * Equality and hashing use the resource name and the short name, while ordering uses the long
 * name.
 */
package com.solrotix.marcus.locator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

@XmlRootElement(name="Resource")
@XmlType(name="Resource")
@XmlAccessorType(XmlAccessType.NONE)
public final class ResourceImpl
	implements Resource
{
	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = 200811101304L;

	public static class ResourceXmlAdapter
		extends XmlAdapter<ResourceImpl, Resource>
	{

		@Override
		public ResourceImpl marshal(Resource resource) throws Exception
		{
			// Any other Resource is copied into a new ResourceImpl, whose annotated fields JAXB
			// can write.
			if (resource instanceof ResourceImpl)
			{
				return (ResourceImpl)resource;
			}
			else
			{
				return new ResourceImpl(resource);
			}
		}

		@Override
		public Resource unmarshal(ResourceImpl impl) throws Exception
		{
			// ResourceImpl already implements Resource, so no conversion is needed.
			return impl;
		}
	}

	@XmlElement
	private String shortName;
	@XmlElement
	private String longName;
	@XmlElement
	private ResourceName resourceName;
	
	/**
	 * Cached hash in which 0 means not yet computed; because it is transient, it is recomputed
	 * after deserialization.
	 */
	private transient int hashCode;
	
	public ResourceImpl()
	{
	}

	/**
	 * 
	 * @param resourceName
	 */
	public ResourceImpl(ResourceName resourceName)
	{
		// Uses the ResourceName's display name for both the short and the long name.
		this(resourceName.getDisplayName(), resourceName.getDisplayName(), resourceName);
	}

	/**
	 * 
	 * @param shortName
	 * @param resourceName
	 */
	public ResourceImpl(String shortName, ResourceName resourceName)
	{
		this(shortName, resourceName.getDisplayName(), resourceName);
	}

	/**
	 * 
	 * @param shortName
	 * @param longName
	 * @param resourceName
	 */
	public ResourceImpl(String shortName, String longName, ResourceName resourceName)
	{
		// A null resourceName throws NullPointerException only when a display name is missing and
		// must be filled from it; otherwise the null is stored.
		if (shortName == null)
		{
			shortName = resourceName.getDisplayName();
		}
		if (longName == null)
		{
			longName = resourceName.getDisplayName();
		}

		this.shortName = shortName;
		this.longName = longName;
		this.resourceName = resourceName;
	}

	/**
	 * Converts a {@code LocatorEntry} to a {@code Resource}
	 * @param entry	An existing locator entry to be converted.
	 */
	public ResourceImpl(LocatorEntry entry)
	{
		this(entry.getShortDisplayName(), entry.getDisplayName(), entry.getResourceName());
	}

	@Override
	public String getDisplayName()
	{
		return longName;
	}

	public void setDisplayName(String displayName)
	{
		this.longName = displayName;
	}

	@Override
	public String getShortDisplayName()
	{
		return shortName;
	}

	public void setShortDisplayName(String displayName)
	{
		this.shortName = displayName;
	}

	@Override
	public ResourceName getResourceName()
	{
		return resourceName;
	}

	public void setResourceName(ResourceName resourceName)
	{
		this.resourceName = resourceName;
	}

	/**
	 * Delegates to the ResourceName, so this throws NullPointerException when no name is set.
	 */
	@Override
	public int getType()
	{
		return resourceName.getType();
	}

	@Override
	public String toString()
	{
		return getDisplayName();
	}

	@Override
	public boolean equals(Object object)
	{
		if (object instanceof Resource)
		{
			Resource thatResource = (Resource)object;
			// Accepts any Resource implementation and ignores the long name, so resources that
			// differ only in long name are equal.
			return
				thatResource.getResourceName().equals(this.getResourceName())
				&& thatResource.getShortDisplayName().equals(this.getShortDisplayName());
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// A hash that sums to 0 is recomputed on every call, but the value returned is still the
		// same.
		if (hashCode == 0)
		{
			int hash = getResourceName().hashCode();
			hash += getShortDisplayName().hashCode();
			hashCode = hash;
		}
		return hashCode; 
	}

	@Override
	public int compareTo(Object object)
	{
		if (object != null)
		{
			if (object instanceof LocatorEntry)
			{
				// Other LocatorEntry values compare by display name and any other object by its
				// toString text; for a null argument this returns -1.
				return getDisplayName().compareTo(((LocatorEntry)object).getDisplayName());
			}
			else
			{
				return getDisplayName().compareTo(object.toString());
			}
		}
		else
		{
			return -1;
		}
	}
}
