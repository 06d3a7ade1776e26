package com.solrotix.marcus.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;

import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.ha.singleton.HASingletonSupport;
import org.jboss.util.naming.Util;

/**
 * Base of the services that run as HA singletons over a cluster partition. The partition elects
 * one master node; methods that only the master may run are called through
 * {@link #callMethodOnMaster(String, Object[], Class[])}. While this node is the master, the
 * name of this node is bound in JNDI under {@link #getMasterJndiName()}.
 */
public class BaseClusteredSingletonService extends HASingletonSupport implements BaseClusteredSingletonServiceMBean
{
	/** The partition name, which subclasses may also set while they start. */
	private String partitionName;

	public void setPartitionName(String partitionName)
	{
		super.setPartitionName(partitionName);
		this.partitionName = partitionName;
	}

	public String getPartitionName()
	{
		return partitionName != null ? partitionName : super.getPartitionName();
	}

	/** Finds the partition that this service was last given, whatever its state was then. */
	protected HAPartition findHAPartitionWithName(String name) throws Exception
	{
		return super.findHAPartitionWithName(getPartitionName());
	}

	/**
	 * Runs the named method of this service on the master node: directly when this node is the
	 * master, else on the master through a partition RPC.
	 * @param name the name of the method
	 * @param args its arguments, null for none
	 * @param types its parameter types, null for none
	 * @return what the method returned on the master
	 * @throws Exception what the method threw on the master, or an Exception when no master
	 *             answered
	 */
	public Object callMethodOnMaster(String name, Object[] args, Class[] types) throws Exception
	{
		if (isMasterNode())
		{
			Object[] result = _callMethodOnMaster(name, args, types);
			if (result[1] != null)
			{
				throw (Exception) result[1];
			}
			return result[0];
		}
		List results = getPartition().callMethodOnCluster(getServiceHAName(), "_callMethodOnMaster",
				new Object[] { name, args, types }, new Class[] { String.class, Object[].class, Class[].class }, true);
		for (Iterator i = results.iterator(); i.hasNext();)
		{
			Object result = i.next();
			if (result instanceof Object[])
			{
				Object[] answer = (Object[]) result;
				if (answer[1] != null)
				{
					throw (Exception) answer[1];
				}
				return answer[0];
			}
		}
		throw new Exception("No master node of " + getServiceName() + " answered the call of " + name + ".");
	}

	/**
	 * The end of {@link #callMethodOnMaster(String, Object[], Class[])} on each node: only the
	 * master runs the method.
	 * @return null on a node that is not the master, else the method's result and the exception
	 *         it threw
	 */
	public Object[] _callMethodOnMaster(String name, Object[] args, Class[] types)
	{
		if (!isMasterNode())
		{
			return null;
		}
		try
		{
			Method method = getClass().getMethod(name, types == null ? new Class[0] : types);
			return new Object[] { method.invoke(this, args == null ? new Object[0] : args), null };
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getTargetException();
			return new Object[] { null, cause instanceof Exception ? cause : new Exception(cause) };
		}
		catch (Exception e)
		{
			return new Object[] { null, e };
		}
	}

	/** @return true when this node is the elected master of this service */
	public boolean isResourceMaster()
	{
		return isMasterNode();
	}

	/** @return the name of this node in the cluster partition */
	public String getClusterNodeName()
	{
		return getPartition().getClusterNode().getName();
	}

	public void startSingleton()
	{
		super.startSingleton();
		String jndiName = getMasterJndiName();
		if (jndiName != null)
		{
			try
			{
				Util.rebind(new InitialContext(), jndiName, getClusterNodeName());
			}
			catch (Exception e)
			{
				log.warn("Could not bind the master node under " + jndiName, e);
			}
		}
	}

	public void stopSingleton()
	{
		String jndiName = getMasterJndiName();
		if (jndiName != null)
		{
			try
			{
				Util.unbind(new InitialContext(), jndiName);
			}
			catch (Exception e)
			{
				log.debug("Could not unbind " + jndiName, e);
			}
		}
		super.stopSingleton();
	}

	/** @return the JNDI name under which the master node's name is bound, null for none */
	protected String getMasterJndiName()
	{
		return null;
	}
}
