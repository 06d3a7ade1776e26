package com.solrotix.marcus.agent.notification;

import javax.management.ObjectName;

/**
 * Filter that lets every notification through and gives no selector, URI or types, so it places no
 * limit on what a listener receives.
 */
public class NullAgentNotificationFilter implements IAgentNotificationFilter
{
    /**
	 *  Required for serialization support.
     */
    private static final long serialVersionUID = 200803101644L;
	
//	 -------------------------------------------------------------- Constructors

    /**
     * Construct an NullAgentNotificationFilter instance.
     */
	public NullAgentNotificationFilter()
	{
	}
	
// implements IAgentNotificationFilter --------------------------------------------
	/**
	 * Determine if this event should be sent to the listener
	 * @param notification <code>AgentNotification</code> to be sent
	 * @return <code>true</code> If it is OK to send this notification to the listener, <code>false</code> otherwise
	 */
	public boolean isNotificationEnabled(AgentNotification notification)
	{
		// Always true: no notification is rejected by this filter.
		return true;
	}
	
	/**
	 * Get a JMS Selector to filter the server side on the type of events sent over the wire
	 * If not supported by implementation, it is perfectly legit to return null
	 * @return <code>String</code> containing the jmsSelector, null if not supported
	 */
	public String jmsSelector()
	{
		// No server-side selector, so callers must not rely on one being applied.
		return null;
	}
	
	/**
	 * Get Agent URI for Filter
	 * @return <code>ObjectName</code> URI for Filter, null if none
	 */
	public ObjectName getURI()
	{
		return null;
	}
	/**
	 * Get Types for Filter
	 * @return <code>ObjectName</code> Types for Filter, null if none
	 */
	public ObjectName[] getTypes()
	{
		return null;
	}
}
