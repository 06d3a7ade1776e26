package com.solrotix.marcus.locator.remoting.ejb;

import com.solrotix.marcus.locator.remoting.RemoteReferenceProxy;

import javax.ejb.Stateless;
import javax.management.ObjectName;

import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanServerLocator;

/**
 * Runs a call on a located resource for a remote client: the call goes to the locator service
 * named by the call, which hands it to the invocation adapter of the resource's key.
 */
@Stateless
public class RemoteResourceReferenceEJBProxyBean implements RemoteResourceReferenceEJBProxy
{
	public <K> Object invoke(ObjectName locatorServiceName, K objectKey, String method, Object[] args, Class<?>[] argumentTypes)
		throws Throwable
	{
		RemoteReferenceProxy locator = (RemoteReferenceProxy) MBeanProxy.get(RemoteReferenceProxy.class, locatorServiceName,
			MBeanServerLocator.locateJBoss());
		return locator.invoke(locatorServiceName, objectKey, method, args, argumentTypes);
	}
}
