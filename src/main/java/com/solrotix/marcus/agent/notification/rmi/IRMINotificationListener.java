/*
 * Remote interface through which notifications are delivered to a listener; any call can throw
 * RemoteException.
 */
package com.solrotix.marcus.agent.notification.rmi;

import com.solrotix.marcus.agent.notification.AgentNotification;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRMINotificationListener extends Remote
{
	void handleNotification(AgentNotification notification)
			throws RemoteException , Exception;
}
