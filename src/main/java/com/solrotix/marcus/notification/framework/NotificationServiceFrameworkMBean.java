package com.solrotix.marcus.notification.framework;

import org.jboss.system.ServiceMBean;

/**
 * A notification service: its sender hands each send call to the listeners registered with it.
 */
public interface NotificationServiceFrameworkMBean<S, L> extends ServiceMBean {

	/** @return the sender whose every sendX(args) calls receiveX(args) on each registered listener */
	S getSender();

	void registerListener(L listener);

	void unregisterListener(L listener);

	/** @return the JNDI name the service is bound under, the serviceName of its sender's SendType */
	String getJndiName();
}
