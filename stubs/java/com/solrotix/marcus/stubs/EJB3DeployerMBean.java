/*
 * Stand-in for JBoss AS 4.2's EJB3 container, which is not served: its management interface.
 */
package com.solrotix.marcus.stubs;

import javax.management.ObjectName;

import org.jboss.system.ServiceMBean;

public interface EJB3DeployerMBean extends ServiceMBean {

	/** @return the session bean classes, separated by commas */
	String getBeans();

	void setBeans(String beans);

	ObjectName getInvokerName();

	void setInvokerName(ObjectName invokerName);
}
