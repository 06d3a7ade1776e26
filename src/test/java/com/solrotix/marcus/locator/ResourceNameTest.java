package com.solrotix.marcus.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ResourceNameTest {

	@Test
	public void buildsReadsAndMatchesNames() throws Exception {
		ResourceName name = new ResourceName("espn.apps.games:type=MediaPortal,name=main");
		assertEquals(ResourceName.TYPE_MEDIA_PORTAL, name.getType());
		assertEquals("espn.apps.games", name.getProviderName());
		assertEquals("apps", name.getDomain());
		assertEquals("games", name.getSubDomain());
		assertEquals("main", name.getKeyProperty("name"));

		ResourceName fromParts = new ResourceName("espn.apps.games", new String[] {"name", "main", "type", "MediaPortal"});
		assertEquals(name, fromParts);
		assertEquals(name.hashCode(), fromParts.hashCode());

		assertEquals("espn.apps.*:*", name.getDomainQueryPattern().toString());
		assertTrue(name.getDomainQueryPattern().apply(name));
		assertTrue(name.getProviderQueryPattern().apply(name));
		assertTrue(ResourceName.QUERY_MEDIA_PORTAL.apply(name));
		assertFalse(ResourceName.QUERY_PROVIDER.apply(name));
		assertFalse(ResourceName.QUERY_TASK_INGEST.apply(ResourceName.QUERY_TASK_PORT));
		assertTrue(ResourceName.QUERY_TASK_PORT.apply(new ResourceName("p:type=factory,task=Port")));
	}

	@Test
	public void encodesKeyValues() throws Exception {
		String raw = "a,b=c:d*\"e";
		String encoded = ResourceName.encodeValue(raw);
		assertFalse(encoded.contains(","));
		assertEquals(raw, ResourceName.decodeValue(encoded));

		Map<String, String> props = new LinkedHashMap<String, String>();
		props.put("type", "MediaItem");
		props.put("name", raw);
		ResourceName item = new ResourceName("p", props);
		assertEquals(raw, ResourceName.decodeValue(item.getKeyProperty("name")));
		assertEquals(raw, item.getDisplayName());
		assertEquals(item, new ResourceName(item.toString()));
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
