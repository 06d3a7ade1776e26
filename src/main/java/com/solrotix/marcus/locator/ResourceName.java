package com.solrotix.marcus.locator;

import java.beans.PropertyEditorManager;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jboss.logging.Logger;

/**
 * <p>
 * ResourceNames should be constructed similar to the way JMX ObjectNames are.
 * There should be a "type" key whose value determines the type of ResourceName
 * it is. e.g.
 * <UL>
 * 	<LI>type=Provider Specifies a resource called a "Provider"</LI>
 * 	<LI>type=StorageDevice Specifies a resource called a "StorageDevice"</LI>
 * 	<LI>type=DeviceHost Specifies a resource called a "DeviceHost"</LI>
 * 	<LI>type=AudioVideoDevice Specifies a resource called an "AudioVideoDevice"</LI>
 * 	<LI>type=MediaContainer Specifies a resource called a "MediaContainer"</LI>
 * 	<LI>type=MediaItem Specifies a resource called a "MediaItem"</LI>
 * 	<LI>type=MediaPortal Specifies a resource called a "MediaPortal"</LI>
 * 	<LI>type=TransferPortal Specifies a resource called a "TransferPortal"</LI>
 * 	<LI>type=factory Specifies an agent factory</LI>
 * 	<LI>type=service Specifies a service</LI>
 * 	<LI>type=task Specifies a task</LI>
 * </UL>
 * A name without a "type" key is only accepted if it is a pattern.
 * </p>
 * 
 * <p>
 * Here is what a ResourceName for a StorageDevice might look like .
 * 
 * <pre>
 * corp:name=STRG_M01_C01_L01_N01,type=StorageDevice
 * </pre>
 * 
 * The above ResourceName is a StorageDevice type with an additional
 * property specifying the name of the device.
 * </p>
 */
