/*
 * Stand-in for the JBoss AS 4.2 Hibernate deployer, which is not served: its management interface.
 */
package com.solrotix.marcus.stubs;

import org.jboss.system.ServiceMBean;

public interface HibernateSessionFactoryServiceMBean extends ServiceMBean {

	String getJndiName();

	void setJndiName(String jndiName);

	String getMappingResources();

	void setMappingResources(String mappingResources);

	String getConnectionUrl();

	void setConnectionUrl(String connectionUrl);
}
