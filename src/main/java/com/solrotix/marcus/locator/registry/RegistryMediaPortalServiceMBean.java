/*
 * Adds no members and only gives the inherited media portal service MBean a registry-specific
 * type.
 */
package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.media.server.AbstractMediaPortalServiceMBean;

public interface RegistryMediaPortalServiceMBean extends AbstractMediaPortalServiceMBean {
}
