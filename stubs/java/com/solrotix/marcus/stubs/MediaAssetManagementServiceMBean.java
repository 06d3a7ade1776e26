/*
 * Stand-in for the media asset management server (MAM), an outside server that is not served: its
 * management interface.
 */
package com.solrotix.marcus.stubs;

import org.jboss.system.ServiceMBean;

public interface MediaAssetManagementServiceMBean extends ServiceMBean {

	String getConnectString();

	void setConnectString(String connectString);
}
