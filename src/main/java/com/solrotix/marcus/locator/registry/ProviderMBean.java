/*
 * Joins the provider operations with the JBoss service lifecycle for JMX.
 */
package com.solrotix.marcus.locator.registry;

import org.jboss.system.ServiceMBean;

public interface ProviderMBean
    extends Provider
        , ServiceMBean
{
}
