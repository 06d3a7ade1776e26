/*
 * Keeps the providers in a map keyed by provider name and guards every access by synchronizing on
 * that map. Calls about one resource go through owner(), which picks the provider whose name
 * equals the resource name's provider name, or throws NameNotFoundException. Listings and searches
 * walk a copy of the providers taken under the lock, so calls into providers run without holding
 * it. Domain filters turn a pattern's provider name into the ObjectName pattern "<name>:*" and
 * test each provider's object name against it. The registry is itself a provider: its own resource
 * name comes from its MBean service name, and lookup answers that name with the registry.
 */
package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.agent.AgentFactoryMBean;
import com.solrotix.marcus.locator.MalformedResourceNameException;
import com.solrotix.marcus.locator.NameNotFoundException;
import com.solrotix.marcus.locator.Resource;
import com.solrotix.marcus.locator.ResourceImpl;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceReference;
import com.solrotix.marcus.media.MediaPortal;
import com.solrotix.marcus.media.movement.DestinationTransferPortal;
import com.solrotix.marcus.media.movement.SourceTransferPortal;
import com.solrotix.marcus.media.movement.TransferPortal;
import com.solrotix.marcus.media.movement.TransferPortalException;
import com.solrotix.marcus.media.streaming.MediaStreamPortal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.jboss.mx.util.MBeanProxy;
import org.jboss.system.ServiceMBeanSupport;

/**
 * The registry of the providers of this server: an aggregate provider that hands each call on a
 * resource to the provider that owns the resource's name (its domain).
 */
public class ProviderRegistryService extends ServiceMBeanSupport implements ProviderRegistryServiceMBean {

   /** The registered providers by provider name, in the order they registered. */
   private final Map<String, Provider> providers = new LinkedHashMap<String, Provider>();

   /**
    * MBean behind getMediaPortal(); when null, that method returns null.
    */
   private ObjectName mediaPortalName;

   private ObjectName mediaDirectoryNotificationServiceName;

   /**
    * Filled by getResourceName on first call; stays null and is retried on later calls if both
    * ways of building it fail.
    */
   private ResourceName resourceName;

   public void setMediaPortalName(ObjectName mediaPortalName) {
      this.mediaPortalName = mediaPortalName;
   }

   public ObjectName getMediaPortalName() {
      return mediaPortalName;
   }

   public void setMediaDirectoryNotificationServiceName(ObjectName name) {
      this.mediaDirectoryNotificationServiceName = name;
   }

   public ObjectName getMediaDirectoryNotificationServiceName() {
      return mediaDirectoryNotificationServiceName;
   }

   // Registration ------------------------------------------------------------------------------

   public ResourceName register(Provider provider) throws RegistrationException {
      // Check and put share one lock, so two different providers with the same name cannot both
      // pass the check.
      synchronized (providers) {
         Provider registered = providers.get(provider.getProviderName());
         // Registering the same instance again is allowed and just puts it again; only a different
         // instance under a taken name is refused.
         if (registered != null && registered != provider) {
            throw new RegistrationException("A provider is already registered as \"" + provider.getProviderName() + "\".");
         }
         providers.put(provider.getProviderName(), provider);
      }
      // Logged after the lock is released.
      log.info("Registered provider " + provider.getResourceName());
      return provider.getResourceName();
   }

   public Provider unregister(Provider provider) throws RegistrationException {
      synchronized (providers) {
         // Identity test: a different instance registered under the same name counts as not
         // registered, and nothing is removed.
         if (providers.get(provider.getProviderName()) != provider) {
            throw new RegistrationException("Provider \"" + provider.getProviderName() + "\" is not registered.");
         }
         return providers.remove(provider.getProviderName());
      }
   }

   public Provider unregister(ResourceName providerName) throws RegistrationException {
      synchronized (providers) {
         // Removes by name alone, with no check of which instance is registered.
         Provider provider = providers.remove(providerName.getProviderName());
         if (provider == null) {
            throw new RegistrationException("Provider \"" + providerName.getProviderName() + "\" is not registered.");
         }
         return provider;
      }
   }

