/*
 * Stand-in for JBoss MQ (JBoss AS 4.2's JMS server), which is not served: its management
 * interface.
 */
package com.solrotix.marcus.stubs;

import org.jboss.system.ServiceMBean;

public interface JMSBrokerServiceMBean extends ServiceMBean {

	String getBrokerUrl();

	void setBrokerUrl(String brokerUrl);

	String getTopics();

	void setTopics(String topics);
}
