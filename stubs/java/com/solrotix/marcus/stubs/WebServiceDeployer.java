/*
 * Stand-in for JBossWS, JBoss AS 4.2's web service stack, which is not served. Each @WebService
 * bean class that Beans names is published with the served JAX-WS run time at BaseAddress/<its
 * serviceName>, its WSDL at ?wsdl. Nothing more of a web service stack.
 */
package com.solrotix.marcus.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.jboss.system.ServiceMBeanSupport;

public class WebServiceDeployer extends ServiceMBeanSupport implements WebServiceDeployerMBean {

	private String beans = "";

	private String baseAddress;

	private final List<Endpoint> endpoints = new ArrayList<Endpoint>();

	public String getBeans() {
		return beans;
	}

	public void setBeans(String beans) {
		this.beans = beans;
	}

	public String getBaseAddress() {
		return baseAddress;
	}

	public void setBaseAddress(String baseAddress) {
		this.baseAddress = baseAddress;
	}

	protected void startService() throws Exception {
		for (String name : beans.split("[,\\s]+")) {
			if (name.length() > 0) {
				Class<?> beanClass = Thread.currentThread().getContextClassLoader().loadClass(name);
				String address = baseAddress + "/" + beanClass.getAnnotation(WebService.class).serviceName();
				endpoints.add(Endpoint.publish(address, beanClass.getDeclaredConstructor().newInstance()));
				log.info("Published " + name + " at " + address);
			}
		}
	}

	protected void stopService() throws Exception {
		for (Endpoint endpoint : endpoints) {
			endpoint.stop();
		}
		endpoints.clear();
	}
}