   /** @return the registered providers, a copy */
   private List<Provider> providers() {
      synchronized (providers) {
         // Callers get a snapshot in registration order, so they can call into providers without
         // the lock, and a register or unregister during the walk does not disturb their loop.
         return new ArrayList<Provider>(providers.values());
      }
   }

   /** @return the provider that owns the name */
   private Provider owner(ResourceName name) throws NameNotFoundException {
      // A null name is reported as not found rather than failing later on getProviderName.
      if (name == null) {
         throw new NameNotFoundException("Name cannot be null");
      }
      Provider provider;
      synchronized (providers) {
         // Only the map read is locked; the call on the provider happens after release.
         provider = providers.get(name.getProviderName());
      }
      if (provider == null) {
         throw new NameNotFoundException("No provider is registered for \"" + name + "\".");
      }
      return provider;
   }

   /** @return true when the provider's name falls under the pattern's domain */
   private static boolean inDomain(ResourceName pattern, Provider provider) {
      try {
         // A null pattern lets every provider through. Otherwise, for a pattern whose provider
         // name is "media", the pattern "media:*" matches any object name in domain "media",
         // whatever its keys.
         return pattern == null
               || new ObjectName(pattern.getProviderName() + ":*").apply(provider.getResourceName().toObjectName());
      } catch (MalformedObjectNameException e) {
         // A provider name that does not form a valid ObjectName pattern excludes the provider
         // instead of failing the listing.
         return false;
      }
   }

   private static Resource resource(Provider provider) {
      return new ResourceImpl(provider.getShortDisplayName(), provider.getDisplayName(), provider.getResourceName());
   }

   // The registry's own resource ---------------------------------------------------------------

   public ResourceName getResourceName() {
      // The service name is tried as is first; if ResourceName rejects it, a name is built from
      // the service name's domain plus a type key holding the provider type value.
      if (resourceName == null) {
         try {
            resourceName = new ResourceName(getServiceName());
         } catch (MalformedResourceNameException e) {
            try {
               resourceName = new ResourceName(getServiceName().getDomain(), "type", ResourceName.PROVIDER_TYPE_VALUE);
            } catch (MalformedResourceNameException e2) {
               // If the fallback is rejected too, the failure is only logged and null is returned;
               // the next call tries again.
               log.warn(e2.getMessage(), e2);
            }
         }
      }
      return resourceName;
   }

   public ResourceName getObjectKey() {
      return getResourceName();
   }

   public String getProviderName() {
      return getResourceName().getProviderName();
   }

   public ResourceName getProviderNameQuery() {
      return getResourceName().getProviderQueryPattern();
   }

   public String getDisplayName() {
      return "Provider Registry";
   }

   public String getShortDisplayName() {
      return "Registry";
   }

   public int getType() {
      return ResourceName.TYPE_PROVIDER;
   }

   public boolean isAggregateProvider() {
      return true;
   }

   // Provider calls, handed on to the owner of the name ----------------------------------------

   public String getDisplayName(ResourceName name) throws NameNotFoundException, RegistrationException {
      return owner(name).getDisplayName(name);
   }

   public String getShortDisplayName(ResourceName name) throws NameNotFoundException, RegistrationException {
      return owner(name).getShortDisplayName(name);
   }

   public ResourceReference lookup(ResourceName name) throws NameNotFoundException, RegistrationException {
      // The registry's own name is answered here, since owner() searches only the map; a null name
      // skips this and owner() throws NameNotFoundException.
      if (name != null && name.getProviderName().equals(getProviderName())) {
         return this;
      }
      return owner(name).lookup(name);
   }

   public boolean isRegistered(ResourceName name) {
      try {
         // A null name or one no provider owns gives false instead of an exception.
         return owner(name).isRegistered(name);
      } catch (NameNotFoundException e) {
         return false;
      }
   }

   public Collection<Resource> children(ResourceName parent) throws NameNotFoundException, RegistrationException {
      return children(parent, null);
   }

