package com.solrotix.marcus.agent;

import com.solrotix.marcus.agent.notification.AgentNotification;
import com.solrotix.marcus.agent.notification.AgentNotificationFilter;
import com.solrotix.marcus.agent.notification.IAgentNotificationFilter;
import com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle;
import com.solrotix.marcus.agentmanager.AgentManagerServiceMBean;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.jboss.logging.Logger;
import org.jboss.metadata.MetaData;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanServerLocator;
import org.jboss.util.threadpool.ThreadPool;
import org.jboss.util.threadpool.ThreadPoolMBean;
import org.w3c.dom.Element;

/**
 * Agents are the main active components in the Marcus ecosystem.
 * Agents are configured via a configuration element and are 
 * manipulated via an Agent Factory service. 
 * 
 */
public abstract class Agent implements AgentMBean
{
    /**
     * getJNDIName appends the URI to this prefix, so an agent named "d:type=x" binds at
     * "agents/id=d:type=x".
     */
    public static final String DEFAULT_AGENTS_JNDI_PREFIX = "agents/id=";    
    /**
     * The logger is named after the concrete subclass, not Agent, because getClass() resolves at
     * runtime.
     */
    protected Logger log = Logger.getLogger(getClass().getName());

    protected volatile boolean started      = false;
    protected volatile boolean waitingToStart      = false;    
    protected volatile boolean starting     = false;
    protected volatile boolean stopped      = false;
    protected volatile boolean stopping     = false;
    protected volatile boolean ticking      = false;    

    /**
     * The value stays undefined until the constructor assigns it, and no predicate matches it.
     */
    protected volatile int lifeCycleState = AgentState.STATE_UNDEFINED;
    protected Map properties;
    protected ObjectName agentType;
    protected AgentFactoryMBean factory;
    protected AgentManagerServiceMBean manager;    
    protected AgentNotificationFilter myFilter;
    protected ThreadPool threadPool;
    /**
     * This caches the last AgentState returned by the manager. Each setState refreshes it, and
     * getAgentState reads it.
     */
    private AgentState status;

    /**
     * C'tor.  Every agent must be associated with an agent
     * manager, which keeps the state history and life cycle
     * of the agent.
     * 
     * @param manager the agent manager that manages this agent.
     */
    public Agent(AgentManagerServiceMBean manager, 
            ObjectName agentType,
            Map properties,
            Element config)
    throws Exception
    {
        // The flag is set before any step that can throw, so a half-built agent still reads as
        // waiting. Only start() clears it.
        waitingToStart = true;
        if(agentType == null)
        {
            // Agent type cannot be null.
            throw new AgentException("Agent type not provided for Agent "+ agentType);
        }
        
        MBeanServer server = MBeanServerLocator.locateJBoss();
        // The factory must be in place before getURI() runs, because the URI is derived by the
        // factory from the properties. getFactoryClass() runs here, before subclass fields are
        // initialized, so an override must not read them.
        this.factory = (AgentFactoryMBean) MBeanProxy.get( getFactoryClass(), agentType, server );
        // these need to be assigned before the AgentState is queried
        this.manager = manager;
        this.agentType = agentType;
        // Both factory and properties must be set before this line, since the filter calls
        // getURI().
        this.properties = properties;
        this.myFilter = new AgentNotificationFilter(getURI(), getAgentType());

        // fetch the agent state from the service
        AgentState status = null;
        try
        {
            // A manager failure is swallowed, and the agent is then treated as not yet known to
            // the manager.
            status = manager.getAgentState(getURI());
        }
        catch(AgentException ex)
        {
            /* IGNORE */
        }
        
        // configure the thread pool for this agent       
        ThreadPoolMBean threadPoolService = (ThreadPoolMBean) MBeanProxy.get( ThreadPoolMBean.class, manager.getThreadPoolName(), server );
        this.threadPool = threadPoolService.getInstance();
        
        // initialize the state based on what came from the manager.
        if(status!=null)
        {
            // The stored lifecycle state is restored before reporting, so the OK state below is
            // recorded under the restored value rather than STATE_UNDEFINED.
            lifeCycleState = status.getState();
            setState(Status.OK, "Created agent \""+  agentType + " [" + getURI() + "]\" on node \"" + manager.getClusterNodeName() + "\".");        
        }
        else
        {
            // do notify that the agent was not found.
            setState(AgentState.STATE_QUEUED, "Created agent \""+  agentType + " [" + getURI() + "]\" on node \"" + manager.getClusterNodeName() + "\".");
            log.error("Created agent \""+  agentType + " [" + getURI() + "]\" on node \"" + manager.getClusterNodeName() + "\".");            
        }
    }


