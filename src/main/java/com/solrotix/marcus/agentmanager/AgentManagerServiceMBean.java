package com.solrotix.marcus.agentmanager;

import com.solrotix.marcus.agent.AgentException;
import com.solrotix.marcus.agent.AgentMBean;
import com.solrotix.marcus.agent.AgentNotFoundException;
import com.solrotix.marcus.agent.AgentState;
import com.solrotix.marcus.agent.Status;
import com.solrotix.marcus.agent.notification.AgentNotification;
import com.solrotix.marcus.agent.notification.IAgentNotificationFilter;
import com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle;
import com.solrotix.marcus.services.BaseClusteredSingletonServiceMBean;

import java.util.List;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.w3c.dom.Element;

/**
 * Interface into the AgentManager MBean
 */
public interface AgentManagerServiceMBean extends BaseClusteredSingletonServiceMBean
{
    public void setSessionFactoryName(String name);

    public String getSessionFactoryName();

    /**
     * Tick intervals are plain ints with no unit stated. The manager tick interval is set
     * separately.
     */
    public void setTickInterval(int interval);

    public int getTickInterval();

    public void setManagerTickInterval(int interval);

    public int getManagerTickInterval();

    /**
     * Method for setting the name of the JRMP Proxy Factory ObjectName
     * 
     * @param name ObjectName of the JRMP Proxy Factory Service
     */
    public void setJRMPProxyFactoryName(ObjectName name);

    /**
     * Getter matching setJRMPProxyFactoryName above.
     */
    public ObjectName getJRMPProxyFactoryName();

    /**
     * Method for setting the name of the Thread Pool service that the manager will be using
     * 
     * @param name ObjectName of the Thread Pool Service
     */
    public void setThreadPoolName(ObjectName name);

    /**
     * The method for getting the name of the Thread Pool service
     * 
     * @return
     */
    public ObjectName getThreadPoolName();

    /**
     * The method for setting the interceptor stacks for the agents
     * 
     * @param interceptors XML Doc for setting up the interceptor
     */
    public void setAgentInterceptors(Element interceptors);

    /**
     * The method for getting the interceptor stacks for the agents
     * 
     * @return
     */
    public Element getAgentInterceptors();

    /**
     * The method for setting the client interceptors
     * 
     * @param interceptors
     */
    public void setClientInterceptors(Element interceptors);

    /**
     * The method for getting the client interceptors
     * 
     * @return
     */
    public Element getClientInterceptors();

    /**
     * The method for getting the invoker name
     * 
     * @return
     */
    public ObjectName getInvokerName();

    /**
     * The method for setting the invoker name
     * 
     * @param name
     */
    public void setInvokerName(ObjectName name);

    /**
     * The method for getting the JNDI name
     * 
     * @return
     */
    public String getJndiName();

    /**
     * The method for setting the JNDI name
     * 
     * @param name
     */
    public void setJndiName(String name);

    /**
     * The method for getting the Partition Object name
     * 
     * @return
     */
    public ObjectName getPartitionObjectName();

    /**
     * The maximum time to wait for a tick thread to come back.
     * 
     * @return Time to wait in milliseconds
     */
    public long getTickThreadCompletionTimeout();

    /**
     * The maximum time to wait for a tick thread to come back.
     * 
     * @param threadCompletionWaitTime Time to wait in milliseconds
     */
    public void setTickThreadCompletionTimeout(long threadCompletionWaitTime);

    /**
     * The maximum time to wait for a tick thread to start.
     * 
     * @return Time to wait
     */
    public long getTickThreadStartTimeout();

    /**
     * The maximum time to wait for a tick thread to start.
     * 
     * @param tickThreadStartWtTime Time to wait
     */
    public void setTickThreadStartTimeout(long tickThreadStartWtTime);

    /**
     * The method for setting the Partition Object name
     * 
     * @param name
     * @see AgentManagerService#setPartitionObjectName(ObjectName)
     */
    public void setPartitionObjectName(ObjectName name) throws AttributeNotFoundException, InstanceNotFoundException, MBeanException, ReflectionException;

    /**
     * isAlive and kill take no arguments and declare no checked exceptions.
     */
    public boolean isAlive();

    public void kill();

    /**
     * Method for getting the URIs of the agents of a specific Agent Type
     * 
     * @param agentType ObjectName that defines objects of a specific Agent Type
     * @return ObjectName[]
     * @throws MalformedObjectNameException
     */
    public ObjectName[] getAgentURIs(ObjectName agentType) throws MalformedObjectNameException;

