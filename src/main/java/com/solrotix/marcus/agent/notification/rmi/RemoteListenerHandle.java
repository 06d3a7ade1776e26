package com.solrotix.marcus.agent.notification.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.server.RemoteStub;

import javax.rmi.CORBA.Stub;

import org.jacorb.orb.policies.RelativeRoundtripTimeoutPolicy;
import org.jboss.logging.Logger;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SetOverrideType;

/**
 * This class wraps an IRMINotificationListener. 
 * This wrapper allows the plugin to have a everything serializable without 
 * requring the lisenner to implement Serializable.
 * 
 *
 */
public class RemoteListenerHandle implements Serializable {
	
	protected static Logger log = Logger.getLogger(RemoteListenerHandle.class);

	protected Delegate delegate = null; 
	
	/**
	 * Constructor.  Creates a new RemoteListenerHandle to wrap the given
	 * IRMINotificationListener.
	 * 
	 * @param remoteListener
	 * @param connect  boolean that indicates whether or not to establish a 
	 * 					connection with the remote listener when creating the 
	 * 					handle.
	 */
	private RemoteListenerHandle(IRMINotificationListener remoteListener, boolean connect) {
		try {
			if(remoteListener instanceof Stub) {
				delegate = new CORBADelegate(remoteListener, connect);
			} else {
				delegate = new Delegate(remoteListener);
			}
		} catch (Exception e) {
			log.warn("Caught " + e.getClass().getName() + ", with message: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Creates a new RemoteListenerHandle.  This is equivelent to calling 
	 * RemoteListenerHandle(remoteListener, -1).
	 * 
	 * @param remoteListener
	 */
	public RemoteListenerHandle(IRMINotificationListener remoteListener) {
		this(remoteListener, -1L);
	}

	/**
	 * Creates a new RemoteListenerHandle.
	 * 
	 * @param remoteListener
	 * @param roundtripTimeoutPolicy the maximum number of milliseconds that the ORB will wait for a reply.  If -1, then this feature will be disabled.
	 */
	public RemoteListenerHandle(IRMINotificationListener remoteListener, long roundtripTimeoutPolicy) {
		if(remoteListener instanceof Stub) {
			if (roundtripTimeoutPolicy > 0) {
				((Stub)remoteListener)._set_policy_override(new Policy[] {new RelativeRoundtripTimeoutPolicy(roundtripTimeoutPolicy * 10000)}, SetOverrideType.SET_OVERRIDE);
			}
			
			delegate = new CORBADelegate(remoteListener, true);
		} else {
			delegate = new Delegate(remoteListener);
		}
	}
	
	public IRMINotificationListener getRemoteListener() throws Exception {
		return delegate.getRemoteListener();
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof RemoteListenerHandle) {
			return this.delegate.equals(((RemoteListenerHandle)obj).delegate);
		} else {
			return false;
		}
	}
	
	public void deactivate() throws Exception {
		delegate.deactivate();
	}
	
	public String hostString() throws IOException {
		return delegate.hostString();
	}
	
	public static String hostString(IRMINotificationListener remoteListener) {
		String hostString = null;
		
		if(remoteListener instanceof Stub) {
			hostString = CORBADelegate.hostString((Stub)remoteListener);
		} else if(remoteListener instanceof RemoteStub) {
			hostString = Delegate.hostString((RemoteStub)remoteListener);
		}

		return hostString;
	}
	
	public int hashCode() {
		try {
			return getRemoteListener().hashCode();
		} catch(Exception e) {
			return super.hashCode();
		}
	}

	public String toString() {
		return delegate.toString();
	}
	
	public static RemoteListenerHandle getEqualityChecker(IRMINotificationListener remoteListener) {
		RemoteListenerHandle handle = 
			new RemoteListenerHandle(remoteListener, false);
		return handle;
	}
}
