package com.solrotix.marcus.agent.notification;

import gnu.regexp.RE;
import gnu.regexp.REException;

import javax.management.ObjectName;

/**
 * Narrows the base filter's result by matching the notification's URI against a gnu.regexp
 * pattern.
 */
public class RENotificationFilter extends AgentNotificationFilter
{
    /**
	 *  Required for serialization support.
     */
    private static final long serialVersionUID = 200803101644L;
		
	RE re = null;
	
//	 -------------------------------------------------------------- Constructors

    /**
     * Construct an RENotificationFilter instance.
     */
	public RENotificationFilter(String uriRE, ObjectName type) throws REException
	{
		super(null, type);
		// A null pattern disables URI matching; an invalid pattern makes the constructor throw
		// REException.
		if (uriRE != null)
			re = new RE(uriRE);
	}
	
	public RENotificationFilter(String uriRE) throws REException
	{
		this(uriRE, null);
	}
	
// IAgentNotificationFilter ------------------------------------------------------------
	/**
	 * Determine if this event should be sent to the listener
	 * @param notification <code>AgentNotification</code> to be sent
	 * @return <code>true</code> If it is OK to send this notification to the listener, <code>false</code> otherwise
	 */
	@Override
	public boolean isNotificationEnabled(AgentNotification notification)
	{
		boolean enabled = super.isNotificationEnabled(notification);
		// The pattern is only tried when the base filter already accepts; a notification without
		// a URI does not match it.
		if (enabled && re != null) {
			enabled = notification.getUri() != null && re.isMatch(notification.getUri());
		}
		return enabled;
	}
}
