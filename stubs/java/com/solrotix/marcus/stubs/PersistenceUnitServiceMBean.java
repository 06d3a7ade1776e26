/*
 * Stand-in for the JBoss AS 4.2 EJB3 deployer's handling of persistence units, which is not
 * served: its management interface.
 */
package com.solrotix.marcus.stubs;

import org.jboss.system.ServiceMBean;

public interface PersistenceUnitServiceMBean extends ServiceMBean {

	String getConnectionUrl();

	void setConnectionUrl(String connectionUrl);
}