    /**
     * Updates the state of the agent and notifies the manager
     * of the change in state.
     * 
     * @param state the new state of the agent.
     */
    public AgentState setState(int state)
    {
        // if no change, nothing to do.
        if(lifeCycleState != state)
        {
            // This is the only setState form that skips notifying the manager when the lifecycle
            // value is unchanged. All the other overloads always call the manager.
            return setState(Status.OK,state,null,null);
        }
        else
        {
            try
            {
                // When nothing changed, the cached state is returned, or null if the manager
                // cannot supply it.
                return getAgentState();
            }
            catch(Exception ex)
            {
                return null;
            }
        }
    }    
    
    /**
     * Updates the state of the agent and notifies the manager
     * of the change in state.
     * 
     * @param state the new state of the agent.
     */
    public synchronized AgentState setState(int state, String message)
    {
        return setState(Status.OK,state,message,null);
    }    
    
    /**
     * Updates the state of the agent and notifies the manager
     * of the change in state.
     * 
     * @param status the new status of the agent.
     */
    public synchronized AgentState setState(Status status, String message)
    {
        return setState(status,getLifeCycleState(),message,null);
    }
    
    /**
     * Updates the state of the agent and notifies the manager 
     * of the change in state.
     * 
     * @param status the new status of the agent.
     */
    public synchronized AgentState setState(Status status, String message, Throwable cause)
    {
        return setState(status,getLifeCycleState(),message,cause);
    }   
    
    /**
     * Updates the state of the agent and notifies the manager
     * of the change in state.
     * 
     * @param status the new status of the agent.
     */
    public synchronized AgentState setState(Status status, int state, String message)
    {       
        return setState(status, state, message, null);
    }     
    
    /**
     * Updates the state of the agent and notifies the manager 
     * of the change in state.
     * 
     * @param status the new status of the agent.
     */
    public synchronized AgentState setState(Status status, int state, String message, Throwable cause)
    {	
        // The lifecycle value is updated before the manager is called, so the manager sees the new
        // value through this agent.
        if(lifeCycleState != state)
        {
            lifeCycleState = state;
        }
        
        // Only ERROR and WARNING are logged at their own level. OK is logged only when debug is
        // on, and any other status is not logged here.
        if(status == Status.ERROR)
        {
            log.error("[" + getURI() + "] " + message, cause);
        }
        else if(status == Status.WARNING)
        {
            log.warn("[" + getURI() + "] " + message, cause);
        }
        if(log.isDebugEnabled() && status == Status.OK)
        {
            log.debug("[" + getURI() + "] " + message, cause);
        }

        // The manager's returned state replaces the cache, so a later getAgentState returns this
        // result without another manager call.
        this.status = manager.setAgentState(this, status, message,cause);
        return this.status;
    }    
    
    
    /** 
     * Agents uniquely reference agents by their ObjectName in 
     * order to support the use of cascaded class loader structures
     * and reference implementations of the core interface(s).
     * This method returns that unique agent name.
     * 
     * @return the type name for this agent.
     */
    public ObjectName getAgentType()
    {
        return agentType;
    }


