/*
 * Drives the media directory through a JMX proxy of MediaManagement, and reaches the
 * reconciliation service and the VTL stub through TestServer, against the example's clips and
 * archive folders on disk. The server is started once, and the tests share it, so they unregister
 * the instances they register. Several tests check effects outside the directory: a file in the
 * server's data directory, the tape-number map the VTL stub records, the reconciliation logger's
 * lines and the calls a recording listener receives.
 */
package com.solrotix.marcus.media.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrotix.marcus.TestServer;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaAsset;
import com.solrotix.marcus.media.MediaAssetImpl;
import com.solrotix.marcus.media.MediaDirectoryListener;
import com.solrotix.marcus.media.MediaElement;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaItemImpl;
import com.solrotix.marcus.media.MediaManagement;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.MediaPointerImpl;
import com.solrotix.marcus.media.MediaPortalException;
import com.solrotix.marcus.media.TimecodeImpl;
import com.solrotix.marcus.media.UMID;
import com.solrotix.marcus.media.ViewingData;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.marcus.media.format.MediaFormatImpl;
import com.solrotix.marcus.media.server.actions.VtlUmidAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jboss.mx.util.MBeanServerLocator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The media directory on the README's start, over the example's folder providers, the MAM and
 * the VTL stand-ins, called as a client calls it, over the RMI JMX adaptor.
 */
public class MediaDirectoryServiceTest {

	private static final String DIRECTORY = "marcus:service=MediaDirectory";

	private static final String RECONCILIATION = "marcus:service=AssetInstanceReconciliation";

	private static final String CLIPS = "example.clips:type=MediaPortal,name=files";

	/**
	 * Built once in startServer; each call goes to the directory MBean over the connection
	 * TestServer.start returns.
	 */
	private static MediaManagement directory;

