/*
 * Stand-in for JBoss AS's CORBA ORB service (org.jboss.iiop.CorbaORBService, served in
 * jboss-as-iiop 5.1.0, which needs the JBoss 5 bootstrap and does not run in the 4.2
 * microkernel): its management interface, with the ORB attribute that the project reads.
 */
package com.solrotix.marcus.stubs;

import org.jboss.system.ServiceMBean;
import org.omg.CORBA.ORB;

public interface CorbaORBServiceMBean extends ServiceMBean {

	ORB getORB();

	int getPort();

	void setPort(int port);
}
