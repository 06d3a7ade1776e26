/*
 * Server-side RMI object that takes handleNotification calls from remote callers and passes each
 * one unchanged to the IAgentNotificationListener given at construction. toStub returns the
 * client-side reference that other processes use so that their calls arrive here.
 */
package com.solrotix.marcus.agent.notification.rmi;

import com.solrotix.marcus.agent.notification.AgentNotification;
import com.solrotix.marcus.agent.notification.IAgentNotificationListener;
import com.solrotix.marcus.util.PortableRemoteObject;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

/**
 * An implementation of the RMI remote interface.  This class receives 
 * the calls and forwards them to a locally connected 
 * IAgentNotificationListener.
 * 
 */
public final class RMINotificationListenerInvoker extends PortableRemoteObject 
	implements IRMINotificationListener
{
	protected IAgentNotificationListener localListener;

	public RMINotificationListenerInvoker(IAgentNotificationListener localListener) throws RemoteException {
		super();
		this.localListener = localListener;
	}
	
	public void handleNotification(AgentNotification notification) 
		throws RemoteException, Exception {
		
		// Any exception thrown by the local listener propagates unchanged to the caller.
		localListener.handleNotification(notification);
	}
	
	public IRMINotificationListener toStub() throws NoSuchObjectException {
		return (IRMINotificationListener) PortableRemoteObject.toStub(this);
	}
}