   /** The children of no parent are the registered providers. */
   public Collection<Resource> children(ResourceName parent, ResourceName pattern)
         throws NameNotFoundException, RegistrationException {
      // With a parent, the pattern goes unchanged to the parent's owner; only a null parent lists
      // the providers themselves.
      if (parent != null) {
         return owner(parent).children(parent, pattern);
      }
      List<Resource> children = new ArrayList<Resource>();
      for (Provider provider : providers()) {
         // apply() turns any failure into false, so a pattern that cannot be tested drops the
         // provider.
         if (pattern == null || apply(pattern, provider.getResourceName())) {
            children.add(resource(provider));
         }
      }
      return children;
   }

   public Resource parent(ResourceName name) throws NameNotFoundException, RegistrationException {
      return owner(name).parent(name);
   }

   public Collection<Resource> ancestors(ResourceName name) throws NameNotFoundException, RegistrationException {
      return owner(name).ancestors(name);
   }

   public boolean has(ResourceName pattern) {
      for (Provider provider : providers()) {
         // True when the pattern matches a provider's own name or the provider reports a match
         // inside itself; stops at the first hit.
         if (apply(pattern, provider.getResourceName()) || provider.has(pattern)) {
            return true;
         }
      }
      return false;
   }

   public boolean has(ResourceName parent, ResourceName pattern) {
      // A null parent widens the test to every provider.
      if (parent == null) {
         return has(pattern);
      }
      try {
         return owner(parent).has(parent, pattern);
      } catch (NameNotFoundException e) {
         return false;
      }
   }

   private static boolean apply(ResourceName pattern, ResourceName name) {
      try {
         // Any exception counts as no match, including the NullPointerException a null pattern
         // raises here.
         return pattern.apply(name);
      } catch (Exception e) {
         return false;
      }
   }

   /** @return the media portal over all providers' portals */
   public MediaPortal getMediaPortal() {
      try {
         // A new proxy is built on each call; an unset name or a proxy that cannot be built gives
         // null, the second case with a warning.
         return mediaPortalName == null ? null : (MediaPortal) MBeanProxy.get(MediaPortal.class, mediaPortalName, getServer());
      } catch (Exception e) {
         log.warn("Could not reach the media portal " + mediaPortalName, e);
         return null;
      }
   }

   public Collection<TransferPortal> listTransferPortals() {
      return listTransferPortals(null);
   }

   public SourceTransferPortal getSourceTransferPortal(ResourceName sourceItem, ResourceName destinationContainer)
         throws RegistrationException, NameNotFoundException, TransferPortalException {
      // The source item's owner supplies the source side of the transfer.
      return owner(sourceItem).getSourceTransferPortal(sourceItem, destinationContainer);
   }

   public DestinationTransferPortal getDestinationTransferPortal(ResourceName sourceItem, ResourceName destinationContainer)
         throws RegistrationException, NameNotFoundException, TransferPortalException {
      // The destination container's owner supplies the destination side, even when it is another
      // provider than the source's.
      return owner(destinationContainer).getDestinationTransferPortal(sourceItem, destinationContainer);
   }

   public Collection<MediaStreamPortal> listMediaStreamPortals() {
      List<MediaStreamPortal> portals = new ArrayList<MediaStreamPortal>();
      for (Provider provider : providers()) {
         for (MediaStreamPortal portal : provider.listMediaStreamPortals()) {
            // Null portals from a provider are dropped.
            if (portal != null) {
               portals.add(portal);
            }
         }
      }
      return portals;
   }

   public MediaStreamPortal getMediaStreamPortal(ResourceName name) throws RegistrationException, NameNotFoundException {
      return owner(name).getMediaStreamPortal(name);
   }

   public AgentFactoryMBean getTaskFactory(ResourceName provider, String taskType)
         throws RegistrationException, NameNotFoundException {
      return owner(provider).getTaskFactory(provider, taskType);
   }

   // Listings ----------------------------------------------------------------------------------

   /** @return the query pattern of each domain that a provider is registered in */
   public Collection<ResourceName> listDomains() {
      return listDomains(null);
   }

   public Collection<ResourceName> listDomains(ResourceName domainName) {
      // A set, so providers whose domain query patterns are equal add one entry, kept at the place
      // of the first provider in registration order.
      Collection<ResourceName> domains = new LinkedHashSet<ResourceName>();
      for (Provider provider : providers()) {
         if (inDomain(domainName, provider)) {
            domains.add(provider.getResourceName().getDomainQueryPattern());
         }
      }
      return domains;
   }

