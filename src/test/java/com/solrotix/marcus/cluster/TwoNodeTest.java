package com.solrotix.marcus.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrotix.marcus.TestServer;
import com.solrotix.marcus.agent.AgentFactory;
import com.solrotix.marcus.agent.AgentMBean;
import com.solrotix.marcus.agent.AgentState;
import com.solrotix.marcus.agent.notification.AgentNotificationFilter;
import com.solrotix.marcus.agent.notification.AgentStatusEvent;
import com.solrotix.marcus.agent.notification.IAgentNotificationFilter;
import com.solrotix.marcus.agent.notification.rmi.RMINotificationListenerInvoker;
import com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle;
import com.solrotix.marcus.agent.scheduler.Task;
import com.solrotix.marcus.example.CountdownTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.jboss.jmx.adaptor.rmi.RMIAdaptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The cluster's jobs with two nodes: A is the test server, B a second server in a process of its
 * own. B dies in the last test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoNodeTest {

	private static final ObjectName MANAGER = name("marcus:service=AgentManager");

	private static final ObjectName SCHEDULER = name("example:service=CountdownScheduler");

	private static final ObjectName FACTORY = name("example:type=factory,task=Countdown");

	private static final String NODE_B = TestServer.SECOND_NODE;

	private static Process nodeB;

	private static RMIAdaptor a;

	private static RMIAdaptor b;

	/**
	 * Turns the checked exception from ObjectName into an unchecked one so that the static
	 * constants can call it in their initializers.
	 */
	private static ObjectName name(String name) {
		try {
			return new ObjectName(name);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	@BeforeClass
	public static void startNodes() throws Exception {
		a = TestServer.start();
		// B's process is started first, and then its adaptor is fetched by node name.
		nodeB = TestServer.startSecondNode();
		b = TestServer.node(NODE_B);
	}

	@AfterClass
	public static void stopNodeB() {
		nodeB.destroyForcibly();
	}

	private static ObjectName execute(RMIAdaptor node, String id, int ticks, String suggested) throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		props.put("id", id);
		props.put("ticks", String.valueOf(ticks));
		// With no suggestion, the property is left out of the map entirely.
		if (suggested != null) {
			props.put(AgentFactory.SUGGESTED_NODE, suggested);
		}
		return (ObjectName) node.invoke(MANAGER, "execute", new Object[] {FACTORY, props},
				new String[] {ObjectName.class.getName(), Map.class.getName()});
	}

	private static Object call(RMIAdaptor node, String operation, ObjectName uri) throws Exception {
		return node.invoke(MANAGER, operation, new Object[] {uri}, new String[] {ObjectName.class.getName()});
	}

	@Test
	public void a_oneNodeIsMaster() throws Exception {
		// The partition's view lists A first, then B under TestServer.SECOND_NODE.
		assertEquals(Arrays.asList("127.0.0.1:11099", NODE_B),
				new ArrayList<Object>((List<?>) a.getAttribute(name("jboss:service=" + TestServer.PARTITION), "CurrentView")));
		// For both the agent manager and the scheduler, A reports MasterNode true and B reports
		// false.
		for (ObjectName service : new ObjectName[] {MANAGER, SCHEDULER}) {
			assertEquals(Boolean.TRUE, a.getAttribute(service, "MasterNode"));
			assertEquals(Boolean.FALSE, b.getAttribute(service, "MasterNode"));
		}
		// B's scheduler loads through the master
		CountdownTask task = new CountdownTask();
		task.setTaskName("via-master");
		task.setScheduledStart(new Date(System.currentTimeMillis() + 3600000));
		String id = ((CountdownTask) a.invoke(SCHEDULER, "submit", new Object[] {task}, new String[] {Task.class.getName()})).getID();
		// A task submitted on A is loaded on B and comes back with the same name.
		assertEquals("via-master", ((CountdownTask) b.invoke(SCHEDULER, "load", new Object[] {id},
				new String[] {String.class.getName()})).getTaskName());
	}

	@Test
	public void b_agentsArePlacedAndReachedAcrossNodes() throws Exception {
		// Executed from A with B suggested, the agent is registered on B only. System.nanoTime
		// keeps each id unique.
		ObjectName onB = execute(a, "suggested-" + System.nanoTime(), 1000, NODE_B);
		assertTrue(b.isRegistered(onB));
		assertFalse(a.isRegistered(onB));
		// With no suggestion, two agents executed from B land on different nodes: the != between
		// the two booleans holds only when exactly one of them is on A.
		ObjectName first = execute(b, "rr1-" + System.nanoTime(), 1000, null);
		ObjectName second = execute(b, "rr2-" + System.nanoTime(), 1000, null);
		assertTrue(a.isRegistered(first) != a.isRegistered(second));

		// A reaches the agent on B through its own manager: the stub, the state and the state
		// message all come back across nodes.
		AgentMBean stub = (AgentMBean) call(a, "getAgent", onB);
		assertEquals(onB, stub.getURI());
		assertTrue(TestServer.await(() -> Integer.valueOf(2).equals(call(a, "getState", onB))));
		assertTrue(((AgentState) call(a, "getAgentState", onB)).getMessage().contains("ticks"));
		List<ObjectName> uris = Arrays.asList((ObjectName[]) a.invoke(MANAGER, "getAgentURIs", new Object[] {FACTORY},
				new String[] {ObjectName.class.getName()}));
		assertTrue(uris.containsAll(Arrays.asList(onB, first, second)));
		String listing = (String) a.invoke(FACTORY, "listAgentMBeans", null, null);
		// The listing tags each agent with its node in brackets after an "&nbsp; " separator, so
		// it shows both B's name and A's.
		assertTrue(listing, listing.contains(onB + "&nbsp; [" + NODE_B + "]"));
		assertTrue(listing, listing.contains("[127.0.0.1:11099]"));

		call(a, "stopAgent", first);
		call(a, "destroyAgent", second);
		call(a, "destroyAgent", onB);
		// Removal after stopAgent is polled on both nodes, while the two destroyed agents are
		// checked at once.
		assertTrue(TestServer.await(() -> !a.isRegistered(first) && !b.isRegistered(first)));
		assertFalse(a.isRegistered(second) || b.isRegistered(second));
		assertFalse(b.isRegistered(onB));
	}

	@Test
	public void c_listenerOnAHearsAgentOnB() throws Exception {
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		// Keeps only the messages of AgentStatusEvent user data. The list is synchronized because
		// notifications arrive over RMI on other threads.
		RMINotificationListenerInvoker listener = new RMINotificationListenerInvoker(n -> {
			if (n.getUserData() instanceof AgentStatusEvent) {
				messages.add(((AgentStatusEvent) n.getUserData()).getMessage());
			}
		});
		// The URI is built before the agent exists, so the filter for that URI and factory is in
		// place before execute runs.
		ObjectName uri = name("example.agent:task=Countdown,id=heard-" + System.nanoTime());
		RemoteListenerHandle handle = new RemoteListenerHandle(listener.toStub());
		a.invoke(MANAGER, "addRemoteNotificationListener", new Object[] {handle, new AgentNotificationFilter(uri, FACTORY)},
				new String[] {RemoteListenerHandle.class.getName(), IAgentNotificationFilter.class.getName()});
		// The agent runs on B for two ticks while the listener sits on A's manager.
		execute(a, uri.getKeyProperty("id"), 2, NODE_B);
		assertTrue(TestServer.await(() -> messages.contains("Count down finished.")));
		// The finish message must arrive exactly once.
		assertEquals(1, Collections.frequency(messages, "Count down finished."));
		a.invoke(MANAGER, "removeRemoteNotificationListener", new Object[] {handle},
				new String[] {RemoteListenerHandle.class.getName()});
	}

	@Test
	public void d_schedulerMastershipMovesWhenItsMasterStops() throws Exception {
		// Stopping A's scheduler makes B the scheduler master; the finally block restarts A's
		// scheduler even when an assertion fails.
		a.invoke(SCHEDULER, "stop", null, null);
		try {
			assertTrue(TestServer.await(() -> Boolean.TRUE.equals(b.getAttribute(SCHEDULER, "MasterNode"))));
			CountdownTask task = new CountdownTask();
			task.setTaskName("due-on-b");
			task.setScheduledStart(new Date());
			final String id = ((CountdownTask) b.invoke(SCHEDULER, "submit", new Object[] {task},
					new String[] {Task.class.getName()})).getID();
			// B's scheduler must run a task that is due at once; await is given a second argument
			// of 300 for this wait.
			assertTrue(TestServer.await(() -> ((CountdownTask) b.invoke(SCHEDULER, "load", new Object[] {id},
					new String[] {String.class.getName()})).getLifeCycleState() == 3, 300));
		} finally {
			a.invoke(SCHEDULER, "start", null, null);
		}
	}

	@Test
	public void e_agentsOfADeadNodeRunOnTheSurvivor() throws Exception {
		// Eight ticks on B, with B killed right after registration is confirmed.
		final ObjectName uri = execute(a, "survivor-" + System.nanoTime(), 8, NODE_B);
		assertTrue(b.isRegistered(uri));
		// waitFor blocks until B's process has exited.
		nodeB.destroyForcibly().waitFor();
		// The agent first appears on A, then unregisters there, and its history ends with the
		// finish message.
		assertTrue(TestServer.await(() -> a.isRegistered(uri), 600));
		assertTrue(TestServer.await(() -> !a.isRegistered(uri), 300));
		@SuppressWarnings("unchecked")
		List<AgentState> history = (List<AgentState>) call(a, "getStateHistory", uri);
		assertEquals("Count down finished.", history.get(0).getMessage());
		// Once B is dead, the view holds A alone.
		assertEquals(Collections.singletonList("127.0.0.1:11099"),
				new ArrayList<Object>((List<?>) a.getAttribute(name("jboss:service=" + TestServer.PARTITION), "CurrentView")));
	}
}
