/*
 * Remote entry point that the handler calls through a transporter client, passing the locator
 * service name, object key, method name, arguments and parameter types.
 */
package com.solrotix.marcus.locator.remoting;

import javax.management.ObjectName;

public interface RemoteReferenceProxy {

   public <K> Object invoke(ObjectName locatorServiceName, K objectKey, String method, Object[] args, Class<?>[] argumentTypes) throws Throwable;

}
