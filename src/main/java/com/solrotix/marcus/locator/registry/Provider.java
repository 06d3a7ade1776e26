/*
 * Defines what a provider offers over its resources: naming, lookup by ResourceName, navigation
 * through children, parent and ancestors, pattern search, and access to its media, transfer and
 * stream portals and its task factories. AbstractProviderService builds ancestors from repeated
 * parent calls and builds has from recursive children calls, so implementations must supply parent
 * and children(parent, pattern).
 */
package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.agent.AgentFactoryMBean;
import com.solrotix.marcus.locator.NameNotFoundException;
import com.solrotix.marcus.locator.Resource;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceReference;
import com.solrotix.marcus.media.MediaPortal;
import com.solrotix.marcus.media.movement.DestinationTransferPortal;
import com.solrotix.marcus.media.movement.SourceTransferPortal;
import com.solrotix.marcus.media.movement.TransferPortal;
import com.solrotix.marcus.media.movement.TransferPortalException;
import com.solrotix.marcus.media.streaming.MediaStreamPortal;

import java.util.Collection;

public interface Provider
    extends ResourceReference
{
    //
    //
    // Constants.
    //
    //
    public static final String TASK_PROP = "task";

    /**
     * Key under which setIngestAgentFactoryName stores the ingest factory, and which
     * getTaskFactory maps to a predefined query.
     */
    public static final String TASK_INGEST = "Ingest";

    public static final String TASK_TRANSFER = "Transfer";

    public static final String TASK_PORT = "Port";

    //
    //
    // Provider operations.
    //
    //
    public String getProviderName();

    public ResourceName getProviderNameQuery();

    public String getDisplayName();

    public String getDisplayName(ResourceName name) throws NameNotFoundException, RegistrationException;

    public String getShortDisplayName();

    public String getShortDisplayName(ResourceName name) throws NameNotFoundException, RegistrationException;

    public ResourceReference lookup(ResourceName name)
            throws NameNotFoundException, RegistrationException;

    public boolean isAggregateProvider();

    public boolean isRegistered(ResourceName name);

    /**
     * AbstractProviderService answers this with children(parent, null), and has starts its search
     * with a null parent.
     */
    public Collection<Resource> children(ResourceName parent)
            throws NameNotFoundException, RegistrationException;

    public Collection<Resource> children(ResourceName parent, ResourceName pattern)
            throws NameNotFoundException, RegistrationException;

    public Resource parent(ResourceName name)
            throws NameNotFoundException, RegistrationException;

    /**
     * Ordered root first, built by following parent until it returns null.
     */
    public Collection<Resource> ancestors(ResourceName name)
            throws NameNotFoundException, RegistrationException;

    public boolean has(ResourceName pattern);

    public boolean has(ResourceName parent, ResourceName pattern);

    public MediaPortal getMediaPortal();

    public Collection<? extends TransferPortal> listTransferPortals();

    public SourceTransferPortal getSourceTransferPortal(ResourceName sourceItem, ResourceName destinationContainer)
        throws RegistrationException, NameNotFoundException, TransferPortalException;

    public DestinationTransferPortal getDestinationTransferPortal(ResourceName sourceItem, ResourceName destinationContainer)
        throws RegistrationException, NameNotFoundException, TransferPortalException;

    public Collection<? extends MediaStreamPortal> listMediaStreamPortals();

    public MediaStreamPortal getMediaStreamPortal(ResourceName name)
            throws RegistrationException, NameNotFoundException;

    /**
     * Returns null when provider is null or nothing matches the task query, and only the first
     * match is examined.
     */
    public AgentFactoryMBean getTaskFactory(ResourceName provider, String taskType)
        throws RegistrationException, NameNotFoundException;
}
