package com.solrotix.marcus.agent.notification;

import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Narrows the base filter's result with a JMX query applied to the notification's URI.
 */
public class QueryExpNotificationFilter extends AgentNotificationFilter
{
    /**
	 *  Required for serialization support.
     */
    private static final long serialVersionUID = 200803101644L;
		
	protected QueryExp queryExp = null;
	
//	 -------------------------------------------------------------- Constructors

    /**
     * Construct an QueryExpNotificationFilter instance.
     */
	public QueryExpNotificationFilter(QueryExp queryExp, ObjectName type)
	{
		// No URI is given to the base filter, so only the type restricts it there.
		super(null, type);
		this.queryExp = queryExp;
	}
	
	public QueryExpNotificationFilter(QueryExp queryExp)
	{
		this(queryExp, null);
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
		// The query can only reject what the base filter accepted. A notification without a URI,
		// or one whose query throws, keeps the base result.
		if (enabled && queryExp != null) {
			ObjectName notUri = notification.getUri();
			if (notUri != null) {
				try {
					enabled = queryExp.apply(notUri);
				} catch (Exception e) {
					log.error("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(), e);
				}
			}
		}

		return enabled;
	}
}
