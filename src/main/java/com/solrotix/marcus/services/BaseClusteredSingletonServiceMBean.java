package com.solrotix.marcus.services;

import org.jboss.ha.singleton.HASingletonMBean;

/**
 * Management interface of a service that runs as an HA singleton over a cluster partition: the
 * elected master node runs the singleton part between {@link #startSingleton()} and
 * {@link #stopSingleton()}.
 */
public interface BaseClusteredSingletonServiceMBean extends HASingletonMBean
{
	/** Called on the node that has become the master. */
	public void startSingleton();

	/** Called on the node that is no longer the master. */
	public void stopSingleton();

	/** @return true when this node is the elected master of this service */
	public boolean isResourceMaster();
}