    /**
     * Returns the unique URI for this agent.
     * 
     * @return the URI for this agent
     */
    final public ObjectName getURI()
    {
        // This stays null, after the error is logged, when the factory cannot build the name.
        // Callers receive that null.
        ObjectName objName = null;

        try
        {
            objName = getLocalObjectName();
        }
        catch(Exception e)
        {
            log.error("Caught " + e.getClass().getName() + ", with message: " + e.getMessage(), e);
        }

        return objName;
    }

    /**
     * Indicates whether the agent is queued for execution.
     * 
     * @return a flag indicating whether the interval is queued for execution.
     */
    public boolean isQueued() 
    {
        return lifeCycleState == AgentState.STATE_QUEUED;
    }

    /**
     * Indicates whether the agent is initialized.
     * 
     * @return a flag indicating whether the interval is initialized.
     */
    public boolean isInitialized() 
    {
        return lifeCycleState == AgentState.STATE_INITIALIZED;
    }

    /**
     * Indicates whether the agent is in the act of running.
     * 
     * @return a flag indicating whether the interval is running.
     */
    public boolean isRunning()
    {
        // STATE_RUNNING alone is not enough here. Any start or stop transition in progress, or
        // a completed stop, makes this false.
        return lifeCycleState == AgentState.STATE_RUNNING && !isStarting() && !isStopping() && !isStopped();
    }

    /**
     * Indicates whether the agent can tick or not.
     * 
     * @return a flag indicating whether the interval is running and capable of a tick.
     */
    public boolean canTick()
    {
        // This checks only the transition flags, not lifeCycleState, so an agent that was never
        // started can still tick.
        return !isStarting() && !isStopping() && !isStopped();
    }    

    /**
     * Indicates whether the agent is finished running or not.
     * 
     * @return a flag indicating whether the interval is ready to run again.
     */
    public boolean isFinished() 
    {
        return lifeCycleState == AgentState.STATE_FINISHED;
    }

    /**
     * Returns the initialization properties for this agent.
     * 
     * @return the properties for this agent.
     */
    public Map getProperties() 
    {   
        return properties;
    }

    /**
     * Returns the current state of this agent.
     * 
     * @return the life cycle state.
     */
    public int getLifeCycleState() 
    {
        return lifeCycleState;
    }

    /* (non-Javadoc)
     * @see com.solrotix.marcus.agent.AgentMBean#getStateHistory()
     */
    public List<AgentState> getStateHistory() throws AgentException
    {
        return manager.getStateHistory(getURI());
    }

    /* (non-Javadoc)
     * @see com.solrotix.marcus.agent.AgentMBean#getAgentState()
     */
    public synchronized AgentState getAgentState() throws AgentException
    {
    	// The state is fetched from the manager only until the first setState or fetch fills the
    	// cache.
    	if(status == null)
    	{
    		status = manager.getAgentState(getURI());
    	}
        return status;
    }

    public String getJNDIName()
    {
        return DEFAULT_AGENTS_JNDI_PREFIX + getURI();
    }

    /** 
     * This method is used with MBeanProxy to reference
     * the remote proxy name.
     * 
     * @return the remote proxy/stub name.
     * @throws MalformedObjectNameException thrown if we cannot get a proxy name.
     */
    final public ObjectName getRemoteObjectName() throws MalformedObjectNameException
    {
    	return factory.remoteObjectName( properties );
    }

    /** 
     * This method is used with MBeanProxy to reference
     * the local agent name.
     * 
     * @return the agent name.
     * @throws MalformedObjectNameException thrown if we cannot get the agent name.
     */
    final public ObjectName getLocalObjectName() throws MalformedObjectNameException
    {
    	return factory.objectName( properties );
    }    

