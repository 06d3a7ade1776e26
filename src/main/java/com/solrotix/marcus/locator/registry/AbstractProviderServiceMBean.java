/*
 * Declares the JMX attributes of a provider service: object names for its ingest agent factory,
 * media portal, media stream portal, transfer portal and provider registry, each with a getter and
 * a setter.
 */
package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.locator.MalformedResourceNameException;

import javax.management.ObjectName;

public interface AbstractProviderServiceMBean extends ProviderMBean {

    //
    //
    // MBean properties.
    //
    //
    public ObjectName getIngestAgentFactoryName();

    public ObjectName getMediaPortalName();

    public ObjectName getMediaStreamPortalName();

    public ObjectName getTransferPortalName();

    public ObjectName getProviderRegistryName();

    /**
     * Can throw because the name is also converted into a resource name.
     */
    public void setIngestAgentFactoryName(ObjectName name) throws MalformedResourceNameException;

    public void setMediaPortalName(ObjectName name);

    public void setMediaStreamPortalName(ObjectName name);

    public void setTransferPortalName(ObjectName name);

    public void setProviderRegistryName(ObjectName name);
}
