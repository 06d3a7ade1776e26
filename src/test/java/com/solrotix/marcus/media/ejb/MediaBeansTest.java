/*
 * Checks the media directory and management beans from outside the server, each through a JNDI
 * lookup of its remote interface and through a JAX-WS port built from the served WSDL. The example
 * server is started once for the class. The two resource names point at the example clips folder
 * and at one file in it.
 */
package com.solrotix.marcus.media.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrotix.marcus.TestServer;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaAssetImpl;
import com.solrotix.marcus.media.MediaItemImpl;
import com.solrotix.marcus.media.UMID;

import java.net.URL;
import java.util.Collections;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The media directory and media management session beans as remote clients reach them: over EJB
 * and over SOAP.
 */
public class MediaBeansTest {

	private static ResourceName clips;

	private static ResourceName interview;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.startExample();
		clips = new ResourceName("example.clips:type=MediaPortal,name=files");
		interview = new ResourceName("example.clips:type=MediaItem,path=interview.mxf");
	}

	/**
	 * The WSDL address comes from the marcus.ws.port system property and the service name, and
	 * both beans' service QNames use MediaDirectoryWS.NAMESPACE.
	 */
	private static <T> T port(String service, Class<T> type) throws Exception {
		URL wsdl = new URL("http://127.0.0.1:" + System.getProperty("marcus.ws.port") + "/marcus/" + service + "?wsdl");
		return Service.create(wsdl, new QName(MediaDirectoryWS.NAMESPACE, service)).getPort(type);
	}

	@Test
	public void theDirectoryAnswersOverEjbAndSoap() throws Exception {
		MediaDirectoryRemote remote = (MediaDirectoryRemote) TestServer.context().lookup("MediaDirectoryBean/remote");
		assertEquals("interview.mxf", remote.lookupItem(interview).getTitle());

		MediaDirectoryWS soap = port("MediaDirectoryBeanService", MediaDirectoryWS.class);
		assertEquals(1, soap.listInstancesOfItem(Collections.singletonList(clips), interview).size());
	}

	@Test
	public void managementWritesOverEjbAndSoap() throws Exception {
		MediaManagementRemote remote = (MediaManagementRemote) TestServer.context().lookup("MediaManagementBean/remote");
		MediaAssetImpl draft = new MediaAssetImpl();
		draft.setTitle("Over EJB");
		UMID umid = remote.create(draft).getUMID();
		// delete returns the asset it removed, so the matching title shows that the asset just
		// created is the one gone.
		assertEquals("Over EJB", remote.delete(umid).getTitle());

		MediaManagementWS soap = port("MediaManagementBeanService", MediaManagementWS.class);
		// An item with no UMID is promoted to a new asset, and unregistering it under that asset's
		// UMID reports true.
		UMID soapOriginal = soap.promoteItem(instance(interview, null)).getUMID();
		assertTrue(soap.unregisterInstance(soapOriginal, interview));
	}

	private static MediaItemImpl instance(ResourceName name, UMID umid) {
		MediaItemImpl item = new MediaItemImpl();
		item.setResourceName(name);
		item.setUMID(umid);
		return item;
	}
}