@XmlRootElement(name = "ResourceName")
@XmlType(name = "ResourceName")
@XmlAccessorType(XmlAccessType.NONE)
@XmlJavaTypeAdapter(ResourceName.ResourceNameXmlAdapter.class)
public final class ResourceName
	implements Serializable
{
	/** The serial version UID of this object */
	private static final long serialVersionUID = 200811181016L;

	/**
	 * 
	 * <p>
	 * XML adapter that marshals a ResourceName as its canonical name.
	 * </p>
	 */
	public static class ResourceNameXmlAdapter
		extends XmlAdapter<String, ResourceName>
	{
		/**
		 * The canonical name sorts keys, so "corp:type=StorageDevice,name=X" is written as
		 * "corp:name=X,type=StorageDevice".
		 */
		@Override
		public String marshal(final ResourceName resourceName) throws Exception
		{
			return resourceName.getName();
		}

		/**
		 * Text is parsed like the String constructor, so a non-pattern without a type key makes
		 * unmarshal throw MalformedResourceNameException.
		 */
		@Override
		public ResourceName unmarshal(final String xmlResourceName) throws Exception
		{
			return new ResourceName(xmlResourceName);
		}
	}

	/** The log for this class. */
	protected final static Logger log = Logger.getLogger(ResourceName.class);

	/** Default domain prefix for this application */
	public static final String DEFAULT_PREFIX = "espn.";

	/** The key to checking the type of resource */
	public static final String TYPE_PROP = "type";

	/** "name" property key. */
	public static final String NAME_PROP = "name";

	/** "task" property key */
	public static final String TASK_PROP = "task";

	/** Value for a provider name space. */
	public static final String PROVIDER_TYPE_VALUE = "Provider";

	/** Value for a storage device. */
	public static final String STORAGE_DEVICE_TYPE_VALUE = "StorageDevice";

	/** Value for a device host. */
	public static final String DEVICE_HOST_TYPE_VALUE = "DeviceHost";

	/** Value for an audio/video device. */
	public static final String AUDIO_VIDEO_DEVICE_TYPE_VALUE = "AudioVideoDevice";

	/** Value for a media container. */
	public static final String MEDIA_CONTAINER_TYPE_VALUE = "MediaContainer";

	/** Value for a media item. */
	public static final String MEDIA_ITEM_TYPE_VALUE = "MediaItem";

	/** Value for a media portal. */
	public static final String MEDIA_PORTAL_TYPE_VALUE = "MediaPortal";

	/** Value for a transfer portal. */
	public static final String TRANSFER_PORTAL_TYPE_VALUE = "TransferPortal";

	/** Value for a agent factory. */
	public static final String AGENT_FACTORY_TYPE_VALUE = "factory";

	/** Value for a service. */
	public static final String SERVICE_TYPE_VALUE = "service";

	/** Value for a task. */
	public static final String TASK_TYPE_VALUE = "task";

	/** The numercial type value for a ResourceName query patter */
	public static final int TYPE_QUERY_PATTERN = 0;

	/** The numercial type value for a Provider */
	public static final int TYPE_PROVIDER = 1;

	/** The numercial type value for a MediaPortal */
	public static final int TYPE_MEDIA_PORTAL = 2;

	/** The numercial type value for a StorageDevice */
	public static final int TYPE_STORAGE_DEVICE = 3;

	/** The numercial type value for a DeviceHost */
	public static final int TYPE_DEVICE_HOST = 4;

	/** The numercial type value for an AudioVideoDevice */
	public static final int TYPE_AUDIO_VIDEO_DEVICE = 5;

	/** The numercial type value for a MediaContainer */
	public static final int TYPE_MEDIA_CONTAINER = 6;

	/** The numercial type value for a MediaItem */
	public static final int TYPE_MEDIA_ITEM = 7;

	/** The nummercial value for a agent factory */
	public static final int TYPE_AGENT_FACTORY = 8;

	/** The nummercial value for a service */
	public static final int TYPE_SERVICE = 9;

	/** The nummercial value for a task */
	public static final int TYPE_TASK = 10;

	/** The nummercial value for a transfer portal */
	public static final int TYPE_TRANSFER_PORTAL = 11;

	/** The hashcode of the PROVIDER_TYPE_VALUE. */
	protected static final int PROVIDER_TYPE_VALUE_HASH = PROVIDER_TYPE_VALUE
		.hashCode();

	/** The hashcode of the DEVICE_HOST_TYPE_VALUE. */
	protected static final int DEVICE_HOST_TYPE_VALUE_HASH = DEVICE_HOST_TYPE_VALUE
		.hashCode();

	/** The hashcode of the STORAGE_DEVICE_TYPE_VALUE. */
	protected static final int STORAGE_DEVICE_TYPE_VALUE_HASH = STORAGE_DEVICE_TYPE_VALUE
		.hashCode();

	/** The hashcode of the AUDIO_VIDEO_DEVICE_TYPE_VALUE. */
	protected static final int RPD_TYPE_VALUE_HASH = AUDIO_VIDEO_DEVICE_TYPE_VALUE
		.hashCode();

	/** The hashcode of the MEDIA_CONTAINER_TYPE_VALUE. */
	protected static final int MEDIA_CONTAINER_TYPE_VALUE_HASH = MEDIA_CONTAINER_TYPE_VALUE
		.hashCode();

	/** The hashcode of the MEDIA_ITEM_TYPE_VALUE. */
	protected static final int MEDIA_ITEM_TYPE_VALUE_HASH = MEDIA_ITEM_TYPE_VALUE
		.hashCode();

	/** The hashcode of the MEDIA_PORTAL_TYPE_VALUE. */
	protected static final int MEDIA_PORTAL_TYPE_VALUE_HASH = MEDIA_PORTAL_TYPE_VALUE
		.hashCode();

	/** The hashcode of the TRANSFER_PORTAL_TYPE_VALUE. */
	protected static final int TRANSFER_PORTAL_TYPE_VALUE_HASH = TRANSFER_PORTAL_TYPE_VALUE
		.hashCode();

	/** The hashcode of the AGENT_FACTORY_TYPE_VALUE. */
	protected static final int AGENT_FACTORY_TYPE_VALUE_HASH = AGENT_FACTORY_TYPE_VALUE
		.hashCode();

	/** The hashcode of the SERVICE_TYPE_VALUE. */
	protected static final int SERVICE_TYPE_VALUE_HASH = SERVICE_TYPE_VALUE
		.hashCode();

	/** The hashcode of the TASK_TYPE_VALUE. */
	protected static final int TASK_TYPE_VALUE_HASH = TASK_TYPE_VALUE
		.hashCode();

	/** The length of "name". */
	protected static final int NAME_PROP_LEN = NAME_PROP
		.length();

	/**
	 * Lets java.beans PropertyEditorManager lookups for ResourceName return ResourceNameEditor.
	 */
	static
	{
		PropertyEditorManager.registerEditor(ResourceName.class, ResourceNameEditor.class);
	}

	/** Query pattern to scan for all ingest factory tasks. */
	public static ResourceName QUERY_TASK_INGEST;
	/**
	 * Static initializers run in source order, so these blocks must stay below the *_HASH
	 * constants. setObjectName compares against those hashes, and they would still be 0 if these
	 * blocks ran first. A failure is logged and leaves the field null instead of failing class
	 * initialisation.
	 */
	static
	{
		try
		{
			// The pattern carries a type key, so its type becomes TYPE_AGENT_FACTORY, not
			// TYPE_QUERY_PATTERN. Only patterns without a type get TYPE_QUERY_PATTERN.
			QUERY_TASK_INGEST = new ResourceName("*:type=factory,task=Ingest,*");
		}
		catch (final Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/** Query pattern to scan for all port factory tasks. */
	public static ResourceName QUERY_TASK_PORT;

	static
	{
		try
		{
			QUERY_TASK_PORT = new ResourceName("*:type=factory,task=Port,*");
		}
		catch (final Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/** Query pattern to scan for all Providers. */
	public static ResourceName QUERY_PROVIDER;
	static
	{
		try
		{
			QUERY_PROVIDER = new ResourceName("*:type=Provider,*");
		}
		catch (final Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/** Query pattern to scan for all device hosts. */
	public static ResourceName QUERY_DEVICE_HOST;
	static
	{
		try
		{
			QUERY_DEVICE_HOST = new ResourceName("*:type=DeviceHost,*");
		}
		catch (final Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/** Query pattern to scan for all StorageDevices. */
	public static ResourceName QUERY_STORAGE_DEVICE;
	static
	{
		try
		{
			QUERY_STORAGE_DEVICE = new ResourceName("*:type=StorageDevice,*");
		}
		catch (final Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/** Query pattern to scan for all audio/video devices. */
	public static ResourceName QUERY_AUDIO_VIDEO_DEVICE;
	static
	{
		try
		{
			QUERY_AUDIO_VIDEO_DEVICE = new ResourceName("*:type=AudioVideoDevice,*");
		}
		catch (final Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/** Query pattern to scan for all media portals. */
	public static ResourceName QUERY_MEDIA_PORTAL;
	static
	{
		try
		{
			QUERY_MEDIA_PORTAL = new ResourceName("*:type=MediaPortal,*");
		}
		catch (final Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/** Query pattern to scan for all transfer portals. */
	public static ResourceName QUERY_TRANSFER_PORTAL;
	static
	{
		try
		{
			QUERY_TRANSFER_PORTAL = new ResourceName("*:type=TransferPortal,*");
		}
		catch (final Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/** The user friendly display name. */
	private String displayName;

	/** The key properties of this ResourceName. */
	private String keyPropertyListString;

	/** The provider name of this ResourceName. */
	private String providerName;

	/** The type of this ResourceName. */
	private int type = -1;

	/** The domain of this ResourceName. */
	private String domain;

	/** The sub domain of this ResourceName. */
	private String subdomain;

	/** The key property listing of this ResourceName. */
	private Hashtable<String, String> keyPropertyList;

	/** Temp var used for the key properties. */
	private Hashtable rawPropertyList;

	/** The query pattern representing the provider and domain. */
	private transient ResourceName domainQueryPattern;

	/** The query pattern representing just the provider. */
	private transient ResourceName providerQueryPattern;

	/** The ObjectName that contains the name of this ResourceName. */
	private ObjectName objectName;

	/** The ObjectName that is used WRT equality */
	private ObjectName equalityObjectName;

	/**
	 * Construct a new <code>Resource</code>.
	 */
	ResourceName()
	{
		// Nothing to do
	}

	/**
	 * Construct a new <code>Resource</code>. The domain is taken into
	 * account.
	 * 
	 * @param objectName
	 *            the ObjectName of the resource
	 * @throws MalformedResourceNameException
	 *             if the ResourceName is malformed
	 */
	public ResourceName(final ObjectName objectName)
		throws MalformedResourceNameException
	{
		// The same checks apply as for a parsed string: a type key is required unless the name is
		// a pattern.
		setObjectName(objectName);
	}

	/**
	 * Get a new <code>Resource</code>. The domain is taken into account.
	 * 
	 * @param resourceName
	 *            the fully qualified resource name
	 * @throws MalformedResourceNameException
	 *             if the resource name is malformed
	 */
	public ResourceName(final String resourceName)
		throws MalformedResourceNameException
	{
		setObjectName(resourceName);
	}

	/**
	 * Get a new <code>Resource</code>.
	 * 
	 * @param domain
	 *            the domain of the resource
	 * @param key
	 *            the name of the key property to be included in the constructed
	 *            object name
	 * @param value
	 *            the value associated with the key
	 * @throws MalformedResourceNameException
	 *             if the resource name is malformed
	 */
	public ResourceName(final String domain, final String key, final String value)
		throws MalformedResourceNameException
	{
		try
		{
			// Unlike the map and array constructors, the value is not passed through encodeValue
			// here, so it must already be a legal ObjectName value.
			setObjectName(new ObjectName(domain, key, value));
		}
		catch (final MalformedObjectNameException e)
		{
			// Ok, convert the exception type
			throw toMalformedResourceNameException(e);
		}
	}

	/**
	 * Get a new <code>Resource</code>.
	 * 
	 * @param domain
	 *            the domain part of the object name
	 * @param properties
	 *            The map of properties of the object name. The values of the
	 *            properties must have a valid String representation
	 *            (toString()).
	 * 
	 * @throws MalformedResourceNameException
	 *             if the resource name is malformed
	 */
	public ResourceName(final String domain, final Map properties)
		throws MalformedResourceNameException
	{
		// Copy the identifier map
		final Set<Map.Entry> entries = properties.entrySet();
		final Hashtable table = new Hashtable();

		for (final Map.Entry entry : entries)
		{
			// Only values are encoded; keys are used as given. Each value's toString() is encoded,
			// e.g. "a,b" becomes "a%2cb".
			table.put(entry.getKey(), entry.getValue() != null ? encodeValue(entry
				.getValue().toString())
				: null);
		}

		try
		{
			// An empty map leaves an empty key list, which ObjectName rejects; that surfaces as
			// MalformedResourceNameException.
			setObjectName(new ObjectName(domain, table));
		}
		catch (final MalformedObjectNameException e)
		{
			// Ok, convert the exception type
			throw toMalformedResourceNameException(e);
		}
	}

	/**
	 * Get a new <code>Resource</code>.
	 * 
	 * @param domain
	 *            the domain part of the object name
	 * @param args
	 *            the arguments that make up the key properties
	 * @throws MalformedResourceNameException
	 *             if the domain or key/value pair arguments are malformed.
	 */
	public ResourceName(final String domain, final String args[])
		throws MalformedResourceNameException
	{
		// Rejected here before an empty table reaches ObjectName.
		if ((args == null) || (args.length == 0))
		{
			throw new MalformedResourceNameException("Properties must be specified");
		}

		final int length = args.length;

		// Arguments are key/value pairs, e.g. {"type", "Provider", "name", "x"} gives two
		// properties. An odd count would leave a key without a value.
		if (length % 2 != 0)
		{
			throw new MalformedResourceNameException(
				"For every key there must be a value");
		}

		final int numOfArgs = length / 2;
		final Hashtable table = new Hashtable(numOfArgs);

		for (int index = 0; index < length;)
		{
			// A key repeated in a later pair replaces the earlier value.
			table.put(args[index], args[index + 1] != null ? encodeValue(args[index + 1])
				: null);
			index += 2;
		}

		try
		{
			setObjectName(new ObjectName(domain, table));
		}
		catch (final MalformedObjectNameException e)
		{
			// Ok, convert the exception type
			throw toMalformedResourceNameException(e);
		}
	}

	/**
	 * Get the user friendly display name.
	 * 
	 * @return the user friendly display name
	 */
	public String getDisplayName()
	{
		// Has the display name been set?
		if (displayName == null)
		{
			// Ok, try and get it from the name propery
			displayName = decodeValue(objectName.getKeyProperty(NAME_PROP));

			// Has the name been set?
			if (displayName == null)
			{
				// Ok, check to see if this is a domain pattern
				if (isDomainPattern())
				{
					// Get the domain name
					final String domainName = getDomain();

					// Is the domain name greater the 1 character
					if (domainName != null)
					{
						// The domain has '*' removed. "apps" becomes "Apps" and "a" becomes "A".
						// An empty domain leaves displayName null, so it is recomputed on every
						// call.
						if (domainName.length() > 1)
						{
							// Set the name
							displayName = Character.toUpperCase(domainName.charAt(0)) + domainName.substring(1);
						}
						else if (domainName.length() > 0)
						{
							// Set the name
							displayName = domainName.toUpperCase();
						}
					}

				}
				else
				{
					// Ok, get the provider name
					String providerName = getProviderName();

					// Strip the domain prefix if available
					if (providerName.startsWith(DEFAULT_PREFIX))
					{
						// Strip the prefix
						providerName = providerName.substring(DEFAULT_PREFIX
							.length());
					}

					// Set the name
					displayName = providerName.replace('.', ' ');
				}
			}

		}

		// May be null for a domain pattern whose domain is empty once wildcards are removed, e.g.
		// "*:*".
		return displayName;
	}

	/**
	 * Tests whether two ResourceNames are equal. Two ResourceNames are equal
	 * if the domain part and the set of key properties of each ResourceName are
	 * identical (same number of properties, same names, same associated
	 * values). Order is not significant. The type of object passed must be of
	 * ResourceName type or a ObjectName is passed. For names that are not
	 * patterns the "name" property is NOT taken into account.
	 * 
	 * @param object
	 *            Resource name to be compared with this ResourceName type.
	 * @return True is the object given has the same domain and and
	 *         property list as this ResourceName type ignoring the value of the
	 *         "name" property key
	 */
	@Override
	public boolean equals(final Object object)
	{
		try
		{
			if (object instanceof ResourceName)
			{
				// The other name's equality form is rebuilt from its ObjectName, so both sides
				// drop the name key under the same rule.
				return equalityObjectName.equals(createEqualityObjectName(((ResourceName) object).toObjectName()));
			}
			else if (object instanceof ObjectName)
			{
				// A non-pattern ObjectName holding only a name key has no keys left once name is
				// removed. Building it fails, the failure is logged, and equals returns false.
				return equalityObjectName.equals(createEqualityObjectName((ObjectName) object));
			}
		}
		catch (final MalformedResourceNameException e)
		{
			log.warn(e.getMessage(), e);
		}

		// Null and any other type compare unequal.
		return false;
	}

	/**
	 * Returns a string representation of the key properties, with the key
	 * properties in canonical order and their values decoded.
	 * 
	 * @return the key propery list string.
	 */
	public String getKeyPropertyListString()
	{
		// Has the property list string been set?
		if (keyPropertyListString == null)
		{
			// Ok, load the string
			keyPropertyListString = decodeValue(objectName
				.getCanonicalKeyPropertyListString());
		}

		// Return the key property string
		return keyPropertyListString;
	}

	/**
	 * Returns the canonical string representation of this ResourceName.
	 * 
	 * @return A String representation of this ResourceName instance.
	 */
	@XmlValue
	public String getName()
	{
		// Canonical form puts keys in lexical order, so names that differ only in key order give
		// the same string.
		return objectName.getCanonicalName();
	}

	/**
	 * Set a the name of this ResourceName.
	 * 
	 * @param name
	 *            the name of this ResourceName
	 * @throws MalformedResourceNameException
	 *             if the named passed is not valid
	 */
	protected void setName(final String name)
		throws MalformedResourceNameException
	{
		// Surrounding whitespace is removed before parsing.
		setObjectName(name.trim());
	}

	/**
	 * Eg. would return "apps" for "apps.games.prim.player".
	 * 
	 * @return Domain of this resource name
	 */
	public String getDomain()
	{
		// Has the domain been set?
		if (domain == null)
		{
			// Ok, get the provider
			String providerName = getProviderName();

			// Make sure the prefix has been removed
			if (providerName.startsWith(DEFAULT_PREFIX))
			{
				// The prefix is stripped first, so "espn.apps.games" yields "apps", not "espn".
				providerName = providerName.substring(DEFAULT_PREFIX
					.length());
			}

			// Look for the first instance of a '.'
			int pos;

			// The test is > 0, so a name starting with '.' counts as having no separator and is
			// kept whole.
			if ((pos = providerName.indexOf('.')) > 0)
			{
				// Wildcards are dropped from the result, e.g. "apps*.x" gives "apps" and "*" gives
				// an empty domain.
				domain = new StringBuilder(providerName
					.substring(0, pos).replace("*", "")).toString();
			}
			else
			{
				// NO domain contained in the provider so return the entire
				// provider name
				domain = new StringBuilder(providerName.replace("*", "")).toString();
			}
		}

		return domain;
	}

	/**
	 * Eg. would return "games.prim.player" fr "apps.games.prim.player".
	 * 
	 * @return sub domain of this resource name
	 */
	public String getSubDomain()
	{
		// Has the subdomain been set?
		if (subdomain == null)
		{
			// Ok, get the domain with trailing period
			final String domain = getDomain() + '.';

			// Ok, get the provider
			String providerName = getProviderName();

			// Remove the prefix if available
			if (providerName.startsWith(DEFAULT_PREFIX))
			{
				// Example: "espn.apps.games.prim" becomes "apps.games.prim". The domain plus '.'
				// is "apps.", length 5, so the subdomain is "games.prim".
				providerName = providerName.substring(DEFAULT_PREFIX
					.length());
			}

			// Calculate the position to start the search
			final int pos = domain.length();

			// Does the posittion make sense?
			if (pos < providerName.length())
			{
				// Set the subdomain
				subdomain = providerName.substring(pos);
			}
			else
			{
				// Set expty for there is no sub domain
				subdomain = "";
			}
		}

		// Never null. A provider with nothing after its domain gives an empty string.
		return subdomain;
	}

	/**
	 * Get the resource provider name. The provider name is taken from the
	 * domain part of the underlying ObjectName.
	 * 
	 * @return the provider name that is associated with this resource name
	 */
	public String getProviderName()
	{
		// Has the provider name been set?
		if (providerName == null)
		{
			// Ok, get the provider name from the domain
			providerName = objectName.getDomain();
		}

		// Return the property name
		return providerName;
	}

	/**
	 * Get the domain query pattern for the resource name.
	 * 
	 * @return a query pattern only looking for ResourceName types on the
	 *         specified domain, or null if it could not be created
	 */
	public ResourceName getDomainQueryPattern()
	{
		// Has the query pattern been set?
		if (domainQueryPattern == null)
		{
			// Ok, create the domain query pattern
			try
			{
				// Ok, get the provide name
				final String providerName = getProviderName();
				// "espn.apps.games" has a subdomain, so the pattern is "espn.apps.*:*". A
				// top-level "apps" gives "apps:*". If creation fails the field stays null and is
				// retried on the next call.
				final StringBuilder pattern;

				// Is the provider a subdomain provider?
				if (getSubDomain().length() > 0)
				{
					// Match every sub domain of the domain
					pattern = new StringBuilder(".*:");
				}
				else  
				{
					// Ok, it is a top level domain so the pattern is just
					// ":*"
					pattern = new StringBuilder(":");
				}

				// Append the wild card
				pattern.append("*");

				// Is the provider prefixed with the default prefix
				if (providerName.startsWith(DEFAULT_PREFIX))
				{
					// Create the query pattern
					domainQueryPattern = new ResourceName(DEFAULT_PREFIX + getDomain() + pattern);

				}
				else
				{
					// Create the query pattern
					domainQueryPattern = new ResourceName(getDomain() + pattern);
				}
			}
			catch (final MalformedResourceNameException e)
			{

				// I don't think this exception should be ever be thrown.
			}
		}

		// Return the query pattern
		return domainQueryPattern;
	}

	/**
	 * Get the provider query pattern for the resource name.
	 * 
	 * @return a query pattern only looking for ResourceName types of the
	 *         provider, or null if it could not be created
	 */
	public ResourceName getProviderQueryPattern()
	{
		// Has the query pattern been set?
		if (providerQueryPattern == null)
		{
			// Ok, create the provider query pattern
			try
			{
				// Create the query pattern
				providerQueryPattern = new ResourceName(
					getProviderName() + ":*");

			}
			catch (final MalformedResourceNameException e)
			{

				// I don't think this exception should be ever be thrown.
			}
		}

		// Return the query pattern
		return providerQueryPattern;
	}

	/**
	 * <P>
	 * Obtain the decoded value associated with one of the keys in this
	 * ResourceName's key property list.
	 * </P>
	 * 
	 * <P>
	 * For instance <CODE>name.getKeyProperty("type")</CODE> returns
	 * <CODE>"Provider"</CODE> in the case of the object name
	 * <CODE>"MyDomain:type=Provider,name=RemoveMe"</CODE>.
	 * </P>
	 * 
	 * @param property
	 *            The key property whose value is required.
	 * 
	 * @return The value or <CODE>null</CODE> if the property is not present
	 *         in the key property list.
	 */
	public String getKeyProperty(final String property)
	{
		// Check if the key property list is not initialized
		initKeyProperties();

		// Return the value or null if it is not set
		return keyPropertyList.get(property);
	}

	/**
	 * Initialize the property list for this object name. To save recourses the
	 * decoded property list is not built until a method is called that needs
	 * the key properties of the {@link #objectName} property.
	 */
	private synchronized void initKeyProperties()
	{
		// Has the key propert list been set
		if (keyPropertyList == null)
		{
			// Ok, create the hashtable to store the decoded properties
			keyPropertyList = new Hashtable(rawPropertyList.size());

			// Iterate through the raw properties
			Object object;
			String value;

			// Runs synchronized because it consumes rawPropertyList; a later caller finds
			// keyPropertyList set and skips. Keys are copied unchanged and only values are
			// decoded.
			for (final Object key : rawPropertyList.keySet())
			{
				// Get the value of the property
				object = rawPropertyList.get(key);

				// Decode the value
				if (object != null)
				{
					// Escaped values come back raw, e.g. "a%2cb" becomes "a,b".
					value = decodeValue(object.toString());
				}
				else
				{
					value = null;
				}

				// Add the value to the decoded property list
				keyPropertyList.put((String) key, value);
			}

			// Free the raw property list.
			rawPropertyList.clear();
			// A null raw list marks the conversion as done. setObjectName supplies a fresh raw
			// list and nulls keyPropertyList, so the map is rebuilt after a rename.
			rawPropertyList = null;

		}

	}

	/**
	 * <P>
	 * Returns this ResourceName's decoded key properties.
	 * </P>
	 * 
	 * <P>
	 * The returned value is a copy of the private map of the class.
	 * </P>
	 * 
	 * <P>
	 * The returned value cannot be <CODE>null</CODE>.
	 * </P>
	 * 
	 * @return A map whose keys are the key properties of this
	 *         ResourceName.
	 */
	public Hashtable<String, String> getKeyPropertyList()
	{
		// Check if the key property list is not initialized
		initKeyProperties();

		// Return the decoded property list
		return (Hashtable) keyPropertyList.clone();
	}

	/**
	 * <p>
	 * Returns the hash code for this ResourceName.
	 * </p>
	 * 
	 * <p>
	 * The hash code is that of the ObjectName used for equality, so the
	 * "name" property of a name that is not a pattern is not taken into
	 * account.
	 * </p>
	 * 
	 * @return A hash code value for this object.
	 */
	@Override
	public int hashCode()
	{
		// Pass on to object name
		return equalityObjectName.hashCode();
	}

	/**
	 * <p>
	 * Checks whether the domain part of this {ResourceName} is a pattern.
	 * </p>
	 * 
	 * @return True if the domain part contains any pattern character, false
	 *         otherwise.
	 */
	public boolean isDomainPattern()
	{
		return objectName.isDomainPattern();
	}

	/**
	 * Checks to see if this provider is a pattern.
	 * 
	 * @return true if the provider is for a group of providers false if the
	 *         provider is for a specific provider
	 */
	public boolean isProviderPattern()
	{
		// True for a wildcard domain or for a name whose canonical form is exactly "<provider>:*",
		// e.g. "apps:*".
		return objectName.isDomainPattern()
			|| getProviderQueryPattern().toString().equals(toString());
	}

	/**
	 * <p>
	 * Checks whether the domain or key properties of this {ResourceName} is
	 * a pattern.
	 * </p>
	 * 
	 * @return True if the domain or the key properties are a pattern, false
	 *         otherwise.
	 */
	public boolean isPattern()
	{
		return objectName.isPattern();
	}

	/**
	 * <p>
	 * Checks whether this <CODE>ResourceName</CODE> includes pattern
	 * properties.
	 * </p>
	 * 
	 * @return True if this {ResourceName} includes pattern properties, false
	 *         otherwise.
	 */
	public boolean isPropertyPattern()
	{
		return objectName.isPropertyPattern();
	}

	/**
	 * Get the type of resource name that is represented by this ResourceName.
	 * 
	 * @return the resource name type
	 */
	public int getType()
	{
		// Every successful setObjectName assigns one of the TYPE_ constants. Only the
		// package-private no-argument constructor leaves -1.
		return type;
	}

	/**
	 * Returns a string representation of this object.
	 * 
	 * @return a String representation of this object.
	 */
	@Override
	public String toString()
	{
		// Ok, pass the call onto the decorated ObjectName
		return objectName.getCanonicalName();
	}

	/**
	 * Convert a MalformedObjectName exception to a ResourceName exception.
	 * 
	 * @param e
	 *            the MalformedObjectNameException to convert
	 * @return a MalformedResourceName conversion
	 * @throws MalformedResourceNameException
	 *             depending on the given ObjectName is malformed
	 */
	protected MalformedResourceNameException toMalformedResourceNameException(
		final MalformedObjectNameException e)
		throws MalformedResourceNameException
	{
		// Create the new exception
		final MalformedResourceNameException newE = new MalformedResourceNameException(
			e.getMessage());

		// Assign the stack trace
		newE.setStackTrace(e.getStackTrace());

		// Return the new exception
		return newE;
	}

	/**
	 * Assign the resource name to the ObjectName
	 * 
	 * @param name
	 *            the resource name
	 * @throws MalformedResourceNameException
	 *             if the resource name is not valid
	 */
	protected void setObjectName(final String name)
		throws MalformedResourceNameException
	{
		// Checked here because the ObjectName(String) constructor throws NullPointerException for
		// null, not MalformedObjectNameException.
		if (name == null)
		{
			throw new MalformedResourceNameException("ResourceName cannot be null!");
		}

		// ----------------------------------------------
		// Now create the object name with the given name value
		// ----------------------------------------------
		try
		{
			// A parse failure reports the quoted input and keeps the ObjectName exception as
			// cause.
			setObjectName(new ObjectName(name));
		}
		catch (final MalformedObjectNameException e)
		{
			// Ok, send the new exception up the call stack
			throw new MalformedResourceNameException(
				new StringBuilder("Error creating ResourceName for \"")
					.append(name).append("\"!").toString(), e);
		}

	}

	/**
	 * Assign the ObjectName to the ResourceName
	 * 
	 * @param objectName
	 *            the resource name
	 * @throws MalformedResourceNameException
	 *             if the resource name is not valid
	 */
	protected void setObjectName(final ObjectName objectName)
		throws MalformedResourceNameException
	{

		// Get the property list of this key perties
		rawPropertyList = objectName.getKeyPropertyList();

		// ----------------------------------------------
		// Ok, compare the type against each known type and set the type
		// of this ResourceName until we find a match, otherwise throw
		// an exception.
		// ----------------------------------------------

		// Get the type of this resource name.
		final String typeStr = (String) rawPropertyList.get(TYPE_PROP);

		// Check if there is a type
		if (typeStr != null)
		{
			// Set the type
			final int typeHash = typeStr.hashCode();

			// Set the type
			if (typeHash == PROVIDER_TYPE_VALUE_HASH)
			{
				// Values are matched by String.hashCode against the precomputed hashes, so the
				// result depends on exact character case.
				type = TYPE_PROVIDER;

			}
			else if (typeHash == DEVICE_HOST_TYPE_VALUE_HASH)
			{
				type = TYPE_DEVICE_HOST;
			}
			else if (typeHash == STORAGE_DEVICE_TYPE_VALUE_HASH)
			{
				type = TYPE_STORAGE_DEVICE;
			}
			else if (typeHash == RPD_TYPE_VALUE_HASH)
			{
				// RPD_TYPE_VALUE_HASH holds the hash of AUDIO_VIDEO_DEVICE_TYPE_VALUE.
				type = TYPE_AUDIO_VIDEO_DEVICE;
			}
			else if (typeHash == MEDIA_ITEM_TYPE_VALUE_HASH)
			{
				type = TYPE_MEDIA_ITEM;
			}
			else if (typeHash == MEDIA_CONTAINER_TYPE_VALUE_HASH)
			{
				type = TYPE_MEDIA_CONTAINER;
			}
			else if (typeHash == MEDIA_PORTAL_TYPE_VALUE_HASH)
			{
				type = TYPE_MEDIA_PORTAL;
			}
			else if (typeHash == TRANSFER_PORTAL_TYPE_VALUE_HASH)
			{
				type = TYPE_TRANSFER_PORTAL;
			}
			else if (typeHash == AGENT_FACTORY_TYPE_VALUE_HASH)
			{
				type = TYPE_AGENT_FACTORY;
			}
			else if (typeHash == SERVICE_TYPE_VALUE_HASH)
			{
				type = TYPE_SERVICE;
			}
			else if (typeHash == TASK_TYPE_VALUE_HASH)
			{
				type = TYPE_TASK;
			}

			// This resource name does not implement a type associated
			// with any of the provided component types
			else
			{
				// Unknown values are rejected even in patterns, e.g. "*:type=Foo,*", because the
				// type test comes before the pattern test.
				throw new MalformedResourceNameException(
					new StringBuilder("Invalid ")
						.append(ResourceName.class.getSimpleName()).append(
							" type is of an unknown type \"").append(typeStr)
						.append("\".").toString());
			}

		}
		else
		{
			// Check to see if the string representation is a pattern
			if (objectName.isPattern())
			{
				// The type field must be wrapped in a pattern so will set
				// it to PATTERN
				type = TYPE_QUERY_PATTERN;

			}
			else
			{
				// Throw an exception for the type must be set
				throw new MalformedResourceNameException(
					new StringBuilder("Invalid ")
						.append(ResourceName.class.getSimpleName()).append(
							" type must be specified.").toString());
			}

		}

		// Assign the provided object name
		this.objectName = objectName;
		
		// For a non-pattern the name key is dropped, so "corp:name=A,type=StorageDevice" and
		// "corp:name=B,type=StorageDevice" are equal and hash alike. A non-pattern always has a
		// type key, so at least one key remains.
		equalityObjectName = createEqualityObjectName(objectName);

		// Reset the members
		domain = null;
		// The cached values are filled lazily from objectName. Leaving any set would return values
		// from the previous name.
		subdomain = null;
		displayName = null;
		keyPropertyListString = null;
		providerName = null;
		displayName = null;
		// Nulling this makes the next initKeyProperties call decode the new rawPropertyList.
		keyPropertyList = null;
		domainQueryPattern = null;
		providerQueryPattern = null;
	}

	/**
	 * Return the underlying ObjectName representation.
	 * 
	 * @return The underlying ObjectName representation.
	 */
	public ObjectName toObjectName()
	{
		return objectName;
	}

	/**
	 * <P>
	 * Test whether this MBean ResourceName matches the given
	 * <CODE>name</CODE> parameter following wildcard mechanism and query
	 * expressions.
	 * </P>
	 * 
	 * <P>
	 * For this expression to return true, only the following type of wildcards
	 * and expressions must find the corresponding character.Wildcards consistst
	 * of '?' and '*' where
	 * <UL>
	 * <LI>? matches any single character</LI>
	 * <LI>* matches any contiguous sequence of 0 or more characters</LI>
	 * </UL>
	 * </P>
	 * 
	 * <p>
	 * If the <CODE>name</CODE> ResourceName is a pattern then it will return
	 * false.
	 * </p>
	 * 
	 * @param resourceName
	 *            the resource name to check for a match
	 * @return true if the <CODE>name</CODE> ObjectName matches
	 *         <CODE>pattern</CODE>, false otherwise
	 * @exception MalformedQueryExpressionException
	 *                if the given name is null or the match fails
	 */
	public boolean apply(final ResourceName resourceName)
		throws MalformedQueryExpressionException
	{
		// ObjectName.apply returns false when the argument is a pattern. Null is rejected with
		// MalformedQueryExpressionException, and any other failure is wrapped in one so callers
		// see a single exception type.
		try
		{
			// Ok, make sure we have a valid resource name
			if (resourceName == null)
			{
				throw new MalformedQueryExpressionException(
					"apply() failed for \"" + objectName + "\" because value to be test was null");
			}

			// Ok, pass the resource name as an object name
			return objectName.apply(resourceName.toObjectName());
		}
		catch (final Throwable t)
		{
			// Ok, check to see if this is a MalformedQueryExpressionException
			if (t instanceof MalformedQueryExpressionException)
			{
				// Ok, throw MalformedQueryExpressionException
				throw (MalformedQueryExpressionException) t;
			}
			else
			{
				// Wrap with a MalformedQueryExpressionException exception
				throw new MalformedQueryExpressionException(t.getMessage(), t);
			}
		}
	}

	/**
	 * 
	 * <P>
	 * Basically, this method encodes a value that can have characters that are
	 * illegal for use in an object name.
	 * </P>
	 * 
	 * The following are the characters that are encoded to survive as
	 * properties for ObjectNames<BR>
	 * 
	 * <PRE>
	 * TAB_CHAR	= (t)  = '\t' = 09h = #9
	 * LF_CHAR	= (n)  = '\n' = 0Ah = #10
	 * CR_CHAR	= (r)  = '\r' = 0Dh = #13
	 * STAR	= (*)  = '*'  = 2Ah = #42
	 * QM		= (?)  = '?'  = 3Fh = #63
	 * HAT		= (^)  = '^'  = 5Eh = #94
	 * EQ		= (=)  = '='  = 3Dh = #61
	 * COMMA	= (,)  = ','  = 2Ch = #44
	 * SEMI_COLON = (:)  = ':'  = 3Ah = #58
	 * DBL_QUOTE = (")  = '"'  = 22h = #34
	 * SGL_QUOTE = (')  = '''  = 27h = #39
	 * PERCENT	= (%)  = '%' = 25h = #37
	 * </PRE>
	 * 
	 * </P>
	 * 
	 * Each such character is written as %xx where xx is the hex
	 * representation of the character value.
	 * 
	 * @param value
	 *          the raw property value
	 * 
	 * @return the ObjectName encode value
	 */
	public static String encodeValue(final String value)
	{
		// Check if the raw value is null
		if (value == null)
		{
			// Null in gives null out; the constructors pass null values on without encoding.
			return null;
		}

		// Create the output string buffer, it may need to be expanded.
		final StringBuilder out = new StringBuilder();

		// break down the incoming value into its characters
		final char[] chars = value.toCharArray();

		// Loop though the raw value and encode the special characters
		for (int index = 0; index < chars.length; index++)
		{
			// Check the pattern of the current char
			switch (chars[index])
			{
			// Each listed character becomes '%' plus two lowercase hex digits, e.g. '=' is 0x3D and
			// becomes "%3d".
			case '=':
				// Save this char
				out.append('%');
				// High nibble: (0x3D >> 4) & 15 = 3, giving '3'.
				char ch = Character.forDigit((chars[index] >> 4) & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				// Low nibble: 0x3D & 15 = 13, and Character.forDigit(13, 16) gives 'd'.
				ch = Character.forDigit(chars[index] & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				break;
			// ':' becomes "%3a"; unescaped, it would split domain from keys.
			case ':':
				// Save this char
				out.append('%');
				ch = Character.forDigit((chars[index] >> 4) & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				ch = Character.forDigit(chars[index] & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				break;
			// '"' becomes "%22", so the value is never read as an ObjectName quoted value.
			case '"':
				// Save this char
				out.append('%');
				ch = Character.forDigit((chars[index] >> 4) & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				ch = Character.forDigit(chars[index] & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				break;
			case '\'':
				// Save this char
				out.append('%');
				ch = Character.forDigit((chars[index] >> 4) & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				ch = Character.forDigit(chars[index] & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				break;
			// '?' becomes "%3f" and '*' below becomes "%2a", so a value is never read as a
			// wildcard.
			case '?':
				// Save this char
				out.append('%');
				ch = Character.forDigit((chars[index] >> 4) & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				ch = Character.forDigit(chars[index] & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				break;
			case '*':
				// Save this char
				out.append('%');
				ch = Character.forDigit((chars[index] >> 4) & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				ch = Character.forDigit(chars[index] & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				break;
			// Tab becomes "%09"; line feed and carriage return below become "%0a" and "%0d".
			case '\t':
				// Save this char
				out.append('%');
				ch = Character.forDigit((chars[index] >> 4) & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				ch = Character.forDigit(chars[index] & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				break;
			case '\n':
				// Save this char
				out.append('%');
				ch = Character.forDigit((chars[index] >> 4) & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				ch = Character.forDigit(chars[index] & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				break;
			case '\r':
				// Save this char
				out.append('%');
				ch = Character.forDigit((chars[index] >> 4) & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				ch = Character.forDigit(chars[index] & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				break;
			// ',' becomes "%2c"; unescaped, it would end the key/value pair.
			case ',':
				// Save this char
				out.append('%');
				ch = Character.forDigit((chars[index] >> 4) & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				ch = Character.forDigit(chars[index] & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				break;
			// '%' itself becomes "%25", so decodeValue can tell a literal percent from an escape.
			case '%':
				// Save this char
				out.append('%');
				ch = Character.forDigit((chars[index] >> 4) & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				ch = Character.forDigit(chars[index] & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				break;
			// '^' becomes "%5e".
			case '^':
				// Save this char
				out.append('%');
				ch = Character.forDigit((chars[index] >> 4) & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				ch = Character.forDigit(chars[index] & 15, 16);
				if (Character.isLetter(ch))
					Character.toLowerCase(ch);
				out.append(ch);
				break;
			// All other characters are copied unchanged, e.g. "ab-c" stays "ab-c".
			default:
				// Save the char value as the actual char
				out.append(chars[index]);
			}
			// End switch
		}
		// End for loop

		// return the encoded value as a String
		return out.toString();
	}

	/**
	 * Converts an encoded property value back into the raw value. Each %xx
	 * sequence with a valid hex value is replaced by the character it
	 * represents; all other characters are kept as they are.
	 * 
	 * @param value
	 *            the encoded value
	 * @return a decoded value
	 */
	public static String decodeValue(final String value)
	{
		// Check if the encoded value is null
		if (value == null)
		{
			return null;
		}

		// This will hold the decoded value
		final StringBuilder out = new StringBuilder();

		// break down the encoded value into its characters
		final char[] chars = value.toCharArray();

		// Create an array to hold the hex value
		final char[] tempArray = new char[2];

		// Loop though the encoded value and decode the escaped characters
		for (int index = 0; index < chars.length; index++)
		{

			// Check the pattern of the current char
			switch (chars[index])
			{
			// "a%3db" decodes to "a=b". Any two hex digits are decoded, not only those encodeValue
			// writes, e.g. "%41" gives "A".
			case '%':
				// Make sure we have at least a two more characters
				if ((index + 2) < chars.length)
				{
					// Create a temp string to hold the two characters
					tempArray[0] = chars[index + 1];
					tempArray[1] = chars[index + 2];
					final String temp = new String(tempArray);

					// Try and parse this as hex value
					try
					{
						// Values %00 to %7f map to the character with that code.
						final byte val = (byte) Integer.parseInt(temp, 16);
						out.append((char) val);
						// Skips the two hex digits just consumed.
						index += 2;
					}
					catch (final NumberFormatException e)
					{
						// With no valid hex after it, e.g. "%zz", the '%' is kept and the
						// following characters are processed normally.
						out.append(chars[index]);
					}
				}
				else
				{
					// A '%' with fewer than two characters after it is kept literally, e.g. "50%"
					// stays "50%".
					out.append(chars[index]);
				}
				break;
			default:

				// Save the char value as the actual char
				out.append(chars[index]);
			}
			// End switch
		}
		// End for loop

		// return the decoded value as a String
		return out.toString();
	}

	/**
	 * Create an equaltiy object name for the given object name.
	 * 
	 * @param objectName of the resource that is needing an equality object name.
	 * @return returns a name that can be used for equality
	 * @throws MalformedResourceNameException
	 *             if the equality object name cannot be created
	 */
	private ObjectName createEqualityObjectName(final ObjectName objectName) throws MalformedResourceNameException
	{
		// Ok, make sure we do not have a pattern
		if(objectName.isPattern() == false)
		{
			// Get the properties minus the name
			final Hashtable keyProperties = objectName.getKeyPropertyList();
			
		    // Get the domain
            final String domain = objectName.getDomain();

            // Strip the name
		    keyProperties.remove(ResourceName.NAME_PROP);

		    // Create the object name
		    final ObjectName equalityObjectName;
		    
    		// Fails if removing name left no keys; patterns skip this and compare with every key,
    		// name included.
    		try
    		{
    			// Create the new object name
    			equalityObjectName = new ObjectName(domain,keyProperties);
    		}
    		catch (final MalformedObjectNameException e)
    		{
    			// Ok, convert the exception and throw it
    			throw toMalformedResourceNameException(e);
    		}
    		
    		// Return the equality object name
    		return equalityObjectName;
		}
		else
		{
			// Just return the equality object name like it is
			return objectName;
		}
	}

    public boolean isSameProvider(final ResourceName resourceName)
    {
        // Compares the "<provider>:*" patterns, which are patterns and keep all keys, so only the
        // provider strings decide. Null gives false.
        return resourceName == null ? false :getProviderQueryPattern().equals(resourceName.getProviderQueryPattern());
    }
}
