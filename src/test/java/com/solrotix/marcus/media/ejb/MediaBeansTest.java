package com.solrotix.marcus.media.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrotix.marcus.TestServer;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaAsset;
import com.solrotix.marcus.media.MediaAssetImpl;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaItemImpl;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.MediaPortalException;
import com.solrotix.marcus.media.UMID;
import com.solrotix.marcus.media.format.MediaFormat;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

	private static <T> T port(String service, Class<T> type) throws Exception {
		URL wsdl = new URL("http://127.0.0.1:" + System.getProperty("marcus.ws.port") + "/marcus/" + service + "?wsdl");
		return Service.create(wsdl, new QName(MediaDirectoryWS.NAMESPACE, service)).getPort(type);
	}

	@Test
	public void theDirectoryAnswersOverEjbAndSoap() throws Exception {
		MediaDirectoryRemote remote = (MediaDirectoryRemote) TestServer.context().lookup("MediaDirectoryBean/remote");
		assertEquals(2, remote.listElements(clips).size());
		assertEquals(2, remote.searchItems("goal").size());
		assertEquals("interview.mxf", remote.lookupItem(interview).getTitle());
		assertTrue(remote.exists(interview));
		assertNotNull(remote.getMediaContainerHierarchy(clips, 1));
		assertEquals("Wave audio", remote.getMediaFormat("WAV").getDisplayName());

		MediaDirectoryWS soap = port("MediaDirectoryBeanService", MediaDirectoryWS.class);
		List<ResourceName> containers = Collections.singletonList(clips);
		assertEquals(2, soap.listElements(containers).size());
		assertEquals(1, soap.searchItems(containers, "goal").size());
		assertEquals("interview.mxf", soap.lookupElement(interview).getTitle());
		assertTrue(soap.elementExists(interview));
		assertFalse(soap.elementExists(new ResourceName("example.clips:type=MediaItem,path=nothing.mxf")));
		assertNotNull(soap.getMediaContainerHierarchy(clips, 1));
		assertEquals(1, soap.listInstancesOfItem(containers, interview).size());
		assertEquals("WAV", soap.getMediaFormatWS("WAV").iterator().next().getName());
		assertEquals(MediaFormat.ContainerFormat.CONTAINER_MXF, soap.getMediaFormatForItem(interview).iterator().next().getContainerFormat());
		assertTrue(soap.listMediaFormats().size() >= 4);
		try {
			soap.lookupElement(new ResourceName("example.clips:type=MediaItem,path=nothing.mxf"));
			fail("there is no such file");
		} catch (MediaPortalException e) {
			assertTrue(e.getMessage().contains("No file for"));
		}
	}

	@Test
	public void managementWritesOverEjbAndSoap() throws Exception {
		MediaManagementRemote remote = (MediaManagementRemote) TestServer.context().lookup("MediaManagementBean/remote");
		MediaAssetImpl draft = new MediaAssetImpl();
		draft.setTitle("Over EJB");
		MediaAsset asset = remote.create(draft);
		UMID umid = asset.getUMID();
		remote.registerInstance(instance(interview, umid));
		assertTrue(remote.hasInstances(umid));
		assertTrue(remote.unregisterInstance(umid, interview));
		MediaAssetImpl changed = new MediaAssetImpl(asset);
		changed.setTitle("Over EJB, changed");
		assertTrue(remote.update(changed));
		assertEquals("Over EJB, changed", remote.lookupAsset(umid).getTitle());
		assertEquals(umid, remote.delete(umid).getUMID());
		assertFalse(remote.exists(umid));

		MediaItem promoted = instance(new ResourceName("example.clips:type=MediaItem,path=goal-final.mxf"), null);
		UMID original = remote.promoteItem(promoted).getUMID();
		assertEquals(Collections.singletonList(promoted.getResourceName()),
			new ArrayList<ResourceName>(remote.listRegisteredInstancesByOriginal(promoted.getResourceName())));
		assertTrue(remote.unregisterInstance(original, promoted.getResourceName()));

		MediaManagementWS soap = port("MediaManagementBeanService", MediaManagementWS.class);
		assertFalse(soap.generateUMID().equals(soap.generateUMID()));
		MediaAssetImpl soapDraft = new MediaAssetImpl();
		soapDraft.setTitle("Over SOAP");
		UMID soapUmid = soap.createAsset(soapDraft, new ArrayList<MediaPointer<UMID>>()).getUMID();
		assertTrue(soap.assetExists(soapUmid));
		MediaAssetImpl soapChanged = new MediaAssetImpl(soap.lookupAsset(soapUmid));
		soapChanged.setTitle("Over SOAP, changed");
		assertTrue(soap.updateAsset(soapChanged, new ArrayList<MediaPointer<UMID>>()));
		assertEquals("Over SOAP, changed", soap.lookupAsset(soapUmid).getTitle());
		assertEquals(soapUmid, soap.deleteAsset(soapUmid).getUMID());
		assertFalse(soap.assetExists(soapUmid));

		MediaItemImpl item = new MediaItemImpl();
		item.setTitle("over-soap.mxf");
		item.setLocation(clips);
		MediaItem created = soap.createItem(item, new ArrayList<MediaPointer<ResourceName>>());
		assertTrue(soap.elementExists(created.getResourceName()));
		assertEquals("over-soap.mxf", soap.deleteElement(created.getResourceName()).getTitle());
		assertFalse(soap.elementExists(created.getResourceName()));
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
