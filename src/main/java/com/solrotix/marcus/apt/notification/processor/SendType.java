package com.solrotix.marcus.apt.notification.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface whose {@link SendMethod}s are sent as notifications to the listeners of a
 * notification service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SendType {
	boolean exclusive();
	String listenerName();
	String serviceName();
}
