/*
 * Joins the registry operations with the JBoss ServiceMBean lifecycle, and adds settable JMX
 * ObjectNames for the media portal and the media directory notification service.
 */
package com.solrotix.marcus.locator.registry;

import javax.management.ObjectName;

import org.jboss.system.ServiceMBean;

public interface ProviderRegistryServiceMBean extends ProviderRegistry, ServiceMBean {

   void setMediaPortalName(ObjectName mediaPortalName);

   ObjectName getMediaPortalName();

   void setMediaDirectoryNotificationServiceName(ObjectName locatorServiceName);

   /**
    * Redeclared so the getter pairs with its setter as one MBean attribute.
    */
   @Override
   ObjectName getMediaDirectoryNotificationServiceName();

}
