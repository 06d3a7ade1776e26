package com.solrotix.marcus.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrotix.marcus.TestServer;
import com.solrotix.marcus.locator.registry.Provider;
import com.solrotix.marcus.locator.registry.ProviderRegistryServiceMBean;
import com.solrotix.marcus.locator.remoting.RemoteReference;
import com.solrotix.marcus.devices.AudioVideoDevice;
import com.solrotix.marcus.devices.AudioVideoDeviceListener;
import com.solrotix.marcus.devices.PlayDevice;
import com.solrotix.marcus.devices.PlayStatus;
import com.solrotix.marcus.devices.Timeline;
import com.solrotix.marcus.media.MediaElement;
import com.solrotix.marcus.media.MediaItemImpl;
import com.solrotix.marcus.media.TimecodeImpl;
import com.solrotix.marcus.media.MediaPortal;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.agent.AgentFactoryMBean;
import com.solrotix.marcus.media.movement.DestinationTransferPortal;
import com.solrotix.marcus.media.movement.ExportContext;
import com.solrotix.marcus.media.movement.ImportContext;
import com.solrotix.marcus.media.movement.MediaItemMetadata;
import com.solrotix.marcus.media.movement.MediaRequestInfo;
import com.solrotix.marcus.media.movement.SourceTransferPortal;
import com.solrotix.marcus.media.movement.TransferPortal;
import com.solrotix.marcus.media.movement.TransferPortalException;
import com.solrotix.marcus.media.movement.TransferPortalStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.ObjectName;