   public Collection<Provider> listProviders() {
      return listProviders(null);
   }

   public Collection<Provider> listProviders(ResourceName domainName) {
      List<Provider> list = new ArrayList<Provider>();
      for (Provider provider : providers()) {
         if (inDomain(domainName, provider)) {
            list.add(provider);
         }
      }
      return list;
   }

   public Collection<ResourceName> listProvidersForDomain(ResourceName domainName) {
      List<ResourceName> names = new ArrayList<ResourceName>();
      // Filtered through listProviders, so a null domain gives every provider's name.
      for (Provider provider : listProviders(domainName)) {
         names.add(provider.getResourceName());
      }
      return names;
   }

   public Collection<Resource> matches(ResourceName providerName) {
      return matches(null, providerName);
   }

   /** @return the providers in the domain whose names fall under the provider name's domain */
   public Collection<Resource> matches(ResourceName domainName, ResourceName providerName) {
      List<Resource> list = new ArrayList<Resource>();
      for (Provider provider : listProviders(domainName)) {
         // Both filters must pass; a null domainName or providerName leaves that filter open.
         if (inDomain(providerName, provider)) {
            list.add(resource(provider));
         }
      }
      return list;
   }

   /** @return a resource for each domain, named by the domain's query pattern */
   public Collection<Resource> listGroups() {
      return listGroups(null);
   }

   public Collection<Resource> listGroups(ResourceName domainName) {
      List<Resource> groups = new ArrayList<Resource>();
      for (ResourceName domain : listDomains(domainName)) {
         groups.add(new ResourceImpl(domain.getDomain(), domain));
      }
      return groups;
   }

   public Provider getProvider(ResourceName providerName) throws RegistrationException, NameNotFoundException {
      return owner(providerName);
   }

   public Collection<MediaPortal> listMediaPortals() {
      return listMediaPortals(null);
   }

   public Collection<MediaPortal> listMediaPortals(ResourceName portalName) {
      List<MediaPortal> portals = new ArrayList<MediaPortal>();
      for (Provider provider : listProviders(portalName)) {
         // Each provider's getMediaPortal is called twice, once to test and once for the value
         // added.
         if (provider.getMediaPortal() != null) {
            portals.add(provider.getMediaPortal());
         }
      }
      return portals;
   }

   public Collection<TransferPortal> listTransferPortals(ResourceName portalName) {
      List<TransferPortal> portals = new ArrayList<TransferPortal>();
      // The portal name filters providers by domain, as in listProviders.
      for (Provider provider : listProviders(portalName)) {
         for (TransferPortal portal : provider.listTransferPortals()) {
            if (portal != null) {
               portals.add(portal);
            }
         }
      }
      return portals;
   }

   public MediaPortal getMediaPortal(ResourceName portalName) throws RegistrationException, NameNotFoundException {
      MediaPortal portal = owner(portalName).getMediaPortal();
      // Found an owner but it has no media portal: reported as not found.
      if (portal == null) {
         throw new NameNotFoundException("Provider of \"" + portalName + "\" has no media portal.");
      }
      return portal;
   }

   public Collection<Provider> getProvidersFromName(ResourceName name) throws RegistrationException {
      return listProviders(name);
   }

   /** Looks the service up in JNDI under jndiName. */
   public <T> T lookupService(ResourceName path, String jndiName, Class<T> type)
         throws RegistrationException, NameNotFoundException {
      try {
         // narrow turns a remote stub into the asked type before the cast; path is used only in
         // the error message.
         return type.cast(PortableRemoteObject.narrow(new InitialContext().lookup(jndiName), type));
      } catch (NamingException e) {
         throw new NameNotFoundException("Could not find service \"" + jndiName + "\" for \"" + path + "\".", e);
      } catch (ClassCastException e) {
         // A lookup result of the wrong type is a registration error; the ClassCastException is
         // not kept as a cause.
         throw new RegistrationException("Service \"" + jndiName + "\" is not a " + type.getName() + ".");
      }
   }
}
