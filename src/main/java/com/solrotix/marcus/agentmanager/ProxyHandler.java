/*
 * Turns each call on a proxy into a remote JMX call on one named MBean through the RMI adaptor.
 * The handler holds the adaptor and the MBean's ObjectName, and invoke chooses between reading an
 * attribute and invoking an operation from the method's name, arguments and return type.
 */
package com.solrotix.marcus.agentmanager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.jboss.jmx.adaptor.rmi.RMIAdaptor;

/**
 * Backs a proxy of an MBean interface with an MBean on another node's MBean server: getters are
 * read as attributes, other methods are invoked as operations.
 */
public class ProxyHandler implements InvocationHandler {

	private final RMIAdaptor server;

	private final ObjectName name;

	public ProxyHandler(RMIAdaptor server, ObjectName name) {
		this.server = server;
		this.name = name;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String methodName = method.getName();
		boolean noArgs = args == null || args.length == 0;
		try {
			// A no-argument getter maps to the attribute named after the prefix, with its case
			// kept: getState reads attribute "State". A bare "get" or a void get method falls
			// through to an operation.
			if (noArgs && methodName.startsWith("get") && methodName.length() > 3 && method.getReturnType() != Void.TYPE) {
				return server.getAttribute(name, methodName.substring(3));
			}
			// Only a primitive boolean return qualifies, so an isRunning that returns Boolean is
			// invoked as an operation.
			if (noArgs && methodName.startsWith("is") && methodName.length() > 2 && method.getReturnType() == Boolean.TYPE) {
				return server.getAttribute(name, methodName.substring(2));
			}
			// The JMX signature is the parameter types' class names: (int, String) gives "int" and
			// "java.lang.String", which the server uses to pick the operation.
			Class<?>[] types = method.getParameterTypes();
			String[] signature = new String[types.length];
			for (int i = 0; i < types.length; i++) {
				signature[i] = types[i].getName();
			}
			return server.invoke(name, methodName, args, signature);
		} catch (MBeanException e) {
			// Rethrows the exception the MBean itself threw instead of the JMX wrapper; other
			// exceptions pass through unchanged.
			throw e.getTargetException() != null ? e.getTargetException() : e;
		} catch (RuntimeMBeanException e) {
			throw e.getTargetException() != null ? e.getTargetException() : e;
		}
	}
}
