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

	private static RMIAdaptor server;

	private TestServer() {
	}

	public static synchronized RMIAdaptor start() throws Exception {
		if (server == null) {
			System.setProperty("marcus.home", "target/test-jboss");
			System.setProperty("jboss.server.exitonshutdown", "false");
			System.setProperty("marcus.naming.port", "11099");
			System.setProperty("marcus.naming.rmiport", "11098");
			System.setProperty("marcus.invoker.port", "14444");
			System.setProperty("marcus.cluster.port", "17800");
			System.setProperty("marcus.cluster.hosts", "127.0.0.1[17800]");
			System.setProperty("marcus.cache.port", "17900");
			System.setProperty("marcus.cache.hosts", "127.0.0.1[17900]");
			System.setProperty("marcus.iiop.port", "13528");
			System.setProperty("marcus.jms.port", "16161");
			JBossServer.main(new String[0]);
			server = (RMIAdaptor) context().lookup("jmx/rmi/RMIAdaptor");
		}
		return server;
	}

	/** @return a naming context of the test server, as a remote client gets it */
	public static Context context() throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.PROVIDER_URL, NAMING_URL);
		return new InitialContext(env);
	}

	public static Object invoke(String name, String operation, Object[] args, String[] types) throws Exception {
		return start().invoke(new ObjectName(name), operation, args, types);
	}

	public static Object get(String name, String attribute) throws Exception {
		return start().getAttribute(new ObjectName(name), attribute);
	}

	/** Waits up to ten seconds for the condition. */
	public static boolean await(Condition condition) throws Exception {
		for (int i = 0; i < 100; i++) {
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
