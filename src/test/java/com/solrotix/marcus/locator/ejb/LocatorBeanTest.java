/*
 * Starts the example server once before any test, so every test reaches the same resources: a
 * clips provider with a MediaPortal named files that lists two entries and an AudioVideoDevice
 * named vs1. Each test checks answers for the known names and then that a name in the unknown
 * domain nothing.here fails with NameNotFoundException whose message names that domain. The static
 * name helper builds the constants, and names turns resource results into lists of names that can
 * be compared.
 */
package com.solrotix.marcus.locator.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrotix.marcus.TestServer;
import com.solrotix.marcus.locator.NameNotFoundException;
import com.solrotix.marcus.locator.Resource;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceTree;
import com.solrotix.marcus.locator.remoting.RemoteReference;
import com.solrotix.marcus.locator.remoting.ejb.RemoteResourceReferenceEJBProxy;
import com.solrotix.marcus.media.MediaPortal;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.management.ObjectName;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The locator's session bean as a remote client reaches it: over EJB (JNDI and the JRMP invoker)
 * and over SOAP.
 */
public class LocatorBeanTest {

	/**
	 * A pattern that covers every example domain, which listDomains and listDomainsMatching are
	 * expected to return as their single entry.
	 */
	private static final ResourceName ALL = name("example.*:*");

	private static final ResourceName CLIPS = name("example.clips:type=Provider,name=clips");

	private static final ResourceName CLIPS_PORTAL = name("example.clips:type=MediaPortal,name=files");

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.startExample();
	}

	/**
	 * Wraps the checked construction failure in an unchecked exception so that static constants
	 * can be built from texts.
	 */
	private static ResourceName name(String name) {
		try {
			return new ResourceName(name);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Keeps the order of the resources so that ordered results such as ancestors can be compared
	 * by position.
	 */
	private static List<ResourceName> names(Collection<Resource> resources) {
		List<ResourceName> names = new ArrayList<ResourceName>();
		for (Resource resource : resources) {
			names.add(resource.getResourceName());
		}
		return names;
	}

	@Test
	public void theRemoteViewTakesTheRootFirstAndHandsOutReferences() throws Exception {
		LocatorRemote locator = (LocatorRemote) TestServer.context().lookup("LocatorBean/remote");
		assertEquals(Collections.singletonList(ALL), new ArrayList<ResourceName>(locator.listDomains()));
		assertEquals(1, locator.listGroups().size());
		// Checks first that the portal is among the matching children, and then that it is the
		// only one the MediaPortal pattern selects.
		assertTrue(names(locator.children(CLIPS, name("example.clips:type=MediaPortal,*"))).contains(CLIPS_PORTAL));
		assertEquals(Collections.singletonList(CLIPS_PORTAL), names(locator.children(CLIPS, name("example.clips:type=MediaPortal,*"))));
		// Ancestors run from the root down, so the last entry is the portal itself and the
		// provider appears before it.
		List<ResourceName> ancestors = names(locator.ancestors(CLIPS_PORTAL));
		assertEquals(CLIPS_PORTAL, ancestors.get(ancestors.size() - 1));
		assertTrue(ancestors.contains(CLIPS));
		assertEquals(CLIPS, locator.getHierarchy(CLIPS, name("example.clips:*")).getValue().getResourceName());

		// The reference's object is used as a MediaPortal and its list call gives the two entries
		// the example holds.
		RemoteReference<?, ?> reference = locator.lookup(CLIPS_PORTAL);
		assertEquals(2, ((MediaPortal) reference.getObjectReference()).list().size());
		try {
			locator.lookup(name("nothing.here:type=Provider,name=x"));
			fail("there is no such provider");
		} catch (NameNotFoundException e) {
			assertTrue(e.getMessage().contains("nothing.here"));
		}
	}

	@Test
	public void theWebServiceAnswersTheSameQueries() throws Exception {
		// The port comes from the marcus.ws.port system property, so the test reaches the service
		// only when the build sets it.
		URL wsdl = new URL("http://127.0.0.1:" + System.getProperty("marcus.ws.port") + "/marcus/LocatorBeanService?wsdl");
		// The QName must use the interface's namespace and the service name published in the WSDL,
		// or getPort cannot find the port.
		LocatorWS locator = Service.create(wsdl, new QName(LocatorWS.NAMESPACE, "LocatorBeanService")).getPort(LocatorWS.class);
		assertEquals(Collections.singletonList(ALL), new ArrayList<ResourceName>(locator.listDomainsMatching(ALL)));
		assertEquals(1, locator.listGroupsMatching(ALL).size());
		assertEquals(Collections.singletonList(CLIPS_PORTAL), names(locator.children(CLIPS, name("example.clips:type=MediaPortal,*"))));
		// Only the spelling is checked, since the service may change the case of the display name.
		assertTrue(locator.getDisplayName(CLIPS).equalsIgnoreCase("clips"));
		// LocatorWS is assignable to EListSourcesWS, so the same port also answers the hierarchy
		// queries.
		EListSourcesWS sources = locator;
		assertEquals(CLIPS, sources.getProviderHierarchy(CLIPS).getValue().getResourceName());
		ResourceTree tree = sources.getHierarchy(CLIPS, name("example.clips:*"));
		assertEquals(CLIPS, tree.getValue().getResourceName());
		assertFalse(tree.getChildren().isEmpty());
		try {
			// An unknown name passed to parent reaches the SOAP client as the same
			// NameNotFoundException the EJB view throws.
			locator.parent(name("nothing.here:type=Provider,name=x"));
			fail("there is no such provider");
		} catch (NameNotFoundException e) {
			assertTrue(e.getMessage().contains("nothing.here"));
		}
	}

	@Test
	public void theProxyBeanRunsACallOnALocatedResource() throws Throwable {
		RemoteResourceReferenceEJBProxy proxy = (RemoteResourceReferenceEJBProxy) TestServer.context()
			.lookup("RemoteResourceReferenceEJBProxyBean/remote");
		ResourceName vs1 = name("example.clips:type=AudioVideoDevice,name=vs1");
		// The call goes through the locator service's ObjectName to device vs1, with null
		// arguments and an empty parameter type array for the no-argument isAcquired, and the
		// device reports false.
		assertEquals(Boolean.FALSE, proxy.invoke(new ObjectName(LocatorBean.LOCATOR_SERVICE), vs1, "isAcquired", null, new Class<?>[0]));
		try {
			// A name that the locator cannot resolve surfaces from the proxy as
			// NameNotFoundException, not wrapped in another exception.
			proxy.invoke(new ObjectName(LocatorBean.LOCATOR_SERVICE), name("nothing.here:type=AudioVideoDevice,name=x"), "isAcquired",
				null, new Class<?>[0]);
			fail("there is no such device");
		} catch (NameNotFoundException e) {
			assertTrue(e.getMessage().contains("nothing.here"));
		}
	}
}
