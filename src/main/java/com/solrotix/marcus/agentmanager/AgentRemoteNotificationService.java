/*
 * Keeps agent notification listeners registered by remote callers, storing their registrations in
 * a cluster-shared cache under its own subcategory and dispatching through an
 * AgentNotificationEmitter. Registration wraps the caller's filter into a properties map, which
 * the emitter later unpacks into the listener's work item. printListeners walks the cached
 * registrations and lists the host of each one whose filter matches the requested type or URI.
 */
package com.solrotix.marcus.agentmanager;

import com.solrotix.marcus.agent.notification.IAgentNotificationFilter;
import com.solrotix.marcus.agent.notification.IAgentNotificationListener;
import com.solrotix.marcus.agent.notification.rmi.DistributedStateRemoteListenerCache;
import com.solrotix.marcus.agent.notification.rmi.HandleRegistration;
import com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle;
import com.solrotix.marcus.agent.notification.rmi.RemoteNotificationService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.logging.Logger;

class AgentRemoteNotificationService
    extends RemoteNotificationService
{
public static Logger log = Logger.getLogger(AgentRemoteNotificationService.class);

    protected static final String AGENT_NOTIFICATION_SUB_CATEGORY = "AgentNotificationListeners";

    protected AgentRemoteNotificationService(HAPartition partition_)
    {
        super(IAgentNotificationListener.class);

        // Fills the inherited emitter and cache fields; the emitter reads the filter back from the
        // FILTER_KEY entry that registerRemoteListener sets.
        emitter = new AgentNotificationEmitter();
        cache = new DistributedStateRemoteListenerCache(this, partition_, AGENT_NOTIFICATION_SUB_CATEGORY, true);
    }

    /**
     * Registers a remote notification listener with the Agent Manager
     * 
     * @param handle RemoteListenerHandle of the listener to add
     * @param filter The AgentNotificationFilter to associate with this listener
     */
    public void registerRemoteListener(RemoteListenerHandle handle, IAgentNotificationFilter filter)
    {
        Map props = new HashMap();
        // A null filter is stored as is; the emitter then substitutes a
        // NullAgentNotificationFilter.
        props.put(AgentNotificationEmitter.FILTER_KEY, filter);
        super.registerRemoteListener(handle, props);
    }

    public String printListeners(ObjectName type, ObjectName uri)
    {
        StringBuffer retVal = new StringBuffer();
        List registrations = cache.getRegistrations();

        try
        {
            for(Iterator i = registrations.iterator(); i.hasNext();)
            {
                HandleRegistration reg = (HandleRegistration)i.next();

                boolean report = false;
                // With no type given every registration is listed. Otherwise a registration needs
                // props and a filter; a given uri pattern must match the filter's URI, else some
                // filter type must match the type pattern, and a filter with no types is always
                // listed.
                if(type != null)
                {
                    if(reg.props != null)
                    {                      
                        IAgentNotificationFilter filter = (IAgentNotificationFilter)reg.props.get(AgentNotificationEmitter.FILTER_KEY);
                        if(filter != null)
                        {
                            ObjectName[] types = filter.getTypes();
                            if(uri != null)
                            { 
                                // ObjectName.apply treats uri as a pattern, so a uri such as
                                // domain:* matches any filter URI in that domain.
                                if(filter.getURI() != null && uri.apply(filter.getURI()))
                                {
                                    report = true;
                                }
                            }
                            else if (types != null && types.length > 0) 
                            {
                                for(ObjectName f: filter.getTypes())
                                {
                                    if(f != null && type.apply(f))
                                    {
                                        report = true;
                                    }
                                }                                
                            }
                            else
                            {
                                report = true;
                            }                            
                        }
                    }
                }
                else
                {
                    report = true;
                }

                if(report)
                {
                    retVal.append(reg.handle.hostString()).append("\n");
                }
            }                  
        }
        catch(Exception e)
        {
            // Any failure mid-walk is logged and the hosts collected so far are still returned.
            log.error("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(),e);
        }

        

        return retVal.toString();
    }
}
