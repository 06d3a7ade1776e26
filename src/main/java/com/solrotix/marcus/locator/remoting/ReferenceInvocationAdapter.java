/*
 * Server-side back end keyed by K: invoke dispatches a named method to the object the key
 * identifies, and newRemoteReference wraps a Referenceable for clients.
 */
package com.solrotix.marcus.locator.remoting;

import com.solrotix.marcus.locator.Referenceable;

import javax.management.ObjectName;

public interface ReferenceInvocationAdapter<K> {

   public Object invoke(K key, String method, Object[] args, Class<?>[] argumentTypes) throws Throwable;

   public RemoteReference<? extends K, ? extends Referenceable<K>> newRemoteReference(String invocationURL, ObjectName locatorServiceName, Referenceable<?> reference, Class<?>[] inspectedInterfaces)
            throws Throwable;

}
