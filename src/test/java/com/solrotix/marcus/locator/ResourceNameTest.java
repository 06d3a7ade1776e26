/*
 * Checks that ResourceName splits a text into provider, domain, subdomain and key properties. It
 * also checks that names built from parts match parsed ones whatever the key order, that query
 * patterns match names and other patterns, and that key values are escaped so ObjectName's special
 * characters survive. Services registered with an MBean server get their missing name keys filled
 * in, and texts without a colon or a type key are refused with MalformedResourceNameException.
 */
package com.solrotix.marcus.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrotix.marcus.example.FolderProvider;
import com.solrotix.marcus.example.FolderTransferPortal;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Test;

public class ResourceNameTest {

	/** The provider prefix that names leave out of their domain. */
	private static final String P = ResourceName.DEFAULT_PREFIX;

	@Test
	public void buildsReadsAndMatchesNames() throws Exception {
		// The domain part after the prefix splits at its dot: "apps" becomes the domain and
		// "games" the subdomain.
		ResourceName name = new ResourceName(P + "apps.games:type=MediaPortal,name=main");
		assertEquals(ResourceName.TYPE_MEDIA_PORTAL, name.getType());
		assertEquals(P + "apps.games", name.getProviderName());
		assertEquals("apps", name.getDomain());
		assertEquals("games", name.getSubDomain());
		assertEquals("main", name.getKeyProperty("name"));

		// The keys come as alternating key and value entries in a different order from the parsed
		// text, so equals and hashCode must ignore key order.
		ResourceName fromParts = new ResourceName(P + "apps.games", new String[] {"name", "main", "type", "MediaPortal"});
		assertEquals(name, fromParts);
		assertEquals(name.hashCode(), fromParts.hashCode());

		// The domain pattern keeps the provider prefix and first domain part and turns the
		// subdomain and every key into wildcards.
		assertEquals(P + "apps.*:*", name.getDomainQueryPattern().toString());
		assertTrue(name.getDomainQueryPattern().apply(name));
		assertTrue(name.getProviderQueryPattern().apply(name));
		assertTrue(ResourceName.QUERY_MEDIA_PORTAL.apply(name));
		assertFalse(ResourceName.QUERY_PROVIDER.apply(name));
		// A query can itself be matched against another query, and two different task queries do
		// not match each other.
		assertFalse(ResourceName.QUERY_TASK_INGEST.apply(ResourceName.QUERY_TASK_PORT));
		// A domain without the provider prefix still satisfies the port task query.
		assertTrue(ResourceName.QUERY_TASK_PORT.apply(new ResourceName("p:type=factory,task=Port")));
	}

	@Test
	public void encodesKeyValues() throws Exception {
		// The raw value holds a comma, an equals sign, a colon, an asterisk and a double quote,
		// all of which have meaning in ObjectName syntax.
		String raw = "a,b=c:d*\"e";
		String encoded = ResourceName.encodeValue(raw);
		assertFalse(encoded.contains(","));
		assertEquals(raw, ResourceName.decodeValue(encoded));

		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("type", "MediaItem");
		props.put("name", raw);
		// Building from a map stores the value encoded, so getKeyProperty needs decodeValue to
		// give back the raw text, while getDisplayName already decodes it.
		ResourceName item = new ResourceName("p", props);
		assertEquals(raw, ResourceName.decodeValue(item.getKeyProperty("name")));
		assertEquals(raw, item.getDisplayName());
		// Printing and reparsing must give an equal name, which needs the encoded value to leave
		// the key list parseable.
		assertEquals(item, new ResourceName(item.toString()));

		// Only the equals sign is escaped here, as %3d in lowercase hex, and the non-ASCII letter
		// passes through unchanged.
		assertEquals("Café%3d1", ResourceName.encodeValue("Café=1"));
		assertEquals("Café=1", ResourceName.decodeValue("Café%3d1"));

		ResourceNameEditor editor = new ResourceNameEditor();
		// Empty text leaves the editor with no value, so getAsText returns null.
		editor.setAsText("");
		assertNull(editor.getAsText());
	}

	/**
	 * A provider whose service name has no name key is named by its display name, once encoded; a
	 * transfer portal's name without a type key gets the transfer portal type.
	 */
	@Test
	public void servicesFillInMissingKeys() throws Exception {
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		FolderProvider provider = new FolderProvider();
		provider.setDisplayName("Clips, new");
		server.registerMBean(provider, new ObjectName("example.x:type=Provider"));
		assertEquals("Clips, new", provider.getResourceName().getDisplayName());
		FolderTransferPortal portal = new FolderTransferPortal();
		server.registerMBean(portal, new ObjectName("example.x:name=files"));
		assertEquals(portal.getType(), portal.getResourceName().getType());
	}

	@Test(expected = MalformedResourceNameException.class)
	public void refusesNameWithoutType() throws Exception {
		new ResourceName("p:name=x");
	}

	@Test(expected = MalformedResourceNameException.class)
	public void refusesMalformedName() throws Exception {
		new ResourceName("no colon here");
	}
}
