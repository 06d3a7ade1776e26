/*
 * Proxy handler behind RemoteReference. Each call either runs on the downloaded client stub or
 * goes through a transporter client to the invocation URL, together with the locator service name
 * and the object key. A result that is itself a RemoteReference is turned into a proxy, inheriting
 * this URL when it has none, so chains of remote objects stay reachable. Wrapped exceptions are
 * unwrapped so callers see the original.
 */
package com.solrotix.marcus.locator.remoting;

import com.solrotix.marcus.client.TransporterClient;
import com.solrotix.marcus.util.StringUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

import javax.management.ObjectName;

class RemoteReferenceInvocationHandler implements InvocationHandler {

   private RemoteReferenceProxy reference;

   private Object objectKey;

   private Object clientStub;

   private String invocationURL;

   private ObjectName locatorServiceName;

   protected RemoteReferenceInvocationHandler(String invocationURL, ObjectName locatorServiceName, Object objectKey, Object clientStub) throws Exception {
      super();
      this.invocationURL = invocationURL;
      this.locatorServiceName = locatorServiceName;
      this.objectKey = objectKey;
      this.clientStub = clientStub;
      // Created once per handler and reused for every remote call on the proxy.
      this.reference = (RemoteReferenceProxy) TransporterClient.createTransporterClient(invocationURL, RemoteReferenceProxy.class);
   }

   @Override
   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      try {
         Object object = null;
         boolean executeOnClient = false;
         boolean handledLocally = false;
         Method localMethod = null;

         // A local call needs a stub whose class has a public method with the same name and
         // parameter types, annotated ExecuteOnClient; otherwise executeOnClient stays false.
         if (clientStub != null) {
            try {
               localMethod = clientStub.getClass().getMethod(method.getName(), method.getParameterTypes());
               executeOnClient = localMethod.getAnnotation(ExecuteOnClient.class) != null;
            } catch (Throwable ex) {
               // no local counterpart; invoke remotely
            }

            if (executeOnClient) {
               handledLocally = true;
               object = localMethod.invoke(clientStub, args);
            }
         }

         if (!handledLocally) {
            // The method is sent by name together with its parameter types, which lets the server
            // side tell overloads apart.
            object = reference.invoke(locatorServiceName, objectKey, method.getName(), args, method.getParameterTypes());
         }

         if (object instanceof RemoteReference) {
            RemoteReference<?, ?> remoteReference = (RemoteReference)object;
            // A returned reference with an empty URL is pointed at the URL this handler uses
            // before its proxy is built.
            if (StringUtils.isEmpty(remoteReference.getInvocationURL())) {
               remoteReference.setInvocationURL(invocationURL);
            }
            return ((RemoteReference<?, ?>)object).getObjectReference();
         }

         return object;
      } catch (UndeclaredThrowableException ex) {
         if (ex.getCause() != null) {
            throw ex.getCause();
         }
         throw ex;
      } catch (InvocationTargetException ex) {
         // thrown by the client stub's own method
         throw ex.getCause();
      }
   }

}