	/**
	 * The server's data directory, where the clips folder's files are checked.
	 */
	private static File data;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.startExample();
		data = new File(System.getProperty("jboss.server.data.dir"));
		directory = JMX.newMBeanProxy(TestServer.start(), new ObjectName(DIRECTORY), MediaManagement.class);
	}

	/**
	 * For example, item("clips", "interview.mxf") gives
	 * example.clips:type=MediaItem,path=interview.mxf.
	 */
	private static ResourceName item(String provider, String file) throws Exception {
		return new ResourceName("example." + provider + ":type=MediaItem,path=" + file);
	}

	/**
	 * The resource name and title both come from the file, and a null umid leaves the item without
	 * an asset.
	 */
	private static MediaItemImpl instance(String provider, String file, UMID umid) throws Exception {
		MediaItemImpl item = new MediaItemImpl();
		item.setResourceName(item(provider, file));
		item.setTitle(file);
		item.setUMID(umid);
		return item;
	}

	@Test
	public void browsesTheExampleMedia() throws Exception {
		ResourceName clips = new ResourceName(CLIPS);
		// The clips folder holds two elements, and only one matches the word "goal".
		assertEquals(2, directory.listElements(clips).size());
		assertEquals(1, directory.searchItems(clips, "goal").size());
		assertEquals("interview.mxf", directory.lookupElement(item("clips", "interview.mxf")).getTitle());
		assertTrue(directory.exists(item("clips", "interview.mxf")));
		assertFalse(directory.exists(item("clips", "nothing.mxf")));
		assertTrue(directory.getMediaContainerHierarchy(clips, 2).getChildren().isEmpty());
		ViewingData viewing = directory.getViewingDataFor(item("clips", "interview.mxf")).get(0);
		// Viewing data for a file is a file URL to that file under the data directory, with format
		// "MXF".
		assertEquals(new File(data, "clips/interview.mxf").getAbsoluteFile(), new File(viewing.getUrl().toURI()));
		assertEquals("MXF", viewing.getFormat());
		// A missing file gives empty viewing data, but lookupItem throws for it instead of
		// returning null.
		assertTrue(directory.getViewingDataFor(item("clips", "nothing.mxf")).isEmpty());
		try {
			directory.lookupItem(item("clips", "nothing.mxf"));
			fail("there is no such file");
		} catch (MediaPortalException e) {
			assertTrue(e.getMessage().contains("No file for"));
		}
	}

	@Test
	public void assetsLiveInTheMamWithTheirInstances() throws Exception {
		UMID generated = directory.generateUMID();
		assertNotEquals(generated, directory.generateUMID());
		MediaAssetImpl draft = new MediaAssetImpl();
		draft.setTitle("Final goal");
		List<MediaPointer<UMID>> pointers = new ArrayList<MediaPointer<UMID>>();
		// One pointer into the generated UMID's material, with timecodes 300 to 600 at rate 30.
		pointers.add(new MediaPointerImpl<UMID>(generated, new TimecodeImpl(30, false, 300), new TimecodeImpl(30, false, 600)));
		MediaAsset asset = directory.create(draft, pointers);
		UMID umid = asset.getUMID();
		assertEquals("Final goal", directory.lookupAsset(umid).getTitle());
		assertEquals(1, directory.getMediaFragments(umid).size());
		// The asset's single fragment maps timecode 450 to frame offset 450.
		assertEquals(450, directory.getFrameOffsets(umid, new TimecodeImpl(30, false, 450))[0]);
		// The quoted phrase is searched as one term and matches "Final goal" regardless of case.
		assertEquals(1, directory.searchAssets("\"final goal\"").size());

		assertFalse(directory.hasInstances(umid));
		directory.registerInstance(instance("clips", "interview.mxf", umid));
		assertTrue(directory.hasInstances(umid));
		// two files of one folder are two instances
		directory.registerInstance(instance("clips", "goal-final.mxf", umid));
		assertEquals(2, directory.listInstancesOf(umid).size());
		// Neither instance is in the archive folder, so a listing restricted to that folder is
		// empty.
		assertEquals(0, directory.listInstancesOf(new ResourceName("example.archive:type=MediaPortal,name=files"), umid).size());
		try {
			// delete refuses while instances are registered.
			directory.delete(umid);
			fail("an asset with instances is not deleted");
		} catch (MediaPortalException e) {
			assertTrue(e.getMessage().contains("registered instances"));
		}
		assertTrue(directory.unregisterInstance(umid, item("clips", "interview.mxf")));
		// A second unregister of the same instance reports false, and the other instance is then
		// the only one listed.
		assertFalse(directory.unregisterInstance(umid, item("clips", "interview.mxf")));
		assertEquals(item("clips", "goal-final.mxf"), directory.listInstancesOf(umid).get(0).getResourceName());
		assertTrue(directory.unregisterInstance(umid, item("clips", "goal-final.mxf")));

		// update takes a full copy of the stored asset and returns true. For a UMID with no asset,
		// here the generated pointer target, it returns false.
		MediaAssetImpl changed = new MediaAssetImpl(directory.lookupAsset(umid));
		changed.setTitle("The final goal");
		assertTrue(directory.update(changed));
		assertEquals("The final goal", directory.lookupAsset(umid).getTitle());
		MediaAssetImpl unknown = new MediaAssetImpl();
		unknown.setUMID(generated);
		assertFalse(directory.update(unknown));

		// With no instances left, delete succeeds and returns the asset, after which the UMID no
		// longer exists.
		assertEquals(umid, directory.delete(umid).getUMID());
		assertFalse(directory.exists(umid));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void promotingMakesTheItemTheOriginalAndTellsTheVtl() throws Exception {
		MediaItemImpl item = instance("clips", "goal-final.mxf", null);
		item.setOther("TapeNumber", "T-42");
		// Promotion gives a new asset whose "VTL Tape Number" reference comes from the TapeNumber
		// property. The asset is not archived, the item is listed as its own original's instance,
		// and the VTL stub maps the tape to the asset's UMID text.
		MediaAsset asset = directory.promoteItem(item);
		assertEquals(Collections.singleton("T-42"), asset.getExternalReferenceIds().get("VTL Tape Number"));
		assertFalse(asset.isArchived());
		assertEquals(Collections.singletonList(item("clips", "goal-final.mxf")),
			new ArrayList<ResourceName>(directory.listRegisteredInstancesByOriginal(item("clips", "goal-final.mxf"))));
		Map<String, String> tapes = (Map<String, String>) TestServer.get("marcus.stubs:service=VTL", "Umids");
		assertEquals(asset.getUMID().toString(), tapes.get("T-42"));

		// an item registered in the archive, an auto-promote location, is promoted and archives its asset
		MediaAsset archived = directory.create(new MediaAssetImpl());
		directory.registerInstance(instance("archive", "goal-1998.mxf", archived.getUMID()));
		assertTrue(directory.lookupAsset(archived.getUMID()).isArchived());
		assertTrue(directory.unregisterInstance(archived.getUMID(), item("archive", "goal-1998.mxf")));
		assertTrue(directory.unregisterInstance(asset.getUMID(), item("clips", "goal-final.mxf")));

		// an item created there is promoted with the properties its caller gave
		MediaItemImpl taped = instance("archive", "goal-2002.mxf", null);
		taped.setLocation(new ResourceName("example.archive:type=MediaPortal,name=files"));
		taped.setOther("TapeNumber", "T-43");
		directory.create(taped, null);
		// create returns the item, not the asset, so the UMID is read back from the tape entry the
		// VTL stub recorded.
		UMID tapedUMID = UMID.fromString(((Map<String, String>) TestServer.get("marcus.stubs:service=VTL", "Umids")).get("T-43"));
		assertTrue(directory.unregisterInstance(tapedUMID, item("archive", "goal-2002.mxf")));
		// Both the instance and the file created in the archive are removed, leaving the folder as
		// before.
		directory.delete(item("archive", "goal-2002.mxf"));
	}

	/**
	 * The PromoteAction element carries the URL, service name, namespace and user name that
	 * VtlUmidAction is configured from.
	 */
	private static Element vtlConfig(String url, String serviceName, String user) throws Exception {
		String xml = "<PromoteAction><URL>" + url + "</URL><ServiceName>" + serviceName
			+ "</ServiceName><NamespaceURI>http://ejb.vtl.esc.solrotix.com/</NamespaceURI><Username>" + user + "</Username></PromoteAction>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getDocumentElement();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theVtlActionUsesItsConfiguredServiceAndNeverFailsThePromotion() throws Exception {
		// The VTL port falls back to 8280 when marcus.vtl.port is unset.
		String wsdl = "http://127.0.0.1:" + System.getProperty("marcus.vtl.port", "8280") + "/vtl/TapesManagerBeanService?wsdl";
		MediaAssetImpl asset = new MediaAssetImpl();
		asset.setUMID(directory.generateUMID());
		asset.setExternalReferenceIds(Collections.singletonMap("VTL Tape Number", Collections.singleton("T-1")));
		// a service that the WSDL does not hold is logged, and the promotion goes on without the VTL
		new VtlUmidAction(vtlConfig(wsdl, "NoSuchService", "x")).onPromote(instance("clips", "interview.mxf", asset.getUMID()), asset);
		// No entry for T-1 was recorded, and onPromote returned without throwing.
		assertNull(((Map<String, String>) TestServer.get("marcus.stubs:service=VTL", "Umids")).get("T-1"));
		// the configured service name is the one looked up in the WSDL
		new VtlUmidAction(vtlConfig(wsdl, "TapesManagerBeanService", "")).onPromote(instance("clips", "interview.mxf", asset.getUMID()), asset);
		assertEquals(asset.getUMID().toString(), ((Map<String, String>) TestServer.get("marcus.stubs:service=VTL", "Umids")).get("T-1"));
	}

	@Test
	public void listenersReceiveTheDirectoryChanges() throws Exception {
		MBeanServer server = MBeanServerLocator.locateJBoss();
		ObjectName service = new ObjectName("marcus:service=MediaDirectoryNotification");
		List<String> calls = new ArrayList<String>();
		// The recorder appends the name of each listener method called to calls, in call order.
		MediaDirectoryListener listener = TestServer.recorder(MediaDirectoryListener.class, calls);
		// The listener is passed with signature Object to match the notification service's
		// operation.
		server.invoke(service, "registerListener", new Object[] {listener}, new String[] {Object.class.getName()});
		try {
			MediaItemImpl item = new MediaItemImpl();
			item.setTitle("new-clip.mxf");
			item.setLocation(new ResourceName(CLIPS));
			// An item with a location and an empty pointer list creates a real file in the clips
			// folder.
			MediaItem created = directory.create(item, new ArrayList<MediaPointer<ResourceName>>());
			assertTrue(new File(data, "clips/new-clip.mxf").isFile());
			MediaAsset asset = directory.create(new MediaAssetImpl());
			// An update with an unchanged copy still counts as a modification.
			directory.update(new MediaAssetImpl(asset));
			MediaElement deleted = directory.delete(created.getResourceName());
			assertEquals("new-clip.mxf", deleted.getTitle());
			directory.delete(asset.getUMID());
		} finally {
			// Unregistering in finally keeps a failed step from leaving the listener attached for
			// later tests.
			server.invoke(service, "unregisterListener", new Object[] {listener}, new String[] {Object.class.getName()});
		}
		// Each change above gives exactly one notification, in the same order as the calls.
		assertEquals(java.util.Arrays.asList("receiveMediaItemCreated", "receiveMediaAssetCreated", "receiveMediaAssetModified",
			"receiveMediaItemDeleted", "receiveMediaAssetDeleted"), calls);
	}

	@Test
	public void mediaFormatsAreListedAndKept() throws Exception {
		assertTrue(directory.listMediaFormats().size() >= 4);
		assertEquals("Wave audio", directory.getMediaFormat("WAV").getDisplayName());
		assertEquals(MediaFormat.ContainerFormat.CONTAINER_MXF, directory.getMediaFormatFor(item("clips", "interview.mxf")).getContainerFormat());
		MediaFormatImpl aiff = new MediaFormatImpl("AIFF", "AIFF audio");
		// A second create under the same name is rejected.
		directory.createMediaFormat(aiff);
		try {
			directory.createMediaFormat(aiff);
			fail("a format's name is taken once");
		} catch (MediaPortalException e) {
			assertTrue(e.getMessage().contains("exists already"));
		}
		directory.updateMediaFormat(new MediaFormatImpl("AIFF", "AIFF-C audio"));
		assertEquals("AIFF-C audio", directory.getMediaFormat("AIFF").getDisplayName());
		// deleteMediaFormat returns the format as it stood. Afterwards the name resolves to null,
		// and updating it throws.
		assertEquals("AIFF-C audio", directory.deleteMediaFormat("AIFF").getDisplayName());
		assertNull(directory.getMediaFormat("AIFF"));
		try {
			directory.updateMediaFormat(aiff);
			fail("there is no format to update");
		} catch (MediaPortalException e) {
			assertTrue(e.getMessage().contains("No media format"));
		}
	}

	@Test
	public void reconciliationComparesTrackedItemsWithTheDirectory() throws Exception {
		// The operation below only starts the run, so log lines are added from another thread
		// while this one polls.
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				// Each line is the level followed by the rendered message, which is the form the
				// final assertions match.
				lines.add(event.getLevel() + " " + event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger("AssetReconciliation").addAppender(appender);
		MediaAsset found = directory.create(new MediaAssetImpl());
		MediaAsset lost = directory.create(new MediaAssetImpl());
		try {
			directory.registerInstance(instance("clips", "interview.mxf", found.getUMID()));
			// gone.mxf is not in the folder, so this instance is one the reconciliation cannot
			// find.
			directory.registerInstance(instance("clips", "gone.mxf", lost.getUMID()));
			assertTrue(((String) TestServer.invoke(RECONCILIATION, "runAssetInstanceReconciliator", new Object[] {CLIPS},
				new String[] {String.class.getName()})).startsWith("Successfully started"));
			// Waits at most 100 polls of 100 ms, about ten seconds, for two lines; if either line
			// is missing, the assertions below report it.
			for (int i = 0; i < 100 && lines.size() < 2; i++) {
				Thread.sleep(100);
			}
		} finally {
			// Runs even on failure, so the appender and both instances do not remain for other
			// tests; the two assets are left in place.
			Logger.getLogger("AssetReconciliation").removeAppender(appender);
			directory.unregisterInstance(found.getUMID(), item("clips", "interview.mxf"));
			directory.unregisterInstance(lost.getUMID(), item("clips", "gone.mxf"));
		}
		// A found UMID logs at INFO and a missing one at WARN, each naming the folder's resource
		// name.
		assertTrue(lines.toString(), lines.contains("INFO Found umid '" + found.getUMID() + "' in [" + new ResourceName(CLIPS) + "]."));
		assertTrue(lines.toString(), lines.contains("WARN Umid '" + lost.getUMID() + "' does not exist in [" + new ResourceName(CLIPS) + "]."));
	}

	/**
	 * A null arg or type sends null params or signature, which is how the no-argument operations
	 * are invoked.
	 */
	private static String reconciliation(String operation, Object arg, String type) throws Exception {
		return (String) TestServer.invoke(RECONCILIATION, operation, arg == null ? null : new Object[] {arg},
			type == null ? null : new String[] {type});
	}

	@Test
	public void reconciliationEntriesAreAddedListedPausedAndCancelled() throws Exception {
		// the configuration's daily entry
		assertTrue(reconciliation("listAssetInstanceReconciliators", null, null).startsWith("0: Daily at 02:30:00.000"));
		// A period of zero milliseconds is refused.
		String rejected = (String) TestServer.invoke(RECONCILIATION, "addPeriodicAssetInstanceReconciliator", new Object[] {CLIPS, 0L},
			new String[] {String.class.getName(), "long"});
		assertTrue(rejected.startsWith("Could not add"));
		assertTrue(((String) TestServer.invoke(RECONCILIATION, "addPeriodicAssetInstanceReconciliator", new Object[] {CLIPS, 3600000L},
			new String[] {String.class.getName(), "long"})).startsWith("Successfully added Every 3600000 milliseconds"));
		// Hour 25 is refused, while 03:15 is kept and shown with seconds and milliseconds.
		assertTrue(((String) TestServer.invoke(RECONCILIATION, "addDailyAssetInstanceReconciliator", new Object[] {CLIPS, "25:00"},
			new String[] {String.class.getName(), String.class.getName()})).startsWith("Could not add"));
		assertTrue(((String) TestServer.invoke(RECONCILIATION, "addDailyAssetInstanceReconciliator", new Object[] {CLIPS, "03:15"},
			new String[] {String.class.getName(), String.class.getName()})).startsWith("Successfully added Daily at 03:15:00.000"));
		// There are three entries: the configured daily one and the two just added, numbered from
		// 0 as the leading "0:" shows.
		assertEquals(3, reconciliation("listAssetInstanceReconciliators", null, null).split("\n").length);
		assertTrue(reconciliation("pauseAssetInstanceReconciliation", null, null).startsWith("Paused"));
		// Pausing keeps the entries, so starting again schedules all three.
		assertTrue(reconciliation("startAssetInstanceReconciliation", null, null).startsWith("Started asset instance reconciliation with 3 items"));
		// Entry #1 is the periodic one added first, and #5 does not exist.
		assertTrue(reconciliation("cancelAssetInstanceReconciliator", 1, "int").startsWith("Successfully removed asset instance reconciliator #1: Every"));
		assertTrue(reconciliation("cancelAssetInstanceReconciliator", 5, "int").startsWith("Could not remove"));
		// Cancelling all empties the list, after which start has nothing to schedule.
		assertEquals("Removed all asset instance reconciliations", reconciliation("cancelAssetInstanceReconciliation", null, null));
		assertEquals("", reconciliation("listAssetInstanceReconciliators", null, null));
		assertEquals("No reconciliations to schedule.", reconciliation("startAssetInstanceReconciliation", null, null));
	}
}
