package com.solrotix.marcus.agent.notification;

import com.solrotix.marcus.locator.ResourceName;

import java.util.ArrayList;
import java.util.HashMap;

import javax.management.ObjectName;

import org.jboss.logging.Logger;

/**
 * Matches by URI and agent type. A null URI accepts any URI, and null or empty types accept any
 * agent type.
 */
public class AgentNotificationFilter implements IAgentNotificationFilter {

    private static final long serialVersionUID = 200803101644L;
    protected Logger log = Logger.getLogger(this.getClass());
    protected ObjectName[] types = null;
    protected ObjectName uri = null;
    protected HashMap headerFields = new HashMap();


    public AgentNotificationFilter(ObjectName URI) throws IllegalArgumentException {
        // The cast selects the ObjectName overload; a bare null would be ambiguous among the
        // two-argument constructors.
        this(URI, (ObjectName) null);
    }

    /**
     * A new AgentNotificationFilter.
     *
     * @param URI  resource to filter.
     * @param type resource type to filter.
     * @throws IllegalArgumentException
     */
    public AgentNotificationFilter(ObjectName URI, ObjectName type) throws IllegalArgumentException {
        uri = URI;
        // A null type leaves types null, which accepts any agent type.
        this.types = type == null ? null : new ObjectName[]{type};
    }

    /**
     * A new AgentNotificationFilter.
     *
     * @param URI   resource to filter.
     * @param types resource types to filter.
     * @throws IllegalArgumentException
     */
    public AgentNotificationFilter(ObjectName URI, ObjectName[] types)
            throws IllegalArgumentException {
        uri = URI;
        this.types = types;
    }

    /**
     * A new AgentNotificationFilter.
     *
     * @param URI  resource to filter.
     * @param type resource type to filter.
     * @throws IllegalArgumentException
     */
    public AgentNotificationFilter(ObjectName URI, ResourceName type)
            throws IllegalArgumentException {
        uri = URI;
        this.types = new ObjectName[]{type.toObjectName()};
    }

    /**
     * A new AgentNotificationFilter.
     *
     * @param URI   resource to filter.
     * @param types resource types to filter.
     * @throws IllegalArgumentException
     */
    public AgentNotificationFilter(ObjectName URI, ResourceName[] types)
            throws IllegalArgumentException {
        uri = URI;
        // Null entries are dropped. If none remain, types stays null and the filter accepts every
        // agent type.
        if (types != null) {
            ArrayList typesList = new ArrayList();
            for (ResourceName type : types) {
                if (type != null) {
                    typesList.add(type.toObjectName());
                }
            }
            if (typesList.size() > 0) {
                this.types = (ObjectName[]) typesList.toArray(new ObjectName[typesList.size()]);
            }
        }
    }

    /**
     * Main filtering method.
     */
    public boolean isNotificationEnabled(AgentNotification notification) {
        // The URI must match first, unless the filter URI is null. Example: with types {A, B}, a
        // notification of type B passes and one of type null does not.
        boolean enabled = (uri == null || uri.equals(notification.getUri()));
        if (enabled) {
            if ((types != null) && (types.length > 0)) {
                for (int i = 0; i < types.length; i++) {
                    if (types[i].equals(notification.getAgentType())) {
                        return true;
                    }
                }
                return false;
            } else {
                return enabled;
            }
        } else {
            return enabled;
        }
    }    
    
    public ObjectName getURI() {
    	return uri;
    }
    
    /**
     * Returns the internal array, so changes made by the caller alter filtering.
     */
    public ObjectName[] getTypes() {
    	return types;
    }
   
}
