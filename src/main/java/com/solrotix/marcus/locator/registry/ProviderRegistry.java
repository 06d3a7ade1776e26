/*
 * Declares a registry that is itself a Provider. It records and removes providers and answers
 * queries about domains, groups, providers, media portals and transfer portals. Most queries come
 * in two forms, an unfiltered one and one narrowed by a ResourceName. Name-based lookups report
 * absent names with NameNotFoundException, and registry failures surface as RegistrationException.
 */
package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.locator.NameNotFoundException;
import com.solrotix.marcus.locator.Resource;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaPortal;
import com.solrotix.marcus.media.movement.TransferPortal;

import java.util.Collection;

import javax.management.ObjectName;

public interface ProviderRegistry extends Provider {

   /**
    * Registration hands back the ResourceName under which the provider was recorded, which can
    * later be passed to the name-based unregister or getProvider.
    */
   ResourceName register(Provider provider) throws RegistrationException;

   /**
    * Removal works either by the provider object or by its name, and both forms return a Provider.
    */
   Provider unregister(Provider provider) throws RegistrationException;

   Provider unregister(ResourceName providerName) throws RegistrationException;

   Collection<ResourceName> listDomains();

   Collection<Provider> listProviders();

   Collection<ResourceName> listDomains(ResourceName domainName);

   Collection<Provider> listProviders(ResourceName domainName);

   Collection<ResourceName> listProvidersForDomain(ResourceName domainName);

   Collection<Resource> matches(ResourceName providerName);

   Collection<Resource> matches(ResourceName domainName, ResourceName providerName);

   Collection<Resource> listGroups();

   Collection<Resource> listGroups(ResourceName domainName);

   Provider getProvider(ResourceName providerName) throws RegistrationException, NameNotFoundException;

   Collection<MediaPortal> listMediaPortals();

   /**
    * Redeclares the Provider method here so it sits beside the name-filtered overload below.
    */
   @Override
   Collection<TransferPortal> listTransferPortals();

   Collection<MediaPortal> listMediaPortals(ResourceName portalName);

   Collection<TransferPortal> listTransferPortals(ResourceName portalName);

   MediaPortal getMediaPortal(ResourceName portalName) throws RegistrationException, NameNotFoundException;

   Collection<Provider> getProvidersFromName(ResourceName name) throws RegistrationException;

   ObjectName getMediaDirectoryNotificationServiceName();

   <T> T lookupService(ResourceName path, String jndiName, Class<T> type) throws RegistrationException, NameNotFoundException;

}
