/*
 * Stand-in for JBoss AS's CORBA ORB service (org.jboss.iiop.CorbaORBService, served in
 * jboss-as-iiop 5.1.0, which needs the JBoss 5 bootstrap and does not run in the 4.2
 * microkernel). It starts the served ORB that orb.properties names, on the bind address and
 * Port, and hands it out as its ORB attribute, as jboss:service=CorbaORB did.
 */
package com.solrotix.marcus.stubs;

import java.io.InputStream;
import java.util.Properties;

import org.jboss.system.ServiceMBeanSupport;
import org.omg.CORBA.ORB;

public class CorbaORBService extends ServiceMBeanSupport implements CorbaORBServiceMBean {

	private int port;

	private ORB orb;

	public ORB getORB() {
		return orb;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	protected void startService() throws Exception {
		Properties props = new Properties();
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("orb.properties")) {
			props.load(in);
		}
		props.setProperty("org.omg.CORBA.ORBInitialPort", String.valueOf(port));
		props.setProperty("com.sun.CORBA.ORBServerHost", System.getProperty("jboss.bind.address"));
		props.setProperty("com.sun.CORBA.POA.ORBPersistentServerPort", String.valueOf(port));
		orb = ORB.init(new String[0], props);
	}

	protected void stopService() throws Exception {
		orb.shutdown(false);
		orb.destroy();
	}
}
