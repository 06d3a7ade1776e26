/*
 * Builds one JMXServiceConfiguration per Provider element found in the bootstrap's configuration.
 * Each carries the element itself as its configuration and an environment of three values read
 * from the element's attributes.
 */
package com.solrotix.marcus.example;

import com.solrotix.marcus.locator.registry.AbstractProviderBootstrapService;
import com.solrotix.marcus.services.JMXServiceConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Example bootstrap: installs one folder provider for each Provider element of its
 * configuration (id, name and folder attributes) from its MBean configuration, in which
 * ${example.provider.id}, ${example.provider.name} and ${example.folder} stand for them.
 */
public class FolderProviderBootstrap extends AbstractProviderBootstrapService
{
    protected Collection<JMXServiceConfiguration> getConfigurations()
    {
        List<JMXServiceConfiguration> configurations = new ArrayList<JMXServiceConfiguration>();
        // getElementsByTagName searches all descendants in document order, so nested Provider
        // elements count too and the configurations keep that order.
        NodeList providers = getConfiguration().getElementsByTagName("Provider");
        for (int i = 0; i < providers.getLength(); i++)
        {
            Element provider = (Element) providers.item(i);
            JMXServiceConfiguration configuration = new JMXServiceConfiguration();
            // Under DOM rules a missing attribute yields the empty string, never null, so a
            // provider without a name attribute gets an empty display name and an empty
            // environment value.
            configuration.setDisplayName(provider.getAttribute("name"));
            configuration.setConfiguration(provider);
            // A fresh map for each element, so the values of one provider never end up in
            // another's configuration.
            Map<String, String> environment = new HashMap<String, String>();
            environment.put("example.provider.id", provider.getAttribute("id"));
            environment.put("example.provider.name", provider.getAttribute("name"));
            environment.put("example.folder", provider.getAttribute("folder"));
            configuration.setEnvironment(environment);
            configurations.add(configuration);
        }
        return configurations;
    }
}
