/*
 * Stand-in for the JBoss AS 4.2 boot (run.sh and org.jboss.Main of run.jar), which is not served
 * as a whole. It lays out a server folder, puts the host configuration in its conf/ and the
 * project's service archive and example in its deploy/, then boots the served JBoss microkernel
 * (org.jboss.system.server.ServerImpl) on it. Ctrl-C, or the Server MBean's shutdown operation,
 * stops the server through the microkernel's own shutdown hook.
 */
package com.solrotix.marcus.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

import org.jboss.system.server.ServerImpl;

public class JBossServer {

	/** The project's own service descriptor, deployed as the service archive marcus.sar. */
	private static final String PROJECT_DESCRIPTOR = "META-INF/jboss-service.xml";

	/** The framework user's example: a small agent and its factory. */
	private static final String EXAMPLE_DESCRIPTOR = "example-service.xml";

	public static void main(String[] args) throws Exception {
		File home = new File(System.getProperty("marcus.home", "target/jboss")).getAbsoluteFile();
		File server = new File(home, "server/default");
		File deploy = new File(server, "deploy");
		setDefault("jboss.home.dir", home.getPath());
		setDefault("jboss.server.name", "default");
		setDefault("jboss.bind.address", "127.0.0.1");
		setDefault("jboss.server.log.dir", new File(server, "log").getPath());
		setDefault("java.net.preferIPv4Stack", "true");
		setDefault("java.rmi.server.hostname", System.getProperty("jboss.bind.address"));
		// One H2 database in the data folder; AUTO_SERVER lets a second node's process share it.
		setDefault("marcus.db.url", "jdbc:h2:" + new File(server, "data/marcus").getPath() + ";AUTO_SERVER=TRUE");
		for (String dir : new String[] {"conf", "deploy/marcus.sar/META-INF", "data", "log", "tmp", "lib"}) {
			new File(server, dir).mkdirs();
		}
		copy(JBossServer.class.getResource("/marcus-host/conf/jboss-service.xml"), new File(server, "conf/jboss-service.xml"));
		copy(projectResource(PROJECT_DESCRIPTOR), new File(deploy, "marcus.sar/" + PROJECT_DESCRIPTOR));
		copy(projectResource(EXAMPLE_DESCRIPTOR), new File(deploy, EXAMPLE_DESCRIPTOR));

		ServerImpl jboss = new ServerImpl();
		jboss.init(System.getProperties());
		jboss.start();
	}

	private static void setDefault(String name, String value) {
		if (System.getProperty(name) == null) {
			System.setProperty(name, value);
		}
	}

	/** @return the resource of that name that the project's own classes come with */
	private static URL projectResource(String name) throws IOException, ClassNotFoundException {
		String project = Class.forName("com.solrotix.marcus.services.BaseClusteredSingletonService", false,
				JBossServer.class.getClassLoader()).getProtectionDomain().getCodeSource().getLocation().toString();
		for (Enumeration<URL> e = JBossServer.class.getClassLoader().getResources(name); e.hasMoreElements();) {
			URL url = e.nextElement();
			if (url.toString().contains(project)) {
				return url;
			}
		}
		throw new IOException(name + " is not among the project's resources at " + project);
	}

	private static void copy(URL from, File to) throws IOException {
		try (InputStream in = from.openStream()) {
			Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