    /**
     * Counterpart of execute that also declares InvalidFactoryException and takes a raw Map of
     * properties.
     */
    public ObjectName executeOnThisNode(ObjectName agentURI, Map properties)
        throws MalformedObjectNameException, InvalidFactoryException, AgentException;

    /**
     * Method for loading up the Agent into local MBean Server
     * 
     * @param agentURI URI of the desired Agent to be launched
     * @param props properties for the agent
     * @return The ObjectName of the launched Agent.
     * @throws MalformedObjectNameException
     * @throws AgentException
     */
    public ObjectName execute(ObjectName agentURI, Map props)
        throws AgentException, MalformedObjectNameException;

    /**
     * Overload of getAgent that also passes a property map, as execute does.
     */
    public AgentMBean getAgent(ObjectName agentURI, Map props)
        throws AgentException;

    /**
     * Get the actual agent MBean behind this interface
     * 
     * @param agentURI The URI of the agent in question
     * @return The actual agent MBean
     * @throws AgentException
     */
    public AgentMBean getAgent(ObjectName agentURI)
        throws AgentException;

    /**
     * Get the AgentManager for the specific agent URI
     * 
     * @param agentURI The URI of the agent in question
     * @return The AgentManager
     * @throws AgentNotFoundException
     */
    public AgentManagerServiceMBean getAgentManagerFor(ObjectName agentURI)
        throws AgentNotFoundException;

    /**
     * Get the state for the specific agent URI
     * 
     * @param agentURI The URI of the agent in question
     * @return The state
     * @throws AgentException
     */
    public int getState(ObjectName agentURI)
        throws AgentException;

    public String getClusterNodeName();

    /**
     * Set the state for the specific agent URI
     * 
     * @param agent
     * @param status
     * @param message
     * @param cause
     */
    public AgentState setAgentState(AgentMBean agent, Status status, String message, Throwable cause);

    /**
     * Set the state for the specific agent URI
     * 
     * @param agentURI URI of the agent in question
     * @param lifeCycleState
     * @param status
     * @param message
     * @param cause
     */
    public AgentState setAgentState(ObjectName agentURI, ObjectName agent, int lifeCycleState, Status status, String message, Throwable cause);

    /**
     * Gives the history as a list of AgentState, next to the single current AgentState from
     * getAgentState.
     */
    public List<AgentState> getStateHistory(ObjectName agentURI)
        throws AgentException;

    public AgentState getAgentState(ObjectName agentURI)
        throws AgentException;

    /**
     * destroyAgent declares AgentException, while stopAgent below declares any Exception.
     */
    public void destroyAgent(ObjectName agentURI)
        throws AgentException;

    /**
     * Method for calling the stop function of a specific agent
     * 
     * @param agentURI URI of the agent in question
     * @throws Exception
     */
    public void stopAgent(ObjectName agentURI)
        throws Exception;

    /**
     * Declares no checked exceptions, so callers see failures only as unchecked ones.
     */
    public void killOrphan(String clusterNodeName, ObjectName agentURI);

    /**
     * Each remote listener is registered with its own IAgentNotificationFilter and removed by the
     * same handle.
     */
    public void addRemoteNotificationListener(RemoteListenerHandle handle, IAgentNotificationFilter filter);

    public void removeRemoteNotificationListener(RemoteListenerHandle handle);

    /**
     * Method for registering new agent factories with this agent manager node.
     * 
     * @param classObjectType
     * @throws AgentException
     */
    public void registerAgentFactory(ObjectName classObjectType)
        throws AgentException;

    /**
     * Method for unregistering an agent factory from this node
     * 
     * @param classObjectType The ObjectName of the agent factory to remove
     */
    public void unregisterAgentFactory(ObjectName classObjectType);

    /**
     * Method for sending agent notifications to the listener objects
     * 
     * @param aNotify
     */
    public void sendAgentNotification(AgentNotification aNotify);

    /**
     * Overload with a cacheOnTimeout flag, which the one-argument form above lacks.
     */
    public void sendAgentNotification(AgentNotification aNotify, boolean cacheOnTimeout);

    /**
     * Method that returns a printout of the listeners registered with the agent notification engine
     * 
     * @param aURI URI of the agent to check
     * @return The listeners, one per line
     */
    public String printNotificationListeners(ObjectName aURI);
}
