/*
 * Delivers one agent notification event to one listener: interested asks the filter whether the
 * listener wants the event, and sendEvent hands it over. Both read the notification from the first
 * event parameter.
 */
package com.solrotix.marcus.agentmanager;

import com.solrotix.marcus.agent.notification.AgentNotification;
import com.solrotix.marcus.agent.notification.Event;
import com.solrotix.marcus.agent.notification.EventFailureListener;
import com.solrotix.marcus.agent.notification.IAgentNotificationFilter;
import com.solrotix.marcus.agent.notification.IAgentNotificationListener;
import com.solrotix.marcus.agent.notification.NotificationWork;

public class AgentNotificationWork extends NotificationWork
{
    protected IAgentNotificationListener anListener = null;

    protected IAgentNotificationFilter filter = null;

    public AgentNotificationWork(IAgentNotificationListener listener, IAgentNotificationFilter filter, EventFailureListener failureListener)
    {
        super(listener, failureListener);
        anListener = listener;
        this.filter = filter;
    }

    public boolean interested(Event event)
    {
        // A null event is never of interest; a non-null event must carry an AgentNotification at
        // params[0] or the cast fails.
        if(event != null)
        {
            AgentNotification an = (AgentNotification)event.params[0];
            return filter.isNotificationEnabled(an);
        }
        return false;
    }

    protected void sendEvent(Event event)
        throws Exception
    {
        AgentNotification an = (AgentNotification)event.params[0];
        anListener.handleNotification(an);
    }
}
