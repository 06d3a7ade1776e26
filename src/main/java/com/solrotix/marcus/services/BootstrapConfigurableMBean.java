/*
 * MBeans implementing this interface receive their JMXServiceConfiguration from the bootstrap
 * service right after installation, found through the MBean server's instance check.
 */
package com.solrotix.marcus.services;

import javax.management.ObjectName;

public interface BootstrapConfigurableMBean {

	void setBootstrapServiceName(ObjectName name);
	
	ObjectName getBootstrapServiceName(); 

	void setConfiguration(JMXServiceConfiguration configuration) throws Exception;
	
	JMXServiceConfiguration getConfiguration();
	
	void setDisplayName(String displayName);
	
	void setShortDisplayName(String shortDisplayName);
	
}
