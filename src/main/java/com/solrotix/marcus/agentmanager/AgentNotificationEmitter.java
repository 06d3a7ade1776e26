/*
 * Builds the per-listener work item for agent notifications, pairing each listener with the filter
 * stored in its registration properties.
 */
package com.solrotix.marcus.agentmanager;

import com.solrotix.marcus.agent.notification.EventFailureListener;
import com.solrotix.marcus.agent.notification.IAgentNotificationFilter;
import com.solrotix.marcus.agent.notification.IAgentNotificationListener;
import com.solrotix.marcus.agent.notification.NotificationEmitter;
import com.solrotix.marcus.agent.notification.NotificationWork;
import com.solrotix.marcus.agent.notification.NullAgentNotificationFilter;

import java.util.Map;

public class AgentNotificationEmitter extends NotificationEmitter
{
    public static final String FILTER_KEY = "FILTER";

    protected NotificationWork createWork(Object listener, Map props, EventFailureListener failureListener)
    {
        IAgentNotificationFilter filter = null;
        if(props != null)
        {
            filter = (IAgentNotificationFilter)props.get(FILTER_KEY);
        }
        // A missing props map or no entry under FILTER_KEY falls back to
        // NullAgentNotificationFilter, so the work item always gets a non-null filter.
        if(filter == null)
        {
            filter = new NullAgentNotificationFilter();
        }
        // The listener must implement IAgentNotificationListener or the cast fails.
        return new AgentNotificationWork((IAgentNotificationListener)listener, filter, failureListener);
    }
}
