/*
 * Stand-in for the VTL application, an outside server that is not served: its management interface.
 */
package com.solrotix.marcus.stubs;

import java.util.Map;

import org.jboss.system.ServiceMBean;

public interface VtlTapesManagerServiceMBean extends ServiceMBean {

	String getAddress();

	void setAddress(String address);

	/** @return the UMID recorded for each tape number */
	Map<String, String> getUmids();
}
