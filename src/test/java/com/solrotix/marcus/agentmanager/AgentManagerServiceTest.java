/*
 * Drives the agent manager MBean and the countdown agent factory remotely. execute creates an
 * agent from the factory using id and ticks properties and returns its ObjectName, and the tests
 * then follow that agent through registration, JNDI binding, state history, listings and control
 * operations. One RMIAdaptor, taken from TestServer.start() before any test, serves direct queries
 * such as isRegistered, while operations go through TestServer.invoke. The tick-thread test stops
 * and restarts the manager so that the thread is alive again afterwards.
 */
package com.solrotix.marcus.agentmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrotix.marcus.TestServer;
import com.solrotix.marcus.agent.AgentMBean;
import com.solrotix.marcus.agent.AgentState;
import com.solrotix.marcus.agent.notification.rmi.RMINotificationListenerInvoker;
import com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanException;
import javax.management.ObjectName;

import org.jboss.jmx.adaptor.rmi.RMIAdaptor;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent manager's jobs, run on the README's start through the RMI JMX adaptor, as twiddle
 * runs them.
 */
public class AgentManagerServiceTest {

	private static final String MANAGER = "marcus:service=AgentManager";

	/**
	 * Factory passed to execute and to getAgentURIs; its agents are named in the example.agent
	 * domain with task=Countdown and the given id.
	 */
	private static final String FACTORY = "example:type=factory,task=Countdown";