    /* (non-Javadoc)
     * @see com.solrotix.marcus.agent.AgentMBean#start()
     */
    public synchronized void start()
    throws Exception
    {
        // is it already started?
        if(isStarting() || isStarted())
        {
            // it's already started, we do nothing.
            return;
        }

        if(manager == null)
        {
            // Agent manager cannot be null
            throw new AgentException("Agent Manager not provided for Agent "+ agentType);
        }

        long start = System.currentTimeMillis();
        // The OK state is reported before startImpl runs, so the manager records the attempt even
        // if startup fails.
        setState(Status.OK, "Starting agent \""+  getAgentType() + " [" + getURI() + "]\" on node \"" + manager.getClusterNodeName() + "\".");

        // Do startup of the agent.
        try
        {
            // The flags are volatile, so readers outside this lock see starting=true and canTick()
            // returns false while startImpl runs. waitingToStart is cleared even if startup then
            // fails.
            starting = true;
            waitingToStart = false;
            startImpl();

            // This is reached only when startImpl returns normally. After a failure started stays
            // false, so a later start() tries again.
            started = true;
            if(log.isDebugEnabled())
            {
                log.debug("Agent \""+  getAgentType() + " [" + getURI() + "]\" started on node \"" + manager.getClusterNodeName() + "\" in "+  (System.currentTimeMillis()-start) + " millis.");
            }
        }
        catch(Throwable ex)
        {
            // Any failure, including an Error, is recorded as an ERROR state and rethrown wrapped
            // in AgentException.
            setState(Status.ERROR, ex.getMessage(), ex);
            throw new AgentException(ex);
        }
        finally
        {
            starting = false;
        }
    }

    /* (non-Javadoc)
     * @see com.solrotix.marcus.agent.AgentMBean#cancel()
     */
    public synchronized void cancel() throws Exception
    {
        log.info("Canceling "+getAgentType() +"/"+getURI());

        // A repeated cancel or stop does nothing. Nothing in this class resets stopped, so once
        // set the agent can no longer tick.
        if(isStopping() || isStopped())
        {
            return;
        }

        try
        {
            stopping = true;     
            cancelImpl();
            // If cancelImpl throws, stopped stays false and the exception propagates, so a later
            // cancel or stop runs again.
            stopped = true;
        }
        finally
        {
            stopping = false;
        }
    }


    /* (non-Javadoc)
     * @see com.solrotix.marcus.agent.AgentMBean#stop()
     */
    public synchronized void stop() throws Exception
    {
        log.info("Stopping "+getAgentType() +"/"+getURI());

        if(isStopping() || isStopped())
        {
            return;
        }

        try
        {
            stopping = true;            
            stopImpl();
            // If stopImpl throws, stopped stays false and the exception propagates, so stop() can
            // be retried.
            stopped = true;
        }
        finally
        {          
            stopping = false;
        }
    }    

    public synchronized void tick() throws Exception
    {
        ticking = true;
        // Failures from tickImpl are recorded as an ERROR state and not rethrown, so a failing
        // tick does not escape to the caller.
        try
        {
            if(canTick())
            {
                tickImpl();
            }
        }
        catch(Throwable ex)
        {
            setState(Status.ERROR, "Error ticking Agent \"" + getURI() + "\" - " + ex.toString(), ex);
        }
        finally
        {
            ticking = false;
        }
    }

    /**
     * An indicator to determine whether or not 
     * this agent has been started.
     * 
     * @return true if the agent has been started, false otherwise.
     */
    public boolean isStarted()
    {
        return started;
    }

    /**
     * An indicator to determine whether or not 
     * this agent is waiting to be started.
     * 
     * @return true if the agent is waiting to start, false otherwise
     */
    public boolean isWaitingToStart()
    {
        return waitingToStart;
    }

    /**
     * An indicator to determine whether or not 
     * this agent is being started.
     * 
     * @return true if the agent is being started, false otherwise.
     */
    public boolean isStarting()
    {
        return starting;
    }    

    /**
     * An indicator to determine whether or not 
     * this agent is stopped.
     * 
     * @return true if the agent has indicated that it is stopped, false otherwise.
     */
    public boolean isStopped()
    {
        return stopped;
    }    

