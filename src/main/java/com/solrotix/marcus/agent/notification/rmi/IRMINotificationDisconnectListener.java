/*
 * Callback told which remote notification listener has become disconnected.
 */
package com.solrotix.marcus.agent.notification.rmi;

public interface IRMINotificationDisconnectListener
{
	void listenerDisconnected(IRMINotificationListener listener);
}
