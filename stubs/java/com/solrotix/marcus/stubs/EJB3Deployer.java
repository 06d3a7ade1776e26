/*
 * Stand-in for JBoss AS 4.2's EJB3 container, which is not served. For each session bean class
 * that Beans names it makes one instance, and each @Remote interface of the bean is exported over
 * the served JRMP invoker (a JRMPProxyFactory whose target is the bean, registered as an MBean of
 * that interface) and bound in JNDI as "<bean class's simple name>/remote", as JBoss named it.
 * Nothing more of a container: no pooling, transactions, security or interceptors.
 */
package com.solrotix.marcus.stubs;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Remote;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.invocation.jrmp.server.JRMPProxyFactory;
import org.jboss.system.ServiceMBeanSupport;
import org.xml.sax.InputSource;

public class EJB3Deployer extends ServiceMBeanSupport implements EJB3DeployerMBean {

	private static final String CLIENT_INTERCEPTORS = "<interceptors>"
			+ "<interceptor>org.jboss.proxy.ClientMethodInterceptor</interceptor>"
			+ "<interceptor>org.jboss.invocation.InvokerInterceptor</interceptor></interceptors>";

	private String beans = "";

	private ObjectName invokerName;

	private final List<ObjectName> registered = new ArrayList<ObjectName>();

	private final List<JRMPProxyFactory> factories = new ArrayList<JRMPProxyFactory>();

	public String getBeans() {
		return beans;
	}

	public void setBeans(String beans) {
		this.beans = beans;
	}

	public ObjectName getInvokerName() {
		return invokerName;
	}

	public void setInvokerName(ObjectName invokerName) {
		this.invokerName = invokerName;
	}

	protected void startService() throws Exception {
		for (String name : beans.split("[,\\s]+")) {
			if (name.length() == 0) {
				continue;
			}
			Class<?> beanClass = Thread.currentThread().getContextClassLoader().loadClass(name);
			Object bean = beanClass.getDeclaredConstructor().newInstance();
			for (Class<?> iface : beanClass.getInterfaces()) {
				if (iface.isAnnotationPresent(Remote.class)) {
					export(bean, iface, beanClass.getSimpleName() + "/remote");
				}
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void export(Object bean, Class iface, String jndiName) throws Exception {
		ObjectName target = new ObjectName("jboss.j2ee:service=EJB3,jndiName=" + jndiName);
		getServer().registerMBean(new StandardMBean(bean, iface), target);
		registered.add(target);
		JRMPProxyFactory factory = new JRMPProxyFactory();
		factory.setInvokerName(invokerName);
		factory.setTargetName(target);
		factory.setJndiName(jndiName);
		factory.setExportedInterfaces(new Class[] {iface});
		factory.setInvokeTargetMethod(true);
		factory.setClientInterceptors(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(CLIENT_INTERCEPTORS))).getDocumentElement());
		ObjectName proxyName = new ObjectName("jboss.j2ee:service=EJB3,proxy=jrmp,jndiName=" + jndiName);
		getServer().registerMBean(factory, proxyName);
		registered.add(proxyName);
		factory.create();
		factory.start();
		factories.add(factory);
	}

	protected void stopService() throws Exception {
		for (JRMPProxyFactory factory : factories) {
			factory.stop();
			factory.destroy();
		}
		factories.clear();
		for (ObjectName name : registered) {
			getServer().unregisterMBean(name);
		}
		registered.clear();
	}
}
