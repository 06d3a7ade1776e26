/*
 * Holds the display name, provider resource name, configuration element and environment map for
 * one service started by a bootstrap service; the environment is copied on both set and get, so
 * callers cannot alter the stored map.
 */
package com.solrotix.marcus.services;

import com.solrotix.marcus.locator.ResourceName;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Defines the configuration of a service started by a bootstrap service.
 */
public class JMXServiceConfiguration {

	private String displayName;
	private ResourceName providerName;
	private Element configuration;
	private HashMap<String, String> environment;
	
	public JMXServiceConfiguration() {
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public ResourceName getProviderResourceName() {
		return providerName;
	}

	public void setProviderResourceName(ResourceName providerName) {
		this.providerName = providerName;
	}

	public Element getConfiguration() {
		return this.configuration;
	}

	public void setConfiguration(Element configuration) {
		this.configuration = configuration;
	}

	/**
	 * A null result tells createJMXServices to set no system properties for this service.
	 */
	public HashMap<String, String> getEnvironment() {
		if (this.environment == null) {
			return null;
		}
		return new HashMap<String,String>(this.environment);
	}

	/**
	 * A null map is not accepted, since the HashMap copy constructor throws on it.
	 */
	public void setEnvironment(Map<String, String> environment) {
		this.environment = new HashMap<String, String>(environment);
	}
	
}