	/**
	 * Shared by every test; set once in BeforeClass.
	 */
	private static RMIAdaptor server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.start();
	}

	/**
	 * Properties travel as strings, so ticks 2 becomes "2". The signature names ObjectName and Map
	 * to select the execute operation.
	 */
	private static ObjectName execute(String id, int ticks) throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		props.put("id", id);
		props.put("ticks", String.valueOf(ticks));
		return (ObjectName) TestServer.invoke(MANAGER, "execute", new Object[] {new ObjectName(FACTORY), props},
				new String[] {ObjectName.class.getName(), Map.class.getName()});
	}

	private static Object call(String operation, ObjectName uri) throws Exception {
		return TestServer.invoke(MANAGER, operation, new Object[] {uri}, new String[] {ObjectName.class.getName()});
	}

	@Test
	public void servicesStart() throws Exception {
		assertEquals("Started", TestServer.get(MANAGER, "StateString"));
		assertEquals("Started", TestServer.get(FACTORY, "StateString"));
		assertEquals("Started", TestServer.get("marcus:service=ProviderRegistry", "StateString"));
	}

	@Test
	public void agentRunsToItsEndAndIsRemoved() throws Exception {
		// Two ticks give a short run. The agent is registered and bound in JNDI as soon as execute
		// returns, and it unregisters by itself once it finishes.
		final ObjectName uri = execute("run", 2);
		assertEquals(new ObjectName("example.agent:task=Countdown,id=run"), uri);
		assertTrue(server.isRegistered(uri));
		// The JNDI name is "agents/id=" followed by the agent's full ObjectName.
		assertTrue(TestServer.context().lookup("agents/id=" + uri) instanceof AgentMBean);
		assertTrue(TestServer.await(() -> !server.isRegistered(uri)));

		@SuppressWarnings("unchecked")
		List<AgentState> history = (List<AgentState>) call("getStateHistory", uri);
		assertEquals("Count down finished.", history.get(0).getMessage());
		assertEquals(3, history.get(0).getState());
		assertTrue(history.get(history.size() - 1).getMessage().startsWith("Created agent"));
		assertEquals("Count down finished.", ((AgentState) call("getAgentState", uri)).getMessage());
		try {
			// An id that was never executed fails with an AgentException wrapped in
			// MBeanException.
			call("getStateHistory", new ObjectName("example.agent:task=Countdown,id=never"));
			fail("history of an unknown agent");
		} catch (MBeanException e) {
			assertTrue(e.getTargetException() instanceof com.solrotix.marcus.agent.AgentException);
		}
	}

	@Test
	public void runningAgentsAreFoundAndControlled() throws Exception {
		// 1000 ticks keep both agents running for the rest of the test.
		final ObjectName first = execute("first", 1000);
		final ObjectName second = execute("second", 1000);
		// Only first is waited for until it reaches state 2; second is not polled.
		assertTrue(TestServer.await(() -> Integer.valueOf(2).equals(call("getState", first))));

		ObjectName[] uris = (ObjectName[]) TestServer.invoke(MANAGER, "getAgentURIs",
				new Object[] {new ObjectName(FACTORY)}, new String[] {ObjectName.class.getName()});
		assertTrue(java.util.Arrays.asList(uris).containsAll(java.util.Arrays.asList(first, second)));
		AgentMBean stub = (AgentMBean) call("getAgent", first);
		assertEquals(first, stub.getURI());
		assertTrue(stub.isRunning());
		String listing = (String) TestServer.invoke(FACTORY, "listAgentMBeans", null, null);
		// The factory's listing puts first before second, in the order they were created.
		assertTrue(listing, listing.indexOf(first.toString()) < listing.indexOf(second.toString()));
		assertFalse(listing, listing.contains("Error"));
		Object local = TestServer.get(FACTORY, "LocalAgents");
		// LocalAgents returns a NodeResult whose result field holds the list; it must contain
		// exactly two entries at this point.
		assertEquals(2, ((List<?>) ((com.solrotix.marcus.agent.AgentFactory.NodeResult) local).result).size());

		// a listener that the agent registers with its own filter
		RemoteListenerHandle handle = new RemoteListenerHandle(new RMINotificationListenerInvoker(n -> { }).toStub());
		String[] handleType = {RemoteListenerHandle.class.getName()};
		// The handle is added on the agent's own MBean, yet it shows up in the manager's listing
		// for the factory.
		TestServer.invoke(first.toString(), "addRemoteNotificationListener", new Object[] {handle}, handleType);
		String listeners = (String) TestServer.invoke(MANAGER, "printNotificationListeners",
				new Object[] {new ObjectName(FACTORY)}, new String[] {ObjectName.class.getName()});
		String exported = handle.hostString();
		// Only the part of the host string from "objID:" onward is looked for in the listing.
		assertTrue(listeners, listeners.contains(exported.substring(exported.indexOf("objID:"))));
		TestServer.invoke(first.toString(), "removeRMINotificationListener", new Object[] {handle}, handleType);

		// Both stopAgent and destroyAgent leave the agent unregistered by the time the call
		// returns.
		call("stopAgent", first);
		call("destroyAgent", second);
		assertFalse(server.isRegistered(first));
		assertFalse(server.isRegistered(second));
	}

	@Test
	public void agentWithoutStoredTypeIsLeftOutOfTheListing() throws Exception {
		// Writes agent properties straight into the partition's distributed state, outside
		// execute, so no type entry is stored for this agent.
		DistributedStateManager state = new DistributedStateManager("test", TestServer.partition().getDistributedStateService());
		// an agent whose properties are stored before its type
		ObjectName untyped = new ObjectName("example.agent:task=Countdown,id=untyped");
		state.setAgentProperties(untyped, new HashMap<String, String>());
		try {
			ObjectName[] uris = (ObjectName[]) TestServer.invoke(MANAGER, "getAgentURIs",
					new Object[] {new ObjectName("example:*")}, new String[] {ObjectName.class.getName()});
			// getAgentURIs with the example:* pattern must leave out the agent that has no type.
			assertFalse(java.util.Arrays.asList(uris).contains(untyped));
		} finally {
			// Removing the entry in finally keeps the stray properties from reaching the other
			// tests.
			state.remove(untyped);
		}
	}

	@Test
	public void tickThreadLivesUntilKilled() throws Exception {
		// Alive reflects the tick thread; kill ends it, and the change is polled because it
		// happens asynchronously.
		assertEquals(Boolean.TRUE, TestServer.get(MANAGER, "Alive"));
		TestServer.invoke(MANAGER, "kill", null, null);
		assertTrue(TestServer.await(() -> Boolean.FALSE.equals(TestServer.get(MANAGER, "Alive"))));
		// a restart of the service brings the tick thread back for the other tests
		TestServer.invoke(MANAGER, "stop", null, null);
		TestServer.invoke(MANAGER, "start", null, null);
		assertEquals(Boolean.TRUE, TestServer.get(MANAGER, "Alive"));
	}
}
