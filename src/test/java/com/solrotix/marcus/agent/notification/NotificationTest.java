/*
 * Tests agent notifications against the one test server that startServer boots before the first
 * test. Some tests run the example listener client as a JVM of its own and read the status lines
 * it prints. Others build filters, queues, emitters and remote notification services directly in
 * this process. The agent manager's printNotificationListeners listing shows whether remote
 * listeners were dropped. Remote notification services are anonymous subclasses that set their
 * emitter and cache fields in an instance initializer, and cacheOf reads that cache back by
 * reflection.
 */
package com.solrotix.marcus.agent.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrotix.marcus.TestServer;
import com.solrotix.marcus.agent.Status;
import com.solrotix.marcus.agent.notification.rmi.DistributedStateRemoteListenerCache;
import com.solrotix.marcus.agent.notification.rmi.RMINotificationListenerInvoker;
import com.solrotix.marcus.agent.notification.rmi.RMINotificationListenerProxy;
import com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle;
import com.solrotix.marcus.agent.notification.rmi.RemoteNotificationService;
import com.solrotix.marcus.agent.notification.rmi.TreeCacheRemoteListenerCache;
import com.solrotix.marcus.agentmanager.AgentManagerJMSNotificationEmitter;
import com.solrotix.marcus.agentmanager.AgentNotificationEmitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.management.ObjectName;
import javax.naming.Context;

import org.jboss.ha.framework.interfaces.HAPartition;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Agent notifications on the README's start: remote listeners of a client process over JRMP and
 * RMI-IIOP, filters, queues, JMS, a TreeCache registry and the listings of listeners.
 */
public class NotificationTest {

	private static final String MANAGER = "marcus:service=AgentManager";

	/**
	 * The type of every notification built here, and the type whose listeners listeners() prints.
	 */
	private static final ObjectName TYPE = name("example:type=factory,task=Countdown");

	@BeforeClass
	public static void startServer() throws Exception {
		// Later calls to TestServer.start return the adaptor of the server already booted, so
		// every test class of a run shares it.
		TestServer.start();
	}

