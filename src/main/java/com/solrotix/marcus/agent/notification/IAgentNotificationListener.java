package com.solrotix.marcus.agent.notification;

import java.io.Serializable;

/**
 * AgentNotificationListener definition. All Listener implementations
 * must implement this interface.
 */

public interface IAgentNotificationListener extends Serializable {
	
	/**
	 * May throw any Exception, so callers must handle delivery failures.
	 */
	public void handleNotification(AgentNotification notification) throws Exception;
}
