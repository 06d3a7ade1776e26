package com.solrotix.marcus.agent.notification;

import java.io.Serializable;

import javax.management.ObjectName;

/**
 * AgentNotification filtering definition. All Filter implementations
 * must implement this interface.
 */
public interface IAgentNotificationFilter extends Serializable{ 
     
	/**
	 * Returns true if the notification passes this filter.
	 */
	public boolean isNotificationEnabled(AgentNotification notification);
	
	public ObjectName getURI();
	
	public ObjectName[] getTypes();
}
