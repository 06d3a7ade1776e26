package com.solrotix.marcus.agent.notification.rmi;

import com.solrotix.marcus.util.IORUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.rmi.CORBA.Stub;

import org.jboss.iiop.CorbaORBServiceMBean;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanServerLocator;
import org.omg.CORBA.ORB;

/**
 * Delegate for CORBA stub listeners, connected through the local ORB
 */
class CORBADelegate extends Delegate implements Serializable {

	// -------------------------------------------------------------- Fields
	private static ORB _orb = null;

	// -------------------------------------------------------------- Constructors
	public CORBADelegate(IRMINotificationListener remoteListener,
			boolean connect) {
		// Only Stub listeners are accepted. When connect is false, connecting waits until the
		// first getRemoteListener call.
		super(remoteListener);
		if (!(remoteListener instanceof Stub)) {
			throw new IllegalArgumentException("remoteListener is not instance of " + Stub.class.getName());
		}

		if (connect) {
			connect();
		}
	}

	// -------------------------------------------------------------- Methods
	/**
	 * Get the remote notification listener, connecting it first if needed
	 * @return <code>IRMINotificationListener</code>
	 */
	@Override
	public IRMINotificationListener getRemoteListener() {
		// Connects on every access; a failed connect is logged and retried on the next call.
		connect();
		return super.getRemoteListener();
	}

	/**
	 * Transient, so a deserialized delegate starts unconnected and connects again to this JVM's
	 * ORB.
	 */
	private transient boolean connected = false;

	/**
	 * Connect the stub to the local ORB if not yet connected
	 * @return <code>true</code> if the handle is connected, <code>false</code> otherwise
	 */
	private boolean connect() {
		if (!connected) {
			try {
				((Stub) remoteListener).connect(_orb());
				connected = true;
			} catch (Exception e) {
				log.warn("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(), e);
			}
		}

		return connected;
	}

	/** Deactivate the RMI Handler */
	@Override
	public void deactivate() {
		super.deactivate();
	}

	/**
	 * Get a string representation of this notification handle
	 * @return String
	 */
	@Override
	public String toString() {
		// Reports the hosts parsed from the IOR, whereas hostString() returns the raw stub string.
		return hostString((Stub) remoteListener);
	}

	/**
	 * Get the string form of the remote listener
	 * @return String
	 */
	@Override
	public String hostString() throws IOException {
		return remoteListener.toString();
	}

	/**
	 * For a parsable IOR, returns every host address joined with no separator, or null if there
	 * are no hosts or parsing fails. Any other string is returned unchanged.
	 */
	protected static String hostString(Stub stub) {
		String hostString = null;

		String remoteString = stub.toString();
		if (IORUtils.isParsableProtocol(remoteString)) {
			try {
				InetSocketAddress[] hosts = IORUtils.getHostInformation(remoteString);
				if (hosts != null) {
					StringBuffer buff = new StringBuffer();
					for (int i = 0; i < hosts.length; ++i) {
						InetSocketAddress host = hosts[i];
						buff.append(host.toString());
					}

					hostString = buff.toString();
				}
			} catch (IOException ex) {
				log.error("Caught " + ex.getClass().getName() + ", with message: " + ex.getMessage(), ex);
			}
		} else {
			hostString = remoteString;
		}

		return hostString;
	}

	/**
	 * Obtain Local ORB
	 * @return <code>ORB</code> to use for resolving remote references
	 * @throws Exception Thrown when the ORB cannot be found
	 */
	protected ORB _orb() throws Exception {
		// Looked up once from the JBoss CORBA ORB service MBean and shared by all delegates. Only
		// a bad object name becomes this Exception; other lookup failures propagate as thrown.
		if (_orb == null) {
			try {
				MBeanServer server = MBeanServerLocator.locate();
				CorbaORBServiceMBean orbService = (CorbaORBServiceMBean) MBeanProxy.get(
						CorbaORBServiceMBean.class,
						new ObjectName("jboss:service=CorbaORB"), server);
				_orb = orbService.getORB();
			} catch (MalformedObjectNameException ex) {
				log.error("Caught " + ex.getClass().getName() + ", with message: " + ex.getMessage(), ex);
				throw new Exception("Unable to obtain ORB reference: " + ex.getMessage());
			}
		}

		return _orb;
	}
}
