package com.solrotix.marcus.agent.notification.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.server.RemoteStub;

import org.jboss.logging.Logger;

/**
 * Wraps the remote listener of a notification handle
 */
class Delegate implements Serializable {
	// -------------------------------------------------------------- Fields
    protected static Logger log = Logger.getLogger(RemoteListenerHandle.class);
    /**
     * Compared in equals. hostString() casts it to RemoteStub and throws ClassCastException if it
     * is not one.
     */
    protected IRMINotificationListener remoteListener;
                
    // -------------------------------------------------------------- Constructors
    public Delegate(IRMINotificationListener remoteListener)
    {
        this.remoteListener = remoteListener;
    }
    
    // -------------------------------------------------------------- Methods
    /** Free any resources */
    public void deactivate()
    {
    }
    
    /**
     * Get the remote notification listener
     * @return <code>IRMINotificationListener</code>
     */
    public IRMINotificationListener getRemoteListener()
    {
        return remoteListener;
    }
    
    @Override
	public boolean equals(Object obj)
    {
		// Two delegates are equal when they wrap equal remote listeners, whatever their subclass.
		if(obj instanceof Delegate)
		{
			Delegate that = (Delegate)obj;
            return remoteListener.equals(that.remoteListener);
		}
		
		return false;
	}
    
    /**
     * Get the host part of the protocol Url
     * @return String 
     */
    public String hostString() throws IOException
    {
        return hostString((RemoteStub)remoteListener);
    }
    
    protected static String hostString(RemoteStub stub)
    {
        return stub.getRef().remoteToString();
    }

	/**
	 * Resources are released through deactivate when the delegate is garbage collected.
	 */
	protected void finalize() throws Throwable {
		deactivate();
	}
}
