/*
 * Adapter keyed by JMX ObjectNames. invoke turns the parameter classes into the class-name
 * signature that MBeanServer.invoke takes and calls the named MBean operation. newRemoteReference
 * wraps a referenceable in a RemoteReference keyed by ObjectName.
 */
package com.solrotix.marcus.locator.remoting.adapters;

import com.solrotix.marcus.locator.Referenceable;
import com.solrotix.marcus.locator.remoting.ReferenceInvocationAdapter;
import com.solrotix.marcus.locator.remoting.RemoteReference;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class JMXInvocationAdapter implements ReferenceInvocationAdapter<ObjectName> {

   MBeanServer server;

   public JMXInvocationAdapter(MBeanServer server) {
      this.server = server;
   }

   @Override
   public Object invoke(ObjectName key, String method, Object[] args, Class<?>[] argumentTypes) throws Throwable {
      // With null argumentTypes the signature stays null, and, for example, {String.class,
      // int.class} becomes {"java.lang.String", "int"}.
      String[] signature = null;
      if (argumentTypes != null) {
         signature = new String[argumentTypes.length];
         for (int index = 0; index < argumentTypes.length; index++) {
            signature[index] = argumentTypes[index].getName();
         }
      }
      return server.invoke(key, method, args, signature);
   }

   @Override
   public RemoteReference<ObjectName, Referenceable<ObjectName>> newRemoteReference(String invocationURL, ObjectName locatorServiceName, Referenceable<?> reference, Class<?>[] ifaces) throws Throwable {
      // ObjectName lives in javax, so RemoteReference keeps these keys as objects rather than
      // bytes; the generic cast is unchecked because of erasure.
      return new RemoteReference<ObjectName, Referenceable<ObjectName>>(invocationURL, locatorServiceName, (Referenceable<ObjectName>) reference, ifaces);
   }

}
