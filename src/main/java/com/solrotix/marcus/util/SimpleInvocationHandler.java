package com.solrotix.marcus.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invocation handler that calls the method of the same name and parameter types on a target.
 */
public class SimpleInvocationHandler implements InvocationHandler {

	private final Object target;

	public SimpleInvocationHandler(Object target) {
		this.target = target;
	}

	public Object getTarget() {
		return target;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return target.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
