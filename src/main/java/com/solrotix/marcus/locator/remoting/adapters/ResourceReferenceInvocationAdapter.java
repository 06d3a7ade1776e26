/*
 * Adapter keyed by ResourceNames. invoke resolves the key through the provider registry to a
 * ResourceReference and, for a few permitted resource types, calls the named public method on it
 * by reflection. newRemoteReference wraps a ResourceReference in a RemoteReference keyed by
 * ResourceName.
 */
package com.solrotix.marcus.locator.remoting.adapters;

import com.solrotix.marcus.locator.Referenceable;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceReference;
import com.solrotix.marcus.locator.registry.ProviderRegistryServiceMBean;
import com.solrotix.marcus.locator.remoting.ReferenceInvocationAdapter;
import com.solrotix.marcus.locator.remoting.RemoteReference;

import java.lang.reflect.Method;

import javax.management.ObjectName;

public class ResourceReferenceInvocationAdapter implements ReferenceInvocationAdapter<ResourceName> {

   private ProviderRegistryServiceMBean providerRegistry;

   public ResourceReferenceInvocationAdapter(ProviderRegistryServiceMBean providerRegistry) {
      this.providerRegistry = providerRegistry;
   }

   @Override
   public Object invoke(ResourceName key, String method, Object[] args, Class<?>[] argumentTypes) throws Throwable {
      ResourceReference resourceReference = this.providerRegistry.lookup(key);
      // only storage devices, device hosts and audio/video devices may be invoked remotely
      switch (resourceReference.getType()) {
         case ResourceName.TYPE_STORAGE_DEVICE:
         case ResourceName.TYPE_DEVICE_HOST:
         case ResourceName.TYPE_AUDIO_VIDEO_DEVICE: {
            // The method is looked up on the reference's runtime class with exact parameter types,
            // and null argumentTypes selects a no-argument method.
            Method _method = resourceReference.getClass().getMethod(method, argumentTypes == null ? null : argumentTypes);
            // Exceptions thrown by the target method come back wrapped in
            // InvocationTargetException and are not unwrapped here.
            return _method.invoke(resourceReference, args == null ? null : args);
         }
         default:
            // Every other resource type is refused before any reflection takes place.
            throw new UnsupportedOperationException("Cannot not execute \"" + key + "\" remotely!");
      }
   }

   @Override
   public RemoteReference<ResourceName, Referenceable<ResourceName>> newRemoteReference(String invocationURL, ObjectName locatorServiceName, Referenceable<?> reference, Class<?>[] ifaces) throws Throwable {
      // This cast is checked at runtime, so passing any Referenceable that is not a
      // ResourceReference fails with ClassCastException.
      return new RemoteReference<ResourceName, Referenceable<ResourceName>>(invocationURL, locatorServiceName, (ResourceReference) reference, ifaces);
   }

}
