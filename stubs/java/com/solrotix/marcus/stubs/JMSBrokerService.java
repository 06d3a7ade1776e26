/*
 * Stand-in for JBoss MQ (JBoss AS 4.2's JMS server), which is not served. It starts the served
 * ActiveMQ broker on BrokerUrl, and binds in JNDI what JBoss MQ bound: its connection factory as
 * "ConnectionFactory" and each topic that Topics names (comma separated JNDI names such as
 * topic/AgentNotifications) under its name.
 */
package com.solrotix.marcus.stubs;

import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.jboss.system.ServiceMBeanSupport;
import org.jboss.util.naming.Util;

public class JMSBrokerService extends ServiceMBeanSupport implements JMSBrokerServiceMBean {

	private String brokerUrl;

	private String topics = "";

	private BrokerService broker;

	public String getBrokerUrl() {
		return brokerUrl;
	}

	public void setBrokerUrl(String brokerUrl) {
		this.brokerUrl = brokerUrl;
	}

	public String getTopics() {
		return topics;
	}

	public void setTopics(String topics) {
		this.topics = topics;
	}

	protected void startService() throws Exception {
		// object messages carry the project's notifications; a consumer in another process sets
		// the same property
		if (System.getProperty("org.apache.activemq.SERIALIZABLE_PACKAGES") == null) {
			System.setProperty("org.apache.activemq.SERIALIZABLE_PACKAGES", "com.solrotix.marcus,java.lang,java.util,javax.management");
		}
		broker = new BrokerService();
		broker.setBrokerName("marcus");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(brokerUrl);
		broker.start();
		InitialContext context = new InitialContext();
		Util.rebind(context, "ConnectionFactory", new ActiveMQConnectionFactory(brokerUrl));
		for (String name : topics.split("[,\\s]+")) {
			if (name.length() > 0) {
				Util.rebind(context, name, new ActiveMQTopic(name.substring(name.lastIndexOf('/') + 1)));
			}
		}
	}

	protected void stopService() throws Exception {
		InitialContext context = new InitialContext();
		Util.unbind(context, "ConnectionFactory");
		for (String name : topics.split("[,\\s]+")) {
			if (name.length() > 0) {
				Util.unbind(context, name);
			}
		}
		broker.stop();
	}
}
