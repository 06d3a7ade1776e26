/*
 * Adds getters and setters for the media-portal and transfer-portal XML configuration elements to
 * the bootstrap-configurable provider service contract.
 */
package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.services.BootstrapConfigurableMBean;

import org.w3c.dom.Element;

public interface AbstractBootstrappableProviderServiceMBean
extends BootstrapConfigurableMBean, AbstractProviderServiceMBean {
	
	public Element getMediaPortalConfig();
	public Element getTransferPortalConfig();

	public void setMediaPortalConfig(Element element);
	public void setTransferPortalConfig(Element element);

}
