/*
 * Stand-in for JBossWS, JBoss AS 4.2's web service stack, which is not served: its management
 * interface.
 */
package com.solrotix.marcus.stubs;

import org.jboss.system.ServiceMBean;

public interface WebServiceDeployerMBean extends ServiceMBean {

	/** @return the @WebService bean classes, separated by commas */
	String getBeans();

	void setBeans(String beans);

	/** @return the address each bean's service name is published under, such as http://127.0.0.1:8380/marcus */
	String getBaseAddress();

	void setBaseAddress(String baseAddress);
}
