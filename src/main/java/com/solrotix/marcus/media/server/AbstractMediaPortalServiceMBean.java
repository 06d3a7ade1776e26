package com.solrotix.marcus.media.server;

import com.solrotix.marcus.media.MediaPortal;

import javax.management.ObjectName;

import org.jboss.system.ServiceMBean;

/**
 * AbstractMediaPortalServiceMBean
 *
 */
public interface AbstractMediaPortalServiceMBean extends MediaPortal, ServiceMBean {
  /** Sets the Provider Registry */
  public void setProviderRegistry(ObjectName providerRegistryName);

  /** Returns the Provider Registry */
  public ObjectName getProviderRegistry();
  
  /** Sets the ProviderService  */
  public void setProviderServiceName(ObjectName name);

  /** Returns the ProviderService  */
  public ObjectName getProviderServiceName();

}
