package com.solrotix.marcus;

import com.solrotix.marcus.stubs.JBossServer;

import java.util.Hashtable;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.jboss.jmx.adaptor.rmi.RMIAdaptor;

/**
 * Boots the server of the README's start once for all tests of a run, in its own folder and on
 * its own ports, and reaches its MBeans over the RMI JMX adaptor as a client does.
 */
public final class TestServer {

	public static final String NAMING_URL = "jnp://127.0.0.1:11099";

	/** A partition of another name than the default, which every service must follow. */
	public static final String PARTITION = "MarcusTestPartition";

	private static RMIAdaptor server;

	private TestServer() {
	}

	public static synchronized RMIAdaptor start() throws Exception {
		if (server == null) {
			System.setProperty("marcus.home", "target/test-jboss");
			System.setProperty("jboss.server.exitonshutdown", "false");
			System.setProperty("jboss.partition.name", PARTITION);
			System.setProperty("marcus.naming.port", "11099");
			System.setProperty("marcus.naming.rmiport", "11098");
			System.setProperty("marcus.invoker.port", "14444");
			System.setProperty("marcus.cluster.port", "17800");
			System.setProperty("marcus.cluster.hosts", "127.0.0.1[17800],127.0.0.1[17801]");
			System.setProperty("marcus.cache.port", "17900");
			System.setProperty("marcus.cache.hosts", "127.0.0.1[17900],127.0.0.1[17901]");
			System.setProperty("marcus.iiop.port", "13528");
			System.setProperty("marcus.jms.port", "16161");
			System.setProperty("marcus.locator.port", "14446");
			System.setProperty("marcus.mam.port", "14447");
			System.setProperty("marcus.vtl.port", "18280");
			System.setProperty("marcus.ws.port", "18480");
			JBossServer.main(new String[0]);
			server = (RMIAdaptor) context().lookup("jmx/rmi/RMIAdaptor");
		}
		return server;
	}

	/** The naming address of the second node. */
	public static final String SECOND_NODE = "127.0.0.1:12099";

	/**
	 * Starts a second node of the test server's partition in a process of its own, on its own
	 * ports and folder and on the test server's database, and waits until it has deployed.
	 */
	public static Process startSecondNode() throws Exception {
		start();
		java.util.List<String> command = new java.util.ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("--add-opens");
		command.add("java.base/java.lang=ALL-UNNAMED");
		command.add("--add-opens");
		command.add("java.base/java.io=ALL-UNNAMED");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		String[][] props = {{"marcus.home", "target/test-jboss-b"}, {"jboss.partition.name", PARTITION}, {"marcus.naming.port", "12099"},
				{"marcus.naming.rmiport", "12098"}, {"marcus.invoker.port", "14544"}, {"marcus.cluster.port", "17801"},
				{"marcus.cluster.hosts", "127.0.0.1[17800],127.0.0.1[17801]"}, {"marcus.cache.port", "17901"},
				{"marcus.cache.hosts", "127.0.0.1[17900],127.0.0.1[17901]"}, {"marcus.iiop.port", "13628"},
				{"marcus.jms.port", "16261"}, {"marcus.locator.port", "14546"},
				{"marcus.mam.port", "14547"}, {"marcus.vtl.port", "18380"}, {"marcus.ws.port", "18580"}, {"marcus.db.url", System.getProperty("marcus.db.url")}};
		for (String[] prop : props) {
			command.add("-D" + prop[0] + "=" + prop[1]);
		}
		command.add(JBossServer.class.getName());
		Process node = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new java.io.File("target/test-jboss-b.log")).start();
		await(() -> {
			try {
				return "Started".equals(node(SECOND_NODE).getAttribute(
						new ObjectName("example:service=CountdownScheduler"), "StateString"));
			} catch (Exception e) {
				return false;
			}
		}, 900);
		// the partition may see the new node a few seconds later, when its views merge
		await(() -> ((java.util.List<?>) start().getAttribute(new ObjectName("jboss:service=" + PARTITION), "CurrentView"))
				.size() == 2, 600);
		// and a node that was master of its own partition before the merge gives way
		await(() -> Boolean.FALSE.equals(node(SECOND_NODE).getAttribute(new ObjectName("marcus:service=AgentManager"), "MasterNode"))
				&& Boolean.FALSE.equals(node(SECOND_NODE).getAttribute(new ObjectName("example:service=CountdownScheduler"), "MasterNode")), 600);
		return node;
	}

	/** @return the MBean server of a node of the partition */
	public static RMIAdaptor node(String address) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.PROVIDER_URL, "jnp://" + address);
		return (RMIAdaptor) new InitialContext(env).lookup("jmx/rmi/RMIAdaptor");
	}

	/** @return a naming context of the test server, as a remote client gets it */
	public static Context context() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.PROVIDER_URL, NAMING_URL);
		return new InitialContext(env);
	}

	/**
	 * Starts the server with the example's media files in its data folder and its folder providers
	 * installed, starting the example's bootstrap again if a test has stopped it.
	 */
	public static void startExample() throws Exception {
		start();
		java.io.File data = new java.io.File(System.getProperty("jboss.server.data.dir"));
		javax.management.MBeanServer server = org.jboss.mx.util.MBeanServerLocator.locateJBoss();
		if (!server.isRegistered(new ObjectName("example.clips:type=MediaPortal,name=files"))) {
			server.invoke(new ObjectName("example:service=FolderProviderBootstrap"), "start", null, null);
		}
		// the folder portals have made their folders
		for (String[] file : new String[][] {{"clips", "goal-final.mxf"}, {"clips", "interview.mxf"}, {"archive", "goal-1998.mxf"}}) {
			java.nio.file.Files.write(new java.io.File(new java.io.File(data, file[0]), file[1]).toPath(), file[1].getBytes());
		}
	}

	/** @return the cluster partition of the test server, in this process */
	public static org.jboss.ha.framework.interfaces.HAPartition partition() throws Exception {
		start();
		return (org.jboss.ha.framework.interfaces.HAPartition) org.jboss.mx.util.MBeanServerLocator.locateJBoss()
				.getAttribute(new ObjectName("jboss:service=" + PARTITION), "HAPartition");
	}

	public static Object invoke(String name, String operation, Object[] args, String[] types) throws Exception {
		return start().invoke(new ObjectName(name), operation, args, types);
	}

	public static Object get(String name, String attribute) throws Exception {
		return start().getAttribute(new ObjectName(name), attribute);
	}

	/** A listener of the type that records the name of each call. */
	public static <L> L recorder(Class<L> type, final java.util.List<String> calls) {
		return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "recorder";
			}
			calls.add(method.getName());
			return null;
		}));
	}

	/** Waits up to ten seconds for the condition. */
	public static boolean await(Condition condition) throws Exception {
		return await(condition, 100);
	}

	/** Waits up to a number of tenths of a second for the condition. */
	public static boolean await(Condition condition, int tenths) throws Exception {
		for (int i = 0; i < tenths; i++) {
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(100);
		}
		return condition.holds();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