	private static ObjectName name(String name) {
		// The ObjectName constructor throws a checked exception, and wrapping it lets this helper
		// serve in static field initializers and in lambdas.
		try {
			return new ObjectName(name);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static AgentNotification notification(String uri, Status status, String message) {
		AgentNotification notification = new AgentNotification(name(uri), TYPE);
		// The event repeats the uri and the type as strings, so a receiver can read them from the
		// user data alone.
		notification.setUserData(new AgentStatusEvent(uri, TYPE.toString(), 2, status, message));
		return notification;
	}

	/** Starts the example's listener client in a process of its own. */
	private static Process client(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// Uses the java of the running JDK and the test's own class path, so the client sees the
		// same classes as the server.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("com.solrotix.marcus.example.ListenerClient");
		command.add("-s");
		command.add(TestServer.NAMING_URL.substring("jnp://".length()));
		Collections.addAll(command, args);
		// Standard error joins standard output, so events reads both from one stream and the
		// client cannot block on a full error pipe.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/** @return the status lines the client printed, up to and including the agent's end */
	private static List<String> events(Process client) throws Exception {
		List<String> lines = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		for (String line; (line = in.readLine()) != null;) {
			// Only lines starting with "[" count as status lines; all other output is skipped.
			if (line.startsWith("[")) {
				lines.add(line);
			}
			// The end check runs after the line is kept, so the finishing status line is part of
			// the result; the loop also stops at end of stream if the client exits first.
			if (line.contains("Count down finished.") || line.contains("No end of the agent came.")) {
				break;
			}
		}
		return lines;
	}

	private static String listeners() throws Exception {
		return (String) TestServer.invoke(MANAGER, "printNotificationListeners", new Object[] {TYPE},
				new String[] {ObjectName.class.getName()});
	}

	private static void assertAgentEventsInOrder(List<String> events) {
		// Exactly six lines: creation, start, the three-tick countdown and the finish.
		assertEquals(events.toString(), 6, events.size());
		assertTrue(events.get(0).contains("Created agent"));
		assertTrue(events.get(1).contains("Starting agent"));
		assertTrue(events.get(2).contains("Counting down 3 ticks."));
		assertTrue(events.get(3).contains("2 ticks left."));
		assertTrue(events.get(4).contains("1 ticks left."));
		assertTrue(events.get(5).contains("{FINISHED} Count down finished."));
	}

	@Test
	public void clientReceivesAgentEventsOverJrmp() throws Exception {
		// The argument becomes the agent's id, and nanoTime keeps it distinct across tests and
		// runs.
		Process client = client("jrmp-" + System.nanoTime());
		assertAgentEventsInOrder(events(client));
		assertEquals(0, client.waitFor());
		// An empty listing shows that the client's listener was removed when the client ended.
		assertEquals("", listeners());
	}

	@Test
	public void clientReceivesAgentEventsOverIiop() throws Exception {
		Process client = client("--iiop", "iiop-" + System.nanoTime());
		assertAgentEventsInOrder(events(client));
		assertEquals(0, client.waitFor());
		assertEquals("", listeners());
	}

	@Test
	public void listenerOfDeadProcessIsDropped() throws Exception {
		String id = "dead-" + System.nanoTime();
		// With --stay the client keeps running after the agent ends, so its listener is still
		// registered.
		Process client = client("--stay", id);
		events(client);
		assertFalse(listeners().isEmpty());
		// A forced kill gives the client no chance to unregister, which leaves its listener behind
		// on the server.
		client.destroyForcibly().waitFor();
		ObjectName uri = name("example.agent:task=Countdown,id=" + id);
		// Waits until the finished agent's MBean is gone, so the execute below can register an
		// agent under the same id.
		assertTrue(TestServer.await(() -> !TestServer.start().isRegistered(uri)));
		// the events of the agent run again now fail to reach the listener
		TestServer.invoke(MANAGER, "execute", new Object[] {TYPE, Collections.singletonMap("id", id)},
				new String[] {ObjectName.class.getName(), Map.class.getName()});
		// The listener is expected to disappear only once deliveries to the dead process fail.
		assertTrue(TestServer.await(() -> listeners().isEmpty()));
	}

	@Test
	public void filtersSelectNotifications() throws Exception {
		AgentNotification one = notification("example.agent:task=Countdown,id=one", Status.OK, "m");
		AgentNotification other = new AgentNotification(name("other.agent:task=Other,id=two"), name("other:type=factory,task=Other"));
		assertTrue(new AgentNotificationFilter(one.getUri(), TYPE).isNotificationEnabled(one));
		assertFalse(new AgentNotificationFilter(one.getUri(), TYPE).isNotificationEnabled(other));
		assertTrue(new AgentNotificationFilter(one.getUri()).isNotificationEnabled(one));
		// A null uri with a list of types still rejects a notification whose type is not in the
		// list.
		assertFalse(new AgentNotificationFilter(null, new ObjectName[] {TYPE}).isNotificationEnabled(other));
		assertTrue(new RENotificationFilter("example\\.agent:.*id=one").isNotificationEnabled(one));
		assertFalse(new RENotificationFilter("example\\.agent:.*id=one").isNotificationEnabled(other));
		// A notification without a uri is rejected even by a pattern that matches anything.
		assertFalse(new RENotificationFilter(".*").isNotificationEnabled(new AgentNotification(null, TYPE)));
		assertTrue(new QueryExpNotificationFilter(name("example.agent:*")).isNotificationEnabled(one));
		assertFalse(new QueryExpNotificationFilter(name("example.agent:*")).isNotificationEnabled(other));
		assertTrue(new NullAgentNotificationFilter().isNotificationEnabled(other));
	}

	@Test
	public void queuesOrderEvents() {
		Event s1 = new Event(1, null, true), s2 = new Event(2, null, true), m1 = new Event(3, null), m2 = new Event(4, null);
		StateNotificationQueue state = new StateNotificationQueue();
		state.push(s1);
		state.push(s2);
		// The events built with true are state events: a second state push replaces the first,
		// leaving only s2.
		assertEquals(1, state.size());
		assertEquals(s2, state.pop());
		MessageNotificationQueue messages = new MessageNotificationQueue();
		messages.push(m1);
		messages.push(m2);
		assertEquals(m1, messages.pop());
		assertEquals(m2, messages.pop());
		AgentNotificationQueue both = new AgentNotificationQueue();
		both.push(m1);
		both.push(m2);
		both.push(s1);
		// The state event pushed last comes out before the two messages pushed earlier, and the
		// messages then follow in FIFO order.
		assertEquals(s1, both.pop());
		assertEquals(m1, both.pop());
		assertEquals(m2, both.pop());
		assertNull(both.pop());
	}

	@Test
	public void slowListenerDoesNotHoldUpOthers() throws Exception {
		AgentNotificationEmitter emitter = new AgentNotificationEmitter();
		final List<String> fast = Collections.synchronizedList(new ArrayList<String>());
		// Run in series, three notifications to this listener would take 15 seconds, longer than
		// the ten-second wait below.
		emitter.addListener((IAgentNotificationListener) n -> Thread.sleep(5000), null);
		emitter.addListener((IAgentNotificationListener) n -> fast.add(n.getUri().getKeyProperty("id")), null);
		for (int i = 0; i < 3; i++) {
			emitter.sendNotification(1, new Object[] {notification("example.agent:task=Countdown,id=" + i, Status.OK, "m")});
		}
		assertTrue(TestServer.await(() -> fast.size() == 3));
		// The fast listener must get all three within ten seconds and in the order sent, despite
		// the slow one.
		assertEquals(java.util.Arrays.asList("0", "1", "2"), fast);
		emitter.removeAllListeners();
	}

	@Test
	public void listenerGetsEventsInTheOrderSent() throws Exception {
		AgentNotificationEmitter emitter = new AgentNotificationEmitter();
		final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());
		emitter.addListener((IAgentNotificationListener) n -> {
			int id = Integer.parseInt(n.getUri().getKeyProperty("id"));
			// Ids 0, 7, 14 and so on sleep 3 ms, so later notifications arrive while the listener
			// is still busy.
			if (id % 7 == 0) {
				Thread.sleep(3);
			}
			received.add(id);
		}, null);
		// each burst starts on an idle listener, when a push may hand its work to the pool again
		List<Integer> sent = new ArrayList<Integer>();
		for (int i = 0; i < 500; i++) {
			emitter.sendNotification(1, new Object[] {notification("example.agent:task=Countdown,id=" + i, Status.OK, "m")});
			sent.add(i);
			// After every twentieth send (i = 19, 39, ...) the test waits for the listener to
			// catch up, giving 25 bursts.
			if (i % 20 == 19) {
				assertTrue(TestServer.await(() -> received.size() == sent.size()));
			}
		}
		// Compares the whole sequence, so any reordering within or across bursts fails.
		assertEquals(sent, received);
		emitter.removeAllListeners();
	}

	@Test
	public void jmsConsumerReadsNotificationsWithTheirProperties() throws Exception {
		Context context = TestServer.context();
		Connection connection = ((ConnectionFactory) context.lookup("ConnectionFactory")).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer((Topic) context.lookup("topic/AgentNotifications"));
			// The consumer exists and the connection is started before sending, because a topic
			// delivers only to subscribers present at that time.
			connection.start();
			AgentManagerJMSNotificationEmitter emitter = new AgentManagerJMSNotificationEmitter("topic/AgentNotifications");
			// A property field set on the emitter reaches each message, as the assertion on "node"
			// shows.
			emitter.setPropertyField("node", "test");
			AgentNotification sent = notification("example.agent:task=Countdown,id=jms", Status.WARNING, "late");
			sent.setProperty("channel", "news");
			emitter.sendNotification(sent);
			// receive returns null after ten seconds without a message, which assertNotNull then
			// reports.
			ObjectMessage received = (ObjectMessage) consumer.receive(10000);
			assertNotNull(received);
			assertEquals("news", received.getStringProperty("channel"));
			assertEquals("test", received.getStringProperty("node"));
			assertEquals(sent.getUri(), ((AgentNotification) received.getObject()).getUri());
			assertEquals("late", ((AgentStatusEvent) ((AgentNotification) received.getObject()).getUserData()).getMessage());
		} finally {
			// Closing the connection in finally also closes its session and consumer, even when an
			// assertion fails.
			connection.close();
		}
	}

	/** A notification service of the node over a TreeCache registry under the key prefix. */
	private static RemoteNotificationService treeCacheService(final String node, final String prefix) {
		return new RemoteNotificationService(IAgentNotificationListener.class) {
			{
				emitter = new AgentNotificationEmitter();
				// Services built with the same prefix read one another's registrations, as the
				// pair test relies on.
				cache = new TreeCacheRemoteListenerCache(this, name("jboss.cache:service=TreeCache"), node, prefix);
			}
		};
	}

	private static RemoteListenerHandle handle() throws Exception {
		// The stub comes from an exported invoker whose listener ignores every notification.
		return new RemoteListenerHandle(new RMINotificationListenerInvoker(n -> { }).toStub());
	}

	@Test
	public void treeCacheRegistryFindsAndRemovesListeners() throws Exception {
		RemoteNotificationService service = treeCacheService("test-node", "test");
		RemoteListenerHandle handle = handle();
		service.registerRemoteListener(handle);
		assertEquals(1, service.count());
		// findListener returns the registry's entry for the handle, and null once it has been
		// unregistered.
		assertNotNull(((TreeCacheRemoteListenerCache) cacheOf(service)).findListener(handle));
		service.unregisterRemoteListener(handle);
		assertNull(((TreeCacheRemoteListenerCache) cacheOf(service)).findListener(handle));
		service.stop();
	}

	@Test
	public void treeCacheRegistryHandsListenersBetweenNodes() throws Exception {
		RemoteNotificationService a = treeCacheService("node-a", "pair"), b = treeCacheService("node-b", "pair");
		TreeCacheRemoteListenerCache cacheOfB = (TreeCacheRemoteListenerCache) cacheOf(b);
		RemoteListenerHandle taken = handle(), removed = handle();
		a.registerRemoteListener(taken);
		a.registerRemoteListener(removed);
		// b reads the registry here, and takes one listener over
		cacheOfB.addListener(taken, null);
		// b takes over one of a's two registrations, so afterwards each node counts one.
		assertEquals(1, b.count());
		assertEquals(1, a.count());

		// b still holds its copy of a registration that a has removed
		a.unregisterRemoteListener(removed);
		// Removing, on b, the registration that a already removed must return null.
		assertNull(cacheOfB.removeListener(removed));
		a.stop();
		b.stop();
	}

	@Test
	public void failingRemoteListenerLeavesTheEmitter() throws Exception {
		final HAPartition partition = TestServer.partition();
		// a registry that does not tell this node of its own changes
		RemoteNotificationService service = new RemoteNotificationService(IAgentNotificationListener.class) {
			{
				emitter = new AgentNotificationEmitter();
				cache = new DistributedStateRemoteListenerCache(this, partition, "failing", false);
				// With local notification off, only the service's own calls change its count.
				cacheNotifiesLocally = false;
			}
		};
		RemoteListenerHandle handle = handle();
		service.registerRemoteListener(handle);
		Object proxy = RMINotificationListenerProxy.getProxy(handle.getRemoteListener());
		for (int i = 0; i < 3; i++) {
			// Each call reports a failed delivery to the proxy built for the handle's remote
			// listener.
			service.eventFailed(proxy, new java.rmi.ConnectException("gone"));
		}
		// After three failures the listener is expected to have left the emitter.
		assertEquals(0, service.count());
		service.stop();
	}

	private static Object cacheOf(RemoteNotificationService service) throws Exception {
		// The field is looked up on RemoteNotificationService itself, because the anonymous
		// subclasses passed in do not declare it.
		java.lang.reflect.Field field = RemoteNotificationService.class.getDeclaredField("cache");
		field.setAccessible(true);
		return field.get(service);
	}
}
