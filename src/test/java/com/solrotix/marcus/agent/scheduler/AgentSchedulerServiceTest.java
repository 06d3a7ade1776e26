/*
 * Drives the countdown scheduler MBean remotely. Each test builds a CountdownTask with the task
 * helper, sends it through submit or updatePersistentStore, and reads it back with load, so every
 * check goes through TestServer.invoke on one scheduler name. The server is started once for the
 * whole class, and the tests share its store, so they use distinct task names and check by the IDs
 * that come back rather than by counts. Many checks poll with TestServer.await, because the
 * scheduler and the agent manager act on their own schedule after an operation has returned.
 */
package com.solrotix.marcus.agent.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrotix.marcus.TestServer;
import com.solrotix.marcus.agent.notification.rmi.RMINotificationListenerInvoker;
import com.solrotix.marcus.agent.notification.rmi.IRMINotificationListener;
import com.solrotix.marcus.db.JPAPersistenceManager;
import com.solrotix.marcus.example.CountdownTask;

import java.util.Date;
import java.util.List;

import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scheduler's jobs, run on the README's start (the example's countdown scheduler) through the
 * RMI JMX adaptor.
 */
public class AgentSchedulerServiceTest {

	/**
	 * JMX name that every call in this class is sent to.
	 */
	private static final String SCHEDULER = "example:service=CountdownScheduler";

	/**
	 * Signature entry for operations whose single parameter is a task ID string.
	 */
	private static final String S = String.class.getName();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * startFromNow is in milliseconds relative to now: 3600000 puts the start an hour ahead, 0
	 * makes the task due at once, and a negative value places it in the past. A null name is
	 * allowed so that validation can be exercised.
	 */
	private static CountdownTask task(String name, long startFromNow) {
		CountdownTask task = new CountdownTask();
		task.setTaskName(name);
		task.setScheduledStart(new Date(System.currentTimeMillis() + startFromNow));
		return task;
	}

	/**
	 * Wraps a one-argument invocation; type is the declared parameter class name that JMX uses to
	 * pick the operation, not the runtime class of arg.
	 */
	private static Object call(String operation, Object arg, String type) throws Exception {
		return TestServer.invoke(SCHEDULER, operation, new Object[] {arg}, new String[] {type});
	}

	private static CountdownTask submit(CountdownTask task) throws Exception {
		// The signature names Task rather than CountdownTask so that it matches the scheduler's
		// submit operation; the returned object is the stored copy, which carries the assigned ID
		// and agent type.
		return (CountdownTask) call("submit", task, Task.class.getName());
	}

	private static CountdownTask load(String id) throws Exception {
		return (CountdownTask) call("load", id, S);
	}

	@Test
	public void submitValidatesAndStores() throws Exception {
		// Starting an hour ahead keeps the task from running during the test.
		CountdownTask stored = submit(task("stored", 3600000));
		assertNotNull(stored.getID());
		// The agent type was never set on the task, so the scheduler filled it in.
		assertEquals("example:type=factory,task=CountdownTask", stored.getAgentType());
		assertEquals("stored", load(stored.getID()).getTaskName());
		try {
			// Exceptions from the MBean arrive wrapped in MBeanException, so the
			// ValidationException is reached through getTargetException.
			submit(task(null, 3600000));
			fail("a task without a name");
		} catch (MBeanException e) {
			assertEquals(ValidationException.ValidationCode.INCOMPLETE_INFORMATION,
					((ValidationException) e.getTargetException()).getCode());
		}
		// 24 * 3600000L is 86,400,000 ms, one day back, which submit rejects with
		// INVALID_INFORMATION.
		CountdownTask old = task("old", -24 * 3600000L);
		try {
			submit(old);
			fail("a task before the window");
		} catch (MBeanException e) {
			assertEquals(ValidationException.ValidationCode.INVALID_INFORMATION,
					((ValidationException) e.getTargetException()).getCode());
		}
		// The same task that submit rejected is stored through updatePersistentStore, which
		// applies no such check. Its agent type is copied from the stored task first, since submit
		// is what had filled it in.
		old.setAgentType(stored.getAgentType());
		CountdownTask unchecked = (CountdownTask) call("updatePersistentStore", old, Task.class.getName());
		assertEquals("old", load(unchecked.getID()).getTaskName());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void dueTaskRunsAndIsWrittenBack() throws Exception {
		// A start of 0 makes the task due immediately, so the scheduler runs it without any
		// startTask call.
		final String id = submit(task("due", 0)).getID();
		// Polls until the stored lifecycle state reads 3; only after that are the message and the
		// start and end times checked.
		assertTrue(TestServer.await(() -> load(id).getLifeCycleState() == 3));
		CountdownTask done = load(id);
		assertEquals("Finished.", done.getMessage());
		assertNotNull(done.getActualStart());
		// The end time must not precede the start time; equal times pass.
		assertTrue(!done.getActualEnd().before(done.getActualStart()));
		// The agent URI recorded on the task leads back to the same task through loadTaskForAgent.
		assertEquals(id, ((CountdownTask) call("loadTaskForAgent", done.getAgentURI(), S)).getID());

		// The window runs from one minute ago to now, which covers the start time set when the due
		// task was submitted.
		List<CountdownTask> listed = (List<CountdownTask>) TestServer.invoke(SCHEDULER, "list",
				new Object[] {new Date(System.currentTimeMillis() - 60000), new Date()},
				new String[] {Date.class.getName(), Date.class.getName()});
		assertTrue(listed.stream().anyMatch(t -> t.getID().equals(id)));
		// Stored directly because submit would reject its start, which is a day in the past.
		CountdownTask stale = task("stale", -24 * 3600000L);
		stale.setAgentType(done.getAgentType());
		final String staleId = ((CountdownTask) call("updatePersistentStore", stale, Task.class.getName())).getID();
		// listStale takes no arguments, so null is passed for both the parameters and the
		// signature. The past task must appear and the task that already ran must not.
		List<CountdownTask> stales = (List<CountdownTask>) TestServer.invoke(SCHEDULER, "listStale", null, null);
		assertTrue(stales.stream().anyMatch(t -> t.getID().equals(staleId)));
		assertFalse(stales.stream().anyMatch(t -> t.getID().equals(id)));
	}

	@Test
	public void tasksAreStartedStoppedAndCanceledOnDemand() throws Exception {
		// With the start an hour ahead, canStart is false and no agent exists until one is asked
		// for.
		final String id = submit(task("demand", 3600000)).getID();
		assertEquals(Boolean.FALSE, call("canStart", id, S));
		assertEquals(Boolean.FALSE, call("hasAgent", id, S));
		// startTask starts an agent ahead of the scheduled time. Both the agent and state 2 show
		// up asynchronously, so each is polled.
		call("startTask", id, S);
		assertTrue(TestServer.await(() -> Boolean.TRUE.equals(call("hasAgent", id, S))));
		assertTrue(TestServer.await(() -> Integer.valueOf(2).equals(call("getLifeCycleState", id, S))));
		// The effect of stopTask is read from the stored task, polled until its message changes.
		call("stopTask", id, S);
		assertTrue(TestServer.await(() -> "Stopped.".equals(load(id).getMessage())));
		assertEquals(3, load(id).getLifeCycleState());
		// the agent manager finalizes the stopped agent on its next tick
		assertTrue(TestServer.await(() -> Boolean.FALSE.equals(call("hasAgent", id, S))));

		// restartTask brings the task back to state 2 after its previous agent has been finalized.
		call("restartTask", id, S);
		assertTrue(TestServer.await(() -> Integer.valueOf(2).equals(call("getLifeCycleState", id, S))));
		// cancelTask on a running task sets the canceled flag and the message; both are polled.
		call("cancelTask", id, S);
		assertTrue(TestServer.await(() -> load(id).isCanceled()));
		assertTrue(TestServer.await(() -> "Canceled.".equals(load(id).getMessage())));

		// On a task that never had an agent, cancel has taken effect by the time it returns, so no
		// polling is needed, and the state reads 3.
		String idle = submit(task("idle", 3600000)).getID();
		call("cancel", idle, S);
		assertTrue(load(idle).isCanceled());
		assertEquals(3, load(idle).getLifeCycleState());
	}

	@Test
	public void submittedTaskReachesTheReplica() throws Exception {
		// The replica is read through its own EntityManagerFactory, found in JNDI under the
		// persistence manager's prefix.
		final String id = submit(task("replicated", 3600000)).getID();
		EntityManagerFactory replica = (EntityManagerFactory) new InitialContext()
				.lookup(JPAPersistenceManager.JNDI_PREFIX + "CountdownTasksReplica");
		// Each poll opens a fresh EntityManager, so it sees rows committed since the last attempt,
		// and the finally block closes it.
		assertTrue(TestServer.await(() -> {
			EntityManager entityManager = replica.createEntityManager();
			try {
				CountdownTask copy = entityManager.find(CountdownTask.class, id);
				return copy != null && "replicated".equals(copy.getTaskName());
			} finally {
				entityManager.close();
			}
		}));

		// cleared alternates stay cleared when the scheduler starts again
		ObjectName scheduler = new ObjectName(SCHEDULER);
		// TestServer.start() is called here for the adaptor it returns, which is used to set the
		// attribute; an empty string clears the alternate units.
		TestServer.start().setAttribute(scheduler, new javax.management.Attribute("AlternatePersistenceUnits", ""));
		TestServer.invoke(SCHEDULER, "stop", null, null);
		TestServer.invoke(SCHEDULER, "start", null, null);
		// After stop and start the value is still empty.
		assertEquals("", TestServer.get(SCHEDULER, "AlternatePersistenceUnits"));
		TestServer.start().setAttribute(scheduler,
				new javax.management.Attribute("AlternatePersistenceUnits", "CountdownTasksReplica"));
		// The getter appends a newline after each unit name, so reading back does not echo the
		// exact value that was set.
		assertEquals("CountdownTasksReplica\n", TestServer.get(SCHEDULER, "AlternatePersistenceUnits"));
	}

	@Test
	public void taskEventListenersRegisterWithTheAgentManager() throws Exception {
		String id = submit(task("events", 3600000)).getID();
		// The listener ignores every notification; only its registration is checked. toStub
		// exports it for remote calls.
		IRMINotificationListener listener = new RMINotificationListenerInvoker(notification -> { }).toStub();
		String type = IRMINotificationListener.class.getName();
		// The task's agent type, under which the agent manager lists the listeners.
		ObjectName anyType = new ObjectName("example:type=factory,task=CountdownTask");
		TestServer.invoke(SCHEDULER, "addTaskEventListener", new Object[] {id, listener}, new String[] {S, type});
		String listeners = (String) TestServer.invoke("marcus:service=AgentManager", "printNotificationListeners",
				new Object[] {anyType}, new String[] {ObjectName.class.getName()});
		assertFalse(listeners.isEmpty());
		// removeTaskEventListener takes only the listener; afterwards the listing for the type is
		// empty.
		TestServer.invoke(SCHEDULER, "removeTaskEventListener", new Object[] {listener}, new String[] {type});
		assertEquals("", TestServer.invoke("marcus:service=AgentManager", "printNotificationListeners",
				new Object[] {anyType}, new String[] {ObjectName.class.getName()}));
	}

	@Test
	public void singletonSchedulesAgainAfterItStopped() throws Exception {
		// The Running attribute follows each stopSingleton and startSingleton call.
		TestServer.invoke(SCHEDULER, "stopSingleton", null, null);
		assertEquals(Boolean.FALSE, TestServer.get(SCHEDULER, "Running"));
		TestServer.invoke(SCHEDULER, "startSingleton", null, null);
		assertEquals(Boolean.TRUE, TestServer.get(SCHEDULER, "Running"));
		// A due task submitted after the restart must still reach state 3, which shows that
		// scheduling resumed.
		final String id = submit(task("after-restart", 0)).getID();
		assertTrue(TestServer.await(() -> load(id).getLifeCycleState() == 3));
	}
}
