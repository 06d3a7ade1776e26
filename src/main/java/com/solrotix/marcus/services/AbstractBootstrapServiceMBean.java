package com.solrotix.marcus.services;

import javax.management.JMException;

import org.jboss.deployment.DeploymentInfo;
import org.jboss.system.ServiceMBean;
import org.w3c.dom.Element;

/**
 * Management interface of a bootstrap service.
 */
public interface AbstractBootstrapServiceMBean 
	extends ServiceMBean {

	/**
	 * Element installed through the service controller for every configuration the bootstrap
	 * service starts.
	 */
	public void setMBeanConfiguration(Element mbeanConfig);
	
	public Element getMBeanConfiguration();

	/**
	 * Supply where the configuration file is located
	 * 
	 * @param filename
	 * @throws Exception 
	 */
	public void setConfigurationFile(String filename) throws Exception;

	/**
	 * Get where the configuration file is located
	 * 
	 * @return the file path
	 */
	public String getConfigurationFile();
	
	/**
	 * Supply XML for the configuration
	 * 
	 * @param configuration
	 */
	public void setConfiguration(Element configuration);
	
	/**
	 * Get the full Document XML describing the configuration.
	 * 
	 * @return the Document Element representing the configuration XML.
	 */
	public Element getConfiguration();
	
	/**
	 * Its class loader's object name is used when installing the started services.
	 */
	DeploymentInfo getDeploymentInfo() throws JMException;
	
}