    /**
     * An indicator to determine whether or not 
     * this agent is stopping.
     * 
     * @return true if the agent is stopping, false otherwise.
     */
    public boolean isStopping()
    {
        return stopping;
    }    

    /**
     * An indicator to determine whether or not 
     * this agent is ticking.
     * 
     * @return true if the agent is ticking, false otherwise.
     */
    public boolean isTicking()
    {
        return ticking;
    }
    
    /**
     * An indicator to determine whether this agent
     * is in error or not.
     * 
     * @return true if this agent is in error, false otherwise.
     */
    public boolean inError()
    {
        AgentState status = null;
        try
        {
            status = getAgentState();
        }
        catch(AgentException ex)
        {
            /* IGNORE */
        }
        if(status!=null)
        {
            // The state holds the status as an int, so it is compared against the enum ordinal. If
            // the manager cannot be reached, this returns false.
            return status.getStatus() == Status.ERROR.ordinal();
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Delegates the start request to subclasses as necessary.
     * 
     * @throws Exception thrown in case of any error.
     */
    protected abstract void startImpl() throws Exception;


    /**
     * Delegates the stop request to subclasses as necessary.
     * 
     * @throws Exception thrown in case of any error.
     */
    protected abstract void stopImpl() throws Exception;

    /**
     * Delegates the cancel request to subclasses as necessary.
     * 
     * @throws Exception thrown in case of any error.
     */
    protected abstract void cancelImpl() throws Exception;

    /**
     * Delegates the destroy request to subclasses as necessary.
     * 
     * @throws Exception thrown in case of any error.
     */
    public abstract void destroy() throws Exception;
    
    /**
     * Delegates the tick to subclasses as necessary.
     * 
     * @throws Exception on any error
     */
    protected abstract void tickImpl() throws Exception;

    /**
     * This method returns the local interface version of this MBean.
     * For example, "com.xyz.abc.XYZABCAgent"
     * 
     * @return class instance for this agent
     */
    public abstract Class getAgentInterface();

    
    /* (non-Javadoc)
     * @see com.solrotix.marcus.agent.AgentMBean#addRemoteNotificationListener(com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle, com.solrotix.marcus.agent.notification.IAgentNotificationFilter)
     */
    public void addRemoteNotificationListener(RemoteListenerHandle l, IAgentNotificationFilter f)
    {
        if( ! getURI().equals(f.getURI()) )
            throw new IllegalArgumentException("filter's uri does not match agent's");
        manager.addRemoteNotificationListener(l,f);
    }

    /* (non-Javadoc)
     * @see com.solrotix.marcus.agent.AgentMBean#addRemoteNotificationListener(com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle)
     */
    public void addRemoteNotificationListener(RemoteListenerHandle l)
    {
        addRemoteNotificationListener(l,myFilter);
    }
    
    /* (non-Javadoc)
     * @see com.solrotix.marcus.agent.AgentMBean#removeRMINotificationListener(com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle)
     */
    public void removeRMINotificationListener(RemoteListenerHandle listener)
    {
        manager.removeRemoteNotificationListener(listener);
    }
    
	protected void sendNotification(Serializable userData)
	{
		sendNotification(userData, false);
	}
    
    /**
     * Sends an agent notification from this agent through the
     * agent manager.
     * 
     * @param userData the user data in the notification.
     * @param stateMessage currently unused.
     */
    protected void sendNotification(Serializable userData, boolean stateMessage)
    {
        AgentNotification notification = new AgentNotification(getURI(), getAgentType());
        notification.setUserData(userData);
        manager.sendAgentNotification(notification);
    }

    // TODO: get a better way to extract element values
    protected String getConfigString(Element config, String name) throws AgentException
    {
    	String result = null;

    	try
    	{
	    	// Only the first child with this tag is used.
	    	Iterator<Element> iter = MetaData.getChildrenByTagName(config, name);
	    	// A factory without a configuration gives no iterator. next() throws
	    	// NoSuchElementException when no child matches, and the catch below turns that into an
	    	// AgentException.
	    	Element pElement = iter == null ? null : iter.next();
	
	    	if(pElement == null)
	    		throw new AgentException(name + " was not specified in factory configuration.");
	    		
	    	result = MetaData.getElementContent(pElement);
	
	    	// An element that is present but empty is rejected the same way as a missing one.
	    	if(result == null || result.length() == 0)
	    		throw new AgentException("Invalid " + name + " was specified in factory configuration.");
	    }
    	catch(NoSuchElementException ex)
    	{
    		throw new AgentException("NoSuchElement \"" + name + "\" found in configuration for \"" + getAgentType() + "\"!", ex );    		
    	}
    	return result;
    }

	// TODO: get a better way to extract element values
    protected String getConfigString(Element config, String name, String def)
    {
        String result = def;

        try
        {
        	// Any AgentException, whether from a missing or an empty element, falls back to def
        	// and logs a warning.
        	result = getConfigString(config, name);
        }
        catch(AgentException ex)
        {
        	log.warn(name + " was not specified in factory configuration.  Defaulting to " + result + ".");
        }

        return result;

    }

    protected long getConfigLong(Element config, String name) throws AgentException
    {
        long result = Long.MIN_VALUE;
        
        try
        {
        	// Long.MIN_VALUE is never returned. The method either parses the value or throws.
        	result = Long.parseLong(getConfigString(config, name));
        }
    	catch(NumberFormatException ex)
    	{
    		// A non-numeric value such as "abc" becomes an AgentException, so the defaulting
    		// overload also falls back on it.
    		throw new AgentException(name + " element is not a valid long.");    		
    	}

        return result;    
    }


    protected long getConfigLong(Element config, String name, long def)
    {
        long result = def;

        try
        {
        	// Missing, empty and unparseable values all yield def.
        	result = getConfigLong(config, name);
        }
        catch(AgentException ex)
        {
        	log.warn(name + " was not specified in factory configuration.  Defaulting to " + result + ".");
        }

        return result;
    }

    protected int getConfigInt(Element config, String name) throws AgentException
    {
        int result = Integer.MIN_VALUE;
        
        try
        {
        	// Values outside the int range, such as "3000000000", fail to parse here, and the
        	// defaulting overload then returns its default.
        	result = Integer.parseInt(getConfigString(config, name));
        }
    	catch(NumberFormatException ex)
    	{
    		throw new AgentException(name + " element is not a valid int.");    		
    	}

        return result;    
    }


    protected int getConfigInt(Element config, String name, int def)
    {
        int result = def;

        try
        {
        	// Missing, empty, unparseable and out-of-range values all yield def.
        	result = getConfigInt(config, name);
        }
        catch(AgentException ex)
        {
        	log.warn(name + " was not specified in factory configuration.  Defaulting to " + result + ".");
        }

        return result;
    }

	public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception
    {
		// An explicit registration name takes precedence. Otherwise the name comes from the
		// factory, which is the same name getURI() returns.
		return (name==null) ? getLocalObjectName() : name;
    }


	public void postRegister(Boolean registrationDone)
	{
	}

	public void preDeregister() throws Exception
    {
    }

	public void postDeregister()
	{
    }

	public String printRemoteListeners()
	{
		return manager.printNotificationListeners(getAgentType());
	}

    /**
     * Returns the Factory class for this type of Agent.  Subclasses
     * should override with their agent specific factory interface as necessary.
     *  
     * @return the factory class for this type of Agent.
     */
    protected Class<? extends AgentFactoryMBean> getFactoryClass()
    {
    	// The constructor uses the returned interface to build the factory proxy. Subclasses
    	// return their own factory interface to reach methods specific to it.
    	return AgentFactoryMBean.class;
    }
}