import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanServerLocator;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The registry, the locator and its remote references on the README's start, with the example's
 * two folder providers (clips and archive) that its bootstrap installs, each with a video server,
 * a transfer portal and an ingest task factory. The bootstrap is stopped
 * in the last test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocatorServiceTest {

	private static final String LOCATOR = "marcus:service=Locator";

	/**
	 * Signature type that locate gives every argument, so the helper fits only locator operations
	 * whose parameters are all ResourceName.
	 */
	private static final String R = ResourceName.class.getName();

	private static ResourceName clips;

	private static ResourceName clipsPortal;

	@BeforeClass
	public static void startServer() throws Exception {
		// startExample rather than start, because these tests need the example providers
		// installed.
		TestServer.startExample();
		clips = new ResourceName("example.clips:type=Provider,name=clips");
		clipsPortal = new ResourceName("example.clips:type=MediaPortal,name=files");
	}

	/**
	 * Builds a signature of the same length as args with R in every slot; locate("children",
	 * clips) sends a single ResourceName.
	 */
	private static Object locate(String operation, Object... args) throws Exception {
		String[] types = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = R;
		}
		return TestServer.invoke(LOCATOR, operation, args, types);
	}

	/**
	 * Casts each element to Resource and keeps its name in iteration order, so the tests can
	 * compare sequences of names.
	 */
	private static List<ResourceName> names(Object resources) {
		List<ResourceName> names = new ArrayList<ResourceName>();
		for (Object resource : (Collection<?>) resources) {
			names.add(((Resource) resource).getResourceName());
		}
		return names;
	}

	@Test
	public void a_bootstrapInstallsProvidersThatRegister() throws Exception {
		// The provider, its media portal and its ingest factory are each checked as a separate
		// started MBean.
		assertEquals("Started", TestServer.get("example.clips:type=Provider,name=clips", "StateString"));
		assertEquals("Started", TestServer.get("example.clips:type=MediaPortal,name=files", "StateString"));
		assertEquals("Started", TestServer.get("example.clips:type=factory,task=Ingest", "StateString"));
		// MBeanProxy gives typed local calls to the registry MBean found through
		// MBeanServerLocator.
		ProviderRegistryServiceMBean registry = (ProviderRegistryServiceMBean) MBeanProxy.get(ProviderRegistryServiceMBean.class,
				new ObjectName("marcus:service=ProviderRegistry"), MBeanServerLocator.locateJBoss());
		List<String> providers = new ArrayList<String>();
		for (Provider provider : registry.listProviders()) {
			providers.add(provider.getProviderName());
		}
		// containsAll rather than equals, so other registered providers do not break the check;
		// the list itself serves as the failure message.
		assertTrue(providers.toString(), providers.containsAll(java.util.Arrays.asList("example.clips", "example.archive")));
		assertEquals(clips, registry.getProvider(clips).getResourceName());
		assertTrue(registry.listDomains().contains(new ResourceName("example.*:*")));
		// The example.*:* pattern matches both example providers, and two media portals are listed
		// for it.
		assertEquals(2, registry.matches(new ResourceName("example.*:*")).size());
		assertFalse(registry.listGroups().isEmpty());
		assertEquals(2, registry.listMediaPortals(new ResourceName("example.*:*")).size());
		assertEquals(clipsPortal, registry.getMediaPortal(clipsPortal).getResourceName());
	}

	@Test
	public void b_locatorNavigatesTheTree() throws Exception {
		// Key properties are given as alternating keys and values; this item's path is
		// interview.mxf.
		ResourceName item = new ResourceName("example.clips", new String[] {"type", "MediaItem", "path", "interview.mxf"});
		ResourceName host = new ResourceName("example.clips:type=DeviceHost,name=host");
		// The provider's children come in this order: media portal, transfer portal, device host,
		// ingest factory.
		assertEquals(java.util.Arrays.asList(clipsPortal, new ResourceName("example.clips:type=TransferPortal,name=files"), host,
				new ResourceName("example.clips:type=factory,task=Ingest")), names(locate("children", clips)));
		// The clips portal has two children.
		assertEquals(2, names(locate("children", clipsPortal)).size());
		// Ancestors run from the provider down to the portal and leave out the item itself.
		assertEquals(java.util.Arrays.asList(clips, clipsPortal), names(locate("ancestors", item)));
		assertEquals(clipsPortal, ((Resource) locate("parent", item)).getResourceName());
		// has accepts a wildcard pattern and answers TRUE here for the archive's items.
		assertEquals(Boolean.TRUE, locate("has", new ResourceName("example.archive:type=MediaItem,*")));
		assertEquals("clips", locate("getDisplayName", clips));
		// The hierarchy for items in every example domain has two children at its top.
		ResourceTree tree = (ResourceTree) locate("getHierarchy", new ResourceName("example.*:type=MediaItem,*"));
		assertEquals(2, tree.getChildren().size());
		assertEquals(clips, ((ResourceTree) locate("getProviderHierarchy", clips)).getValue().getResourceName());
		try {
			// A domain with no provider fails with NameNotFoundException wrapped in
			// MBeanException.
			locate("children", new ResourceName("nowhere:type=Provider"));
			fail("an unknown name");
		} catch (MBeanException e) {
			assertTrue(e.getTargetException() instanceof NameNotFoundException);
		}
	}

	@Test
	public void c_remoteReferencesCallThePortal() throws Exception {
		// lookup returns a RemoteReference, and getObjectReference yields a MediaPortal that can
		// be called directly.
		RemoteReference<?, ?> reference = (RemoteReference<?, ?>) locate("lookup", clipsPortal);
		MediaPortal portal = (MediaPortal) reference.getObjectReference();
		assertEquals(clipsPortal, portal.getResourceName());
		// the portal's names are answered on the client, by the stub it was handed at lookup
		String folder = (String) TestServer.get(clipsPortal.toString(), "Folder");
		// Folder is changed on the server while the stub is held, and getShortDisplayName still
		// returns "clips". The finally block restores the folder for later tests.
		TestServer.start().setAttribute(clipsPortal.toObjectName(), new Attribute("Folder", folder + "-moved"));
		try {
			assertEquals("clips", portal.getShortDisplayName());
		} finally {
			TestServer.start().setAttribute(clipsPortal.toObjectName(), new Attribute("Folder", folder));
		}
	}

	@Test
	public void d_registryPortalSearchesEveryPortal() throws Exception {
		// The registry media portal searches every registered portal; for "goal" the archive's
		// match comes after the clips match.
		MediaPortal all = (MediaPortal) MBeanProxy.get(MediaPortal.class, new ObjectName("marcus:service=RegistryMediaPortal"),
				MBeanServerLocator.locateJBoss());
		List<String> titles = new ArrayList<String>();
		for (MediaElement found : all.search("goal")) {
			titles.add(found.getTitle());
		}
		assertEquals(java.util.Arrays.asList("goal-final.mxf", "goal-1998.mxf"), titles);
		// The same combined portal also resolves an archive item by its name.
		assertNotNull(all.lookup(new ResourceName("example.archive", new String[] {"type", "MediaItem", "path", "goal-1998.mxf"})));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void e_clientPlaysATimelineOnADevice() throws Exception {
		ResourceName all = new ResourceName("example.*:*");
		// Two device hosts exist across the example domains.
		assertEquals(2, names(locate("listDeviceHosts", all)).size());
		List<ResourceName> players = names(locate("listPlayDevices", all));
		ResourceName vs1 = new ResourceName("example.clips", new String[] {"type", "AudioVideoDevice", "name", "vs1"});
		assertTrue(players.toString(), players.contains(vs1));
		// The audio-video device listing equals the play device listing, and there are no record
		// devices.
		assertEquals(players, names(locate("listAudioVideoDevices", all)));
		assertTrue(names(locate("listRecordDevices", all)).isEmpty());

		ObjectName notifications = new ObjectName("marcus:service=AudioVideoDeviceNotification");
		List<String> events = new ArrayList<String>();
		// TestServer.recorder returns a listener that appends each callback's name to events.
		AudioVideoDeviceListener listener = TestServer.recorder(AudioVideoDeviceListener.class, events);
		// Registered through the JBoss MBean server in this JVM, with Object as the signature
		// type.
		MBeanServerLocator.locateJBoss().invoke(notifications, "registerListener", new Object[] {listener}, new String[] {Object.class.getName()});

		RemoteReference<?, ?> reference = (RemoteReference<?, ?>) locate("lookupAudioVideoDevice", vs1);
		AudioVideoDevice device = (AudioVideoDevice) reference.getObjectReference();
		// acquirePlayDevice leaves the device acquired until release.
		PlayDevice<?> player = device.acquirePlayDevice("test", null);
		assertTrue(device.isAcquired());
		MediaItemImpl item = new MediaItemImpl();
		item.setResourceName(new ResourceName("example.clips", new String[] {"type", "MediaItem", "path", "goal-final.mxf"}));
		item.setDuration(new TimecodeImpl(25, false, 250L));
		player.loadTimeline(new Timeline(item));
		player.play();
		// Playing sets both the playing and the ready flags; stopPlaying leaves only the ready
		// flag.
		assertEquals(PlayStatus.FLAG_PLAYING | PlayStatus.FLAG_PLAY_READY, player.getPlayStatus().getFlags());
		assertEquals(item.getResourceName(), player.getLoadedTimeline().listMedia().get(0).getSource());
		player.stopPlaying();
		assertEquals(PlayStatus.FLAG_PLAY_READY, player.getPlayStatus().getFlags());
		player.release();
		assertFalse(device.isAcquired());
		MBeanServerLocator.locateJBoss().invoke(notifications, "unregisterListener", new Object[] {listener}, new String[] {Object.class.getName()});
		// The recorder saw these five callbacks in this order, from acquire to release.
		assertEquals(java.util.Arrays.asList("receiveAcquired", "receiveMediaLoaded", "receiveMediaPlaying", "receiveMediaStopped",
				"receiveReleased"), events);
	}

	@Test
	public void f_providerNavigationAndATransfer() throws Exception {
		ResourceName transfers = new ResourceName("example.clips:type=TransferPortal,name=files");
		ResourceName ingest = new ResourceName("example.clips:type=factory,task=Ingest");
		// Looking up the transfer portal name yields a TransferPortal, and looking up the ingest
		// factory yields an AgentFactoryMBean.
		assertTrue(((RemoteReference<?, ?>) locate("lookup", transfers)).getObjectReference() instanceof TransferPortal);
		AgentFactoryMBean factory = (AgentFactoryMBean) ((RemoteReference<?, ?>) locate("lookup", ingest)).getObjectReference();
		assertEquals("Ingest", factory.getTaskName());
		// its factory has no configuration, so its agents count the default ticks
		assertEquals(new ObjectName("example.clips.agent:task=Ingest,id=f"), TestServer.invoke("marcus:service=AgentManager", "execute",
				new Object[] {ingest.toObjectName(), java.util.Collections.singletonMap("id", "f")}, new String[] {ObjectName.class.getName(), java.util.Map.class.getName()}));
		ProviderRegistryServiceMBean registry = (ProviderRegistryServiceMBean) MBeanProxy.get(ProviderRegistryServiceMBean.class,
				new ObjectName("marcus:service=ProviderRegistry"), MBeanServerLocator.locateJBoss());
		// getTaskFactory with the provider and TASK_INGEST returns the same ingest factory.
		assertEquals(ingest, registry.getTaskFactory(clips, Provider.TASK_INGEST).getResourceName());
		// The archive domain has one transfer portal.
		assertEquals(1, registry.listTransferPortals(new ResourceName("example.archive:*")).size());

		ResourceName item = new ResourceName("example.clips", new String[] {"type", "MediaItem", "path", "interview.mxf"});
		ResourceName archive = new ResourceName("example.archive:type=MediaPortal,name=files");
		// The source and destination portals are chosen from the item's name and the target
		// portal; the source is the clips transfer portal.
		SourceTransferPortal source = registry.getSourceTransferPortal(item, archive);
		DestinationTransferPortal destination = registry.getDestinationTransferPortal(item, archive);
		assertEquals(transfers, source.getResourceName());
		ExportContext export = source.retrieve(TransferPortal.Protocol.STREAM, item, 1L);
		// The request info carries metadata of the item as looked up in the clips portal.
		MediaRequestInfo info = new MediaRequestInfo(new MediaItemMetadata((MediaItem) registry.getMediaPortal(clipsPortal).lookup(item)));
		// commit on the destination returns the new item's name: the same path in the archive
		// domain.
		ImportContext stored = destination.store(TransferPortal.Protocol.STREAM, export, archive, info, 1000L);
		assertEquals(new ResourceName("example.archive", new String[] {"type", "MediaItem", "path", "interview.mxf"}), destination.commit(stored));
		// The source is committed after the destination, which then reports COMPLETE.
		source.commit(export);
		assertEquals(TransferPortalStatus.COMPLETE, destination.getStatus(stored));
		// After the copy, the archive portal lists two items.
		assertEquals(2, registry.getMediaPortal(archive).list().size());
		try {
			// Storing into the clips portal through the archive's destination fails with a
			// TransferPortalException containing this phrase.
			destination.store(TransferPortal.Protocol.STREAM, export, clipsPortal, info, 1000L);
			fail("the archive's portal stores only in the archive");
		} catch (TransferPortalException e) {
			assertTrue(e.getMessage().contains("is not a place of"));
		}
	}

	@Test
	public void g_stoppingTheBootstrapRemovesProvidersAndPortals() throws Exception {
		// After the bootstrap stops, queryNames finds no MBeans left in either example domain.
		TestServer.invoke("example:service=FolderProviderBootstrap", "stop", null, null);
		assertTrue(TestServer.start().queryNames(new ObjectName("example.clips:*"), null).isEmpty());
		assertTrue(TestServer.start().queryNames(new ObjectName("example.archive:*"), null).isEmpty());
	}
}
