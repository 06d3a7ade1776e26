/*
 * Runs a cluster-wide scheduler that keeps tasks in a persistent store and a distributed-state
 * cache, and starts, stops or cancels agents for them through an agent manager MBean. Public MBean
 * operations such as load, submit, startTask and list forward by name through callMethodOnMaster
 * to the underscore-prefixed methods, which do the real work on the master node. On the singleton
 * node a scheduled executor repeatedly refills the cache, scans cached tasks to submit pooled
 * StartRunner callables, and runs subclass cleanup. startService must build the persistence,
 * distributed-state and manager handles before those handlers find anything to do. Successful
 * saves are also queued for replication to alternate persistence units, and a dedicated thread
 * drains those queues about once a second.
 */
package com.solrotix.marcus.agent.scheduler;

import com.solrotix.marcus.agent.AgentException;
import com.solrotix.marcus.agent.AgentFactoryMBean;
import com.solrotix.marcus.agent.AgentMBean;
import com.solrotix.marcus.agent.AgentState;
import com.solrotix.marcus.agent.notification.AgentNotificationFilter;
import com.solrotix.marcus.agent.notification.rmi.IRMINotificationListener;
import com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle;
import com.solrotix.marcus.agentmanager.AgentManagerServiceMBean;
import com.solrotix.marcus.db.EJB3PersistenceManager;
import com.solrotix.marcus.db.HibernateJPAReplicationManager;
import com.solrotix.marcus.db.JBossJTAPersistenceManager;
import com.solrotix.marcus.db.PersistenceManager;
import com.solrotix.marcus.locator.registry.ProviderRegistryServiceMBean;
import com.solrotix.marcus.services.BaseClusteredSingletonService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanServerLocator;

/**
 * The class is the ThreadFactory for both of its executors, so all their worker threads share one
 * daemon thread group named after the scheduler. Subclasses supply the scheduler name, task class,
 * validation, merge-on-submit logic, listing and store maintenance.
 */
public abstract class AgentSchedulerService<T extends Task<T>> extends BaseClusteredSingletonService implements AgentSchedulerServiceMBean<T>, ThreadFactory
{
    private static Logger log = Logger.getLogger(AgentSchedulerService.class);

    /**
     * These defaults size both executors when the fields are initialised, before any configured
     * value exists; startService later applies the configured sizes to executorService only, so
     * the scheduled executor keeps three core threads.
     */
    public static final int DEFAULT_MIN_POOL_SIZE = 3;
    public static final int DEFAULT_MAX_POOL_SIZE = 20;
    public static final int DEFAULT_KEEP_ALIVE_SECONDS = 30;

    /**
     * BaseRunner
     * <p>
     * The base start and stop runners run common code and initialization.
     * </p>
     */
    private abstract static class BaseRunner<T extends Task<T>> implements Callable<ObjectName>
    {
        /**
         * Runners are pooled and reused, so task, agentManager, startingTasks and objectPool are
         * overwritten by newStarter, stopTask or cancelTask before each submission rather than
         * fixed at construction.
         */
        protected T task;
        protected GenericObjectPool objectPool;
        protected Map<String, T> startingTasks;
        protected AgentManagerServiceMBean agentManager;

        protected BaseRunner() {}
        protected BaseRunner(GenericObjectPool objectPool)
        {
            this.objectPool = objectPool;
        }
        protected void setAgentManager(AgentManagerServiceMBean agentManager)
        {
            this.agentManager = agentManager;
        }
        protected Map<String, T> getStartingTasksMap()
        {
            return startingTasks;
        }
        protected void setStartingTasksMap(Map<String, T> startingTasks)
        {
            this.startingTasks = startingTasks;
        }
        protected GenericObjectPool getObjectPool()
        {
            return objectPool;
        }
        protected void setObjectPool(GenericObjectPool objectPool)
        {
            this.objectPool = objectPool;
        }
        protected AgentManagerServiceMBean getAgentManager()
        {
            return agentManager;
        }
        protected T getTask()
        {
            return task;
        }
        protected void setTask(T task)
        {
            this.task = task;
        }
        /**
         * Pool errors are logged rather than rethrown; this runs in call()'s finally block, so the
         * result or exception of the start or stop is what reaches the Future.
         */
        protected void returnObject()
        {
            if(objectPool != null)
            {
                try
                {
                    objectPool.returnObject(this);
                }
                catch (Throwable e)
                {
                    log.warn("Error returning " + this.getClass().getSimpleName() +  " to ObjectPool for task [" + task.getID() + ", '" + task.getTaskName() + "']!", e);
                }
            }
            else
            {
                log.warn("Object Pool for " + this.getClass().getSimpleName() +  " is null.  Cannot return object to pool.");
            }
        }
    }
    
    /**
     * The loop holds the alternateDSQueues monitor for its whole life except inside wait, so
     * AlternateDSPoster can only add entries during those waits. Each pass removes every queued
     * task and submits it to its alternate persistence manager, and a failed submit puts the task
     * back for the next pass.
     */
    private class AlternateDSRunner implements Runnable
    {
        /**
         * Set by shutdown and checked once per pass; run resets it to false when it begins.
         */
        private boolean exit;
        @Override
        public void run()
        {
            exit = false;
            // wait(1000) releases this monitor, so the runner wakes either when a poster calls
            // notify or after at most one second.
            synchronized(alternateDSQueues)
            {
                while(!exit)
                {
                    try
                    {
                        // Keys are only added by posters holding the same outer monitor, so the
                        // key set cannot change while this loop iterates it.
                        for(PersistenceManager<T> persistenceManager : alternateDSQueues.keySet())
                        {
                            Map<String, T> queue = alternateDSQueues.get(persistenceManager);
                            if(queue != null && queue.size() > 0)
                            {
                                synchronized(queue)
                                {
                                    Set<String> keySet = queue.keySet();
                                    // The keys are copied into an array so entries can be removed
                                    // from the queue inside the loop without disturbing iteration.
                                    String[] taskKeys = queue.keySet().toArray(new String[keySet.size()]);
                                    for(String taskId : taskKeys)
                                    {
                                        // Removing before submitting means the entry returns to
                                        // the queue only through the failure path below.
                                        T task = queue.remove(taskId);
                                        // A null value makes run() return, which ends this thread;
                                        // a new one is only created by the next startService.
                                        if(task == null)
                                        {
                                            log.info("Task cannot be null. Exiting");
                                            return;
                                        }
                                        try
                                        {
                                            persistenceManager.submit(task.getID(), task);
                                            log.debug("Task persisted to AlternateDS \"" + persistenceManager.getPersistenceUnitName() + "\".");
                                        }
                                        catch(Throwable tEx)
                                        {
                                            // The task goes back under its ID unless an entry for
                                            // that ID is already present, so it is retried on the
                                            // next one-second pass.
                                            synchronized(queue)
                                            {
                                                if(!queue.containsKey(task.getID()))
                                                {
                                                    queue.put(task.getID(), task);
                                                }
                                            }
                                            tEx.printStackTrace();
                                            log.error("Failed to replicate Task: " + tEx.getMessage());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch(Throwable e)
                    {
                        log.warn("Error processing AlternateDS Queue: " + e.getMessage(), e);
                    }

                    try
                    {
                        alternateDSQueues.wait(1000);
                    }
                    catch(InterruptedException e) {}
                }
            }
        }
        /**
         * Setting the flag and notifying wakes the runner from its wait; this call blocks until
         * the runner releases the monitor, which happens only while it is waiting.
         */
        void shutdown()
        {
            exit = true;
            synchronized(alternateDSQueues)
            {
                alternateDSQueues.notifyAll();
            }
        }
    }
    
    /**
     * Runs on executorService after a successful primary save and copies the task into one queue
     * per alternate persistence unit, creating each TreeMap on first use. Queues are keyed by task
     * ID, so several saves of the same task before the runner drains them collapse into the latest
     * copy.
     */
    private class AlternateDSPoster implements Runnable
    {
        private T task;
        protected AlternateDSPoster(T task)
        {
            this.task = task;
        }
        @Override
        public void run()
        {
            synchronized(alternateDSQueues)
            {
                for(PersistenceManager<T> persistenceUnit : alternatePersistenceUnits)
                {
                    SortedMap<String, T> queue = alternateDSQueues.get(persistenceUnit);
                    if(queue == null)
                    {
                        queue = new TreeMap<>();
                        alternateDSQueues.put(persistenceUnit, queue);
                    }
                    synchronized(queue)
                    {
                        // The cap check runs before insertion: at 1000 entries a new ID makes
                        // 1001; the next new ID first drops the entry with the smallest ID in
                        // string order, giving 1000, then adds, giving 1001 again. The dropped
                        // entry is the lowest key, not the oldest save.
                        if(queue.size() > 1000)
                        {
                            queue.remove(queue.firstKey());
                        }
                        queue.put(task.getID(), task);
                    }
                    // notify only marks the runner runnable; it cannot proceed until this poster
                    // leaves the outer synchronized block.
                    alternateDSQueues.notify();
                }
            }
        }
        
    }

    /**
     * StartRunner
     * <p>
     * The Runner class is called by the executor service.  This allows
     * the caller to make multiple asynchronous start requests without
     * having to wait for the start call to return.
     * <br/><br/>
     */
    private class StartRunner extends BaseRunner<T>
    {
        /**
         * The pool is kept so the runner can return itself when call() finishes.
         */
        protected StartRunner(GenericObjectPool starterPool)
        {
            super(starterPool);
        }

        /**
         * If the task's stored agent URI resolves to a live agent, nothing is started and null is
         * returned. Otherwise the agent manager executes the agent type with the task ID as the
         * only property, the task is reloaded, given the new agent URI and saved without
         * validation. Every failure is logged and rethrown as AgentSchedulerException; in every
         * case the finally block clears the task from startingTasks and returns the runner to its
         * pool.
         */
        @Override
        public ObjectName call() throws Exception
        {
            try
            {
                AgentMBean agent = null;

                if(task == null)
                {
                    log.error("Task cannot be null.");
                    throw new AgentSchedulerException("Task cannot be null.");
                }

                log.info("Starting task [" + task.getID() + ", '" + task.getTaskName() + "']");

                try
                {
                    // Look up an existing agent
                    if(task.getAgentURI() != null)
                    {
                        try
                        {
                            // Lookup failures are swallowed, so an unknown or unparsable URI is
                            // treated as no agent and a fresh agent is started.
                            agent = agentManager.getAgent(new ObjectName(task.getAgentURI()));
                        }
                        catch(Throwable e){}
                    }

                    // Start agent
                    ObjectName agentURI = null;
                    if(agent == null)
                    {
                        try
                        {
                            // Execute ingest on manager
                            HashMap<String, String> properties = new HashMap<>();
                            properties.put("id", task.getID());
                            // The task's agent type string must parse as an ObjectName naming the
                            // agent factory; the only property passed is "id".
                            agentURI = agentManager.execute(new ObjectName(task.getAgentType()), properties);
                            // Make sure we have the latest ingest object after the start (in case managers directly update ingest during execution)
                            task = load(task.getID());
                            // Set agent URI
                            task.setAgentURI(agentURI.toString());
                            // Save and update persistent store
                            submit(task, false);
                        }
                        catch(Throwable e)
                        {
                            // The original stack trace is copied but no cause is attached; the
                            // outer catch then wraps again, so the final message reads "Error
                            // starting Task X - Error updating Task X - ...".
                            AgentSchedulerException ie = new AgentSchedulerException("Error updating Task " + task.getID() + " - " + e.getMessage());
                            ie.setStackTrace(e.getStackTrace());
                            throw ie;
                        }
                    }

                    // agentURI is only assigned when a new agent was started, so finding an
                    // existing agent returns null.
                    return agentURI;
                }
                catch (Throwable e)
                {
                    log.error("Error starting Task " + task.getID() + " - " + e.getMessage(), e);
                    AgentSchedulerException ie = new AgentSchedulerException("Error starting Task " + task.getID() + " - " + e.getMessage());
                    ie.setStackTrace(e.getStackTrace());
                    throw ie;
                }
            }
            finally
            {
                // This runs on success and failure alike, so the task becomes eligible again for
                // the next scheduling pass or startTask call.
                startingTasks.remove(task.getID());
                returnObject();
            }
        }
    }

    /**
     * StopRunner
     * <p>
     * Calls the agent stop in an asynchronous fashion.
     * </p>
     * <br/><br/>
     */
    private class StopRunner extends BaseRunner<T>
    {
        /**
         * Chooses agent.cancel() over agent.stop(); stopTask sets it false and cancelTask sets it
         * true on every use because the runner is pooled.
         */
        protected boolean cancel;

        protected StopRunner(GenericObjectPool stopperPool)
        {
            super(stopperPool);
        }
        protected void setCancel(boolean cancel)
        {
            this.cancel = cancel;
        }

        /**
         * The agent is found only through the URI stored on the task; a missing URI or an agent
         * the manager cannot return raises AgentSchedulerException. The agent's name is returned
         * on success.
         */
        @Override
        public ObjectName call() throws Exception
        {
            try
            {
                if(task == null)
                {
                    log.error("Task cannot be null.");
                    throw new AgentSchedulerException("Task cannot be null.");
                }

                log.info("Stopping ingest [" + task.getID() + ", '" + task.getTaskName() + "']");

                try
                {
                    // A task with no agent URI has never had StartRunner record an agent for it.
                    if(task.getAgentURI() == null)
                    {
                        throw new AgentSchedulerException("Task [" + task.getID() + "] does not appear to have been started.");
                    }

                    ObjectName agentName = new ObjectName(task.getAgentURI());
                    AgentMBean agent = agentManager.getAgent(agentName);

                    if(agent == null)
                    {
                        throw new AgentSchedulerException("Could not locate Task \"" + task.getAgentURI() + "!");
                    }

                    if(cancel)
                    {
                        agent.cancel();
                    }
                    else
                    {
                        agent.stop();
                    }

                    return agentName;
                }
                catch (NamingException e)
                {
                    log.error("Error looking up manager - " + e.getMessage(), e);
                    AgentSchedulerException ie = new AgentSchedulerException("Error looking up manager - " + e.getMessage());
                    ie.setStackTrace(e.getStackTrace());
                    throw ie;
                }
                catch (AgentException e)
                {
                    log.error("Error getting reference to agent - " + e.getMessage(), e);
                    AgentSchedulerException ie = new AgentSchedulerException("Error getting reference to agent - " + e.getMessage());
                    ie.setStackTrace(e.getStackTrace());
                    throw ie;
                }
                catch (Throwable e)
                {
                    log.error("Error stopping agent - " + e.getMessage(), e);
                    AgentSchedulerException ie = new AgentSchedulerException("Error stopping agent - " + e.getMessage());
                    ie.setStackTrace(e.getStackTrace());
                    throw ie;
                }
            }
            finally
            {
                // Clearing the ID here also removes a pending start marker for the same task,
                // letting it be scheduled again.
                startingTasks.remove(task.getID());
                returnObject();
            }
        }
    }

    /**
     * StarterPoolableObjectFactory
     * <p>
     * Used for managing an object pool of StartRunner objects.
     * This saves the overhead of having to create new StartRunner objects each time
     * an ingest is started.
     * </p>
     */
    private class StarterPoolableObjectFactory extends BasePoolableObjectFactory
    {
        /**
         * The pool is handed to each runner this factory makes, so runners created outside
         * borrowObject still return to it.
         */
        protected GenericObjectPool tickerPool;
        protected StarterPoolableObjectFactory(GenericObjectPool tickerPool)
        {
            this.tickerPool = tickerPool;
        }
        @Override
        public Object makeObject() throws Exception
        {
            // Called by the pool when no idle runner is available, and directly by newStarter when
            // borrowing fails.
            return new StartRunner(tickerPool);
        }
    }

    /**
     * StopperPoolableObjectFactory
     * <p>
     * Used for managing an object pool of StopRunner objects.
     * This saves the overhead of having to create new StopRunner objects each time
     * an ingest is stopped.
     * </p>
     */
    private class StopperPoolableObjectFactory extends BasePoolableObjectFactory
    {
        protected GenericObjectPool tickerPool;
        protected StopperPoolableObjectFactory(GenericObjectPool tickerPool)
        {
            this.tickerPool = tickerPool;
        }
        @Override
        public Object makeObject() throws Exception
        {
            return new StopRunner(tickerPool);
        }
    }

    /**
     * ScheduledExecutionHandler
     * <p>
     * This class fires on a regular schedule, goes through the tasks held in distributed state and
     * starts an agent for each task that can be started and is not already running or starting.
     * <br/><br/>
     * This class is scheduled to run periodically in a ScheduledExecutorService as a HA singleton
     * when the canExecuteScheduledTasks attribute is set to true.
     * <br/><br/>
     */
    private class ScheduledExecutionHandler implements Runnable
    {
        /**
         * Remembers the last observed store state so "Connected" is logged once per reconnect
         * rather than on every pass.
         */
        private boolean connected;

        @Override
        public void run()
        {
            try
            {
                log.debug("***** ScheduledExecutionHandler.run() *****");

                // Without an open store the whole pass is skipped; the next one runs after
                // scheduleCheckInterval seconds.
                if(persistenceManager == null || !persistenceManager.isOpen())
                {
                    log.info("Not connected to persistent store");
                    connected = false;
                    return;
                }
                else if(!connected)
                {
                    log.info("Connected to persistent store");
                    connected = true;
                }

                try
                {
                    // Read from Distributed State
                    if(dsManager != null)
                    {
                        // The scan holds the dsManager monitor for its whole length, so it does
                        // not interleave with other code that locks dsManager.
                        synchronized(dsManager)
                        {
                            // Get ds records
                            Collection<T> recordsInDB = dsManager.tasks();
                            // If not exist start execution
                            if(recordsInDB != null)
                            {
                                for(Iterator<T> iterator = recordsInDB.iterator(); iterator.hasNext();)
                                {
                                    T task = iterator.next();
                                    try
                                    {
                                        // The task's agent type names its factory MBean; a proxy
                                        // is built for each task on each pass.
                                        ObjectName factoryName = new ObjectName(task.getAgentType());
                                        AgentFactoryMBean factory = (AgentFactoryMBean)MBeanProxy.get(AgentFactoryMBean.class, factoryName, server);
                                        // A task is started only if its factory is STARTED, it has
                                        // no live agent, no start or stop is pending for its ID,
                                        // and the subclass canStart allows it. The ID is recorded
                                        // before submitting so the next pass, one second later by
                                        // default, skips it while the runner is queued.
                                        if(factory.getState() == STARTED &&
                                            !hasAgent(task) && !startingTasks.containsKey(task.getID()) &&
                                            canStart(task))
                                        {
                                            startingTasks.put(task.getID(), task);
                                            // Start through Starter Services
                                            BaseRunner<T> starter = newStarter(task);
                                            executorService.submit(starter);
                                        }
                                    }
                                    catch(Throwable e)
                                    {
                                        // Errors are caught per task, so one bad agent type or
                                        // factory does not stop the rest of the scan.
                                        log.error(getSchedulerName() + " Scheduler encountered an error while starting tasks - " + e.getMessage(), e);
                                    }
                                }
                            }
                        }
                    }
                }
                catch(Throwable e)
                {
                    log.error(getSchedulerName() + " Scheduler caught exception during run.  Supressing and continuing.", e);
                }
            }
            catch(Throwable e)
            {
                log.warn("Exception occurred in Scheduled Execution - " + e.getMessage(), e);
            }
        }
    }

    /**
     * CacheHandler
     * <p>
     * This class refills the cache periodically with the tasks inside the cache window,
     * so we have fast access to a list of ingests that need to run.
     * </p>
     */
    private class CacheHandler implements Runnable
    {
        @Override
        public void run()
        {
            // Each pass lists tasks scheduled from twelve hours ago to twelve hours ahead, through
            // the master, and hands them with dsManager to the subclass maintainCache.
            try
            {
                if(persistenceManager == null || !persistenceManager.isOpen())
                {
                    return;
                }
                
                log.debug("***** CacheHandler.run() *****");
                try
                {
                    maintainCache(list(getCacheWindowStartTime(), getCacheWindowEndTime()), dsManager);
                }
                catch(Throwable e)
                {
                    log.error("Exception occurred in CacheHandler - " + e.getMessage(), e);
                }
            }
            catch(Throwable e)
            {
                log.warn("Exception occurred in CacheHandler - " + e.getMessage(), e);
            }
        }
    }

    /**
     * CleanupHandler
     * <p>
     * Periodically maintains the persistent store
     * </p>
     */
    private class CleanupHandler implements Runnable
    {
        @Override
        public void run()
        {
            // Store maintenance is entirely subclass work; getCleanupOlderThanTime offers a cutoff
            // one week before now.
            try
            {
                if(persistenceManager == null || !persistenceManager.isOpen())
                {
                    return;
                }
                
                log.debug("***** CleanupHandler.run() *****");
                try
                {
                    maintainPersistentStore();
                }
                catch(Throwable e)
                {
                    log.error("Exception occurred in CleanupHandler - " + e.getMessage(), e);
                }
            }
            catch(Throwable e)
            {
                log.warn("Exception occurred in CleanupHandler - " + e.getMessage(), e);
            }
        }
    }

    /**
     * Field initialisers run before the subclass constructor body, so the getSchedulerName call
     * inside newThreadGroup must not rely on subclass instance fields.
     */
    private ThreadGroup threadGroup = newThreadGroup();
    /**
     * Because this queue is unbounded, ThreadPoolExecutor only creates threads up to its core size
     * and queues further work; the maximum size has no effect while the queue accepts tasks.
     */
    private LinkedBlockingQueue<Runnable> executorQueue = new LinkedBlockingQueue<>();
    protected ThreadPoolExecutor executorService = new ThreadPoolExecutor(DEFAULT_MIN_POOL_SIZE, DEFAULT_MAX_POOL_SIZE,
                                                                    DEFAULT_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, executorQueue, this);
    /**
     * Replaced with a new executor in startSingleton once stopSingleton has shut this one down.
     */
    protected ScheduledThreadPoolExecutor scheduledExecutorService = new ScheduledThreadPoolExecutor(DEFAULT_MIN_POOL_SIZE, this);
    /**
     * The three handlers are built once in the constructor and reused each time they are scheduled
     * or rescheduled.
     */
    private Runnable scheduledExecutionHandler;
    private Runnable cacheHandler;
    private Runnable cleanupHandler;
    /**
     * Volatile because startService assigns it while executor threads read it.
     */
    protected volatile AgentManagerServiceMBean agentManager;
    protected volatile ProviderRegistryServiceMBean providerRegistry;
    private GenericObjectPool starterPool;
    private GenericObjectPool stopperPool;
    private PoolableObjectFactory starterFactory;
    private PoolableObjectFactory stopperFactory;
    /**
     * IDs of tasks with a start pending or running; the scheduling pass and startTask add them,
     * and both runner kinds remove them in their finally blocks. The same map object is handed to
     * every runner.
     */
    protected Map<String, T> startingTasks = Collections.synchronizedMap(new HashMap<String, T>());
    /**
     * The cluster-wide cache of tasks scheduled near now, created in startService.
     */
    private DistributedStateManager<T> dsManager;
    protected PersistenceManager<T> persistenceManager;
    /**
     * Rebuilt from alternatePersistenceUnitNames by startService, or by
     * setAlternatePersistenceUnits while started.
     */
    private List<PersistenceManager<T>> alternatePersistenceUnits = new ArrayList<>(); // Alternate Replication DS.  Just one level, not recursive.
    /**
     * One pending-replication queue per alternate manager, keyed by task ID; guarded by this map's
     * monitor and each queue's own monitor.
     */
    private Map<PersistenceManager<T>, SortedMap<String, T>> alternateDSQueues = new HashMap<>();

    /**
     * Both JNDI settings are only read when startService builds the context.
     */
    private String initialContextFactory = "org.jnp.interfaces.NamingContextFactory";
    private String JNDIProviderURL = "jnp://localhost:1099";
    private int minimumPoolSize = DEFAULT_MIN_POOL_SIZE;
    private int maximumPoolSize = DEFAULT_MAX_POOL_SIZE;
    /**
     * Differs from DEFAULT_KEEP_ALIVE_SECONDS, which builds the executor; startService replaces
     * the thirty seconds with this value.
     */
    private int poolKeepAlive = 20; // In seconds
    private long scheduleCheckInterval = 1;   // In seconds
    private long cacheRefreshInterval = 5;    // In seconds
    /**
     * One hour between cleanup runs.
     */
    private long cleanupInterval = 60 * 60;   // In seconds
    private String persistenceUnit;
    private ObjectName agentManagerName;
    private ObjectName providerRegistryName;

    protected Context context;
    private ScheduledFuture<?> scheduledExecutionFuture;
    private ScheduledFuture<?> cacheFuture;
    private ScheduledFuture<?> cleanupFuture;
    /**
     * Matches every factory MBean whose key list includes type=factory and task equal to the task
     * class simple name.
     */
    protected ObjectName agentFactoryPattern;
    /**
     * Factory names found at startService; used as the default filter when adding task event
     * listeners.
     */
    protected ObjectName[] agentTypes;
    /**
     * Read by startSingleton to decide whether to schedule the start and cleanup handlers, and by
     * startTask on every call.
     */
    private boolean canExecuteScheduledTasks = true;

    private Thread alternateDSThread;
    private AlternateDSRunner alternateDSRunner;

    /**
     * Configured names kept so startService can build the managers; null when none are configured.
     */
    private ArrayList<String> alternatePersistenceUnitNames;

    /**
     * Both runner pools allow at most 10 runners out at once and fail immediately when exhausted,
     * so callers fall back to building a runner directly. Every 10 seconds the evictor removes
     * runners idle for over 30 seconds while keeping at least one idle. getTaskClass is called
     * here, before subclass fields are initialised.
     */
    public AgentSchedulerService() throws MalformedObjectNameException
    {
        cacheHandler = new CacheHandler();
        // Overridable factory for the scheduling handler, called during construction.
        scheduledExecutionHandler = createScheduledExecutionHandler();
        cleanupHandler = new CleanupHandler();

        starterPool = new GenericObjectPool();
        // The factory receives the pool it belongs to, so its runners return there.
        starterFactory = new StarterPoolableObjectFactory(starterPool);
        starterPool.setFactory(starterFactory);
        starterPool.setTimeBetweenEvictionRunsMillis(10000);
        starterPool.setMinEvictableIdleTimeMillis(30000);
        starterPool.setMinIdle(1);
        starterPool.setMaxActive(10);
        starterPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_FAIL);

        stopperPool = new GenericObjectPool();
        stopperFactory = new StopperPoolableObjectFactory(stopperPool);
        stopperPool.setFactory(stopperFactory);
        stopperPool.setTimeBetweenEvictionRunsMillis(10000);
        stopperPool.setMinEvictableIdleTimeMillis(30000);
        stopperPool.setMinIdle(1);
        stopperPool.setMaxActive(10);
        stopperPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_FAIL);

        // For a task class whose simple name is Foo the pattern is "*:type=factory,task=Foo,*".
        agentFactoryPattern = new ObjectName("*:type=factory,task=" + getTaskClass().getSimpleName() + ",*");
    }

    @Override
    public long getCacheRefreshInterval()
    {
        return cacheRefreshInterval;
    }
    @Override
    public void setCacheRefreshInterval(long cacheRefreshInterval)
    {
        // Before the singleton starts the value is only stored for startSingleton. Once scheduled,
        // the old schedule is cancelled without interrupting a run in progress and a new
        // fixed-rate schedule starts with zero delay, so a refresh runs at once. A period of zero
        // or less makes scheduleAtFixedRate throw IllegalArgumentException after the old schedule
        // is already cancelled.
        this.cacheRefreshInterval = cacheRefreshInterval;
        if(cacheFuture != null)
        {
            scheduledExecutorService.remove(cacheHandler);
            cacheFuture.cancel(false);
            cacheFuture = scheduledExecutorService.scheduleAtFixedRate(cacheHandler, 0, cacheRefreshInterval, TimeUnit.SECONDS);
        }
    }
    @Override
    public long getCleanupInterval()
    {
        return cleanupInterval;
    }
    @Override
    public void setCleanupInterval(long cleanupInterval)
    {
        // Same rescheduling as the cache interval: an immediate cleanup run, then one every
        // cleanupInterval seconds.
        this.cleanupInterval = cleanupInterval;
        if(cleanupFuture != null)
        {
            scheduledExecutorService.remove(cleanupHandler);
            cleanupFuture.cancel(false);
            cleanupFuture = scheduledExecutorService.scheduleAtFixedRate(cleanupHandler, 0, cleanupInterval, TimeUnit.SECONDS);
        }
    }
    @Override
    public String getInitialContextFactory()
    {
        return initialContextFactory;
    }
    @Override
    public void setInitialContextFactory(String initialContextFactory)
    {
        this.initialContextFactory = initialContextFactory;
    }
    @Override
    public String getJNDIProviderURL()
    {
        return JNDIProviderURL;
    }
    @Override
    public void setJNDIProviderURL(String providerURL)
    {
        this.JNDIProviderURL = providerURL;
    }
    @Override
    public int getMaximumThreadPoolSize()
    {
        return maximumPoolSize;
    }
    @Override
    public void setMaximumThreadPoolSize(int maximumPoolSize)
    {
        // The thread pool setters only store values; they take effect at the next startService.
        this.maximumPoolSize = maximumPoolSize;
    }
    @Override
    public int getMinimumThreadPoolSize()
    {
        return minimumPoolSize;
    }
    @Override
    public void setMinimumThreadPoolSize(int minimumPoolSize)
    {
        this.minimumPoolSize = minimumPoolSize;
    }
    @Override
    public int getThreadPoolKeepAlive()
    {
        return poolKeepAlive;
    }
    @Override
    public void setThreadPoolKeepAlive(int poolKeepAlive)
    {
        this.poolKeepAlive = poolKeepAlive;
    }
    @Override
    public long getScheduleCheckInterval()
    {
        return scheduleCheckInterval;
    }
    @Override
    public void setScheduleCheckInterval(long scheduleCheckInterval)
    {
        // Same rescheduling as the cache interval; a scheduling pass runs immediately.
        this.scheduleCheckInterval = scheduleCheckInterval;
        if(scheduledExecutionFuture != null)
        {
            scheduledExecutorService.remove(scheduledExecutionHandler);
            scheduledExecutionFuture.cancel(false);
            scheduledExecutionFuture = scheduledExecutorService.scheduleAtFixedRate(scheduledExecutionHandler, 0, scheduleCheckInterval, TimeUnit.SECONDS);
        }
    }
    @Override
    public boolean isRunning()
    {
        // Reflects only the scheduled executor, so it is true from construction, false after
        // stopSingleton, and true again once startSingleton builds a new executor.
        return !(scheduledExecutorService.isTerminated() || scheduledExecutorService.isShutdown() || scheduledExecutorService.isTerminating());
    }
    @Override
    public String getPersistenceUnit()
    {
        return persistenceUnit;
    }
    @Override
    public void setPersistenceUnit(String persistenceUnit) throws Exception
    {
        // A case-insensitive "ejb" prefix selects the EJB3 manager and any other name the JBoss
        // JTA manager; for example "EJBTasks" gives EJB3PersistenceManager. The manager is only
        // rebuilt here when the service is already started; otherwise startService builds it.
        this.persistenceUnit = persistenceUnit;
        
        // if our service is registered with service manager, this will be
        // started at this point.
        if(super.getState() == STARTED)
        {
            if(persistenceUnit.toLowerCase().startsWith("ejb"))
            {
                persistenceManager = new EJB3PersistenceManager<>(persistenceUnit);
            }
            else
            {
                persistenceManager = new JBossJTAPersistenceManager<>(persistenceUnit);
            }
        }
    }
    
    @Override
    public String getAlternatePersistenceUnits()
    {
        // When started, lists one name per line from the managers that were built; otherwise
        // prints the configured name list, for example "[a, b]". The result is empty when nothing
        // is configured.
        StringBuffer buffer = new StringBuffer();
        if(super.getState() == STARTED)
        {
            for(PersistenceManager<T> persistenceManager : alternatePersistenceUnits)
            {
                buffer.append(persistenceManager.getPersistenceUnitName()).append("\n");
            }
        }
        else if(alternatePersistenceUnitNames != null)
        {
            buffer.append(alternatePersistenceUnitNames.toString());
        }
        
        return buffer.toString();
    }
    
    @Override
    public void setAlternatePersistenceUnits(String persistenceUnits) throws Exception
    {
        // Input is comma-separated with each name trimmed: " ejbA , repB" becomes ["ejbA",
        // "repB"], and while started that gives an EJB3 manager for ejbA and a Hibernate
        // replication manager for repB. A null or blank value clears both lists. Queues already in
        // alternateDSQueues for earlier managers are not removed.
        alternatePersistenceUnits = new ArrayList<>();
        alternatePersistenceUnitNames = null;
        if(persistenceUnits != null)
        {
            persistenceUnits = persistenceUnits.trim();
            if(persistenceUnits.length() > 0)
            {
                alternatePersistenceUnitNames = new ArrayList<>();
                StringTokenizer tokenizer = new StringTokenizer(persistenceUnits, ",");
                while(tokenizer.hasMoreTokens())
                {
                    String token = tokenizer.nextToken();
                    alternatePersistenceUnitNames.add(token.trim());
                }
                if(super.getState() == STARTED)
                {
                    alternatePersistenceUnits.clear();
                    for(String name : alternatePersistenceUnitNames)
                    {
                        try
                        {
                            if(name.toLowerCase().startsWith("ejb"))
                            {
                                alternatePersistenceUnits.add(new EJB3PersistenceManager<>(name));
                            }
                            else
                            {
                                alternatePersistenceUnits.add(new HibernateJPAReplicationManager<>(name));
                            }
                        }
                        catch(NamingException e)
                        {
                            log.warn(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setAgentManagerName(ObjectName name)
    {
        this.agentManagerName = name;
    }
    @Override
    public ObjectName getAgentManagerName()
    {
        return this.agentManagerName;
    }
    @Override
    public void createService() throws Exception
    {
        // Creation and destruction only log; resources are built in startService and
        // startSingleton.
        log.info("Creating " + getName() + ".");
        log.info(getName() + " created.");
    }
    @Override
    public void setProviderRegistryName(ObjectName name)
    {
        this.providerRegistryName = name;
    }
    @Override
    public ObjectName getProviderRegistryName()
    {
        return providerRegistryName;
    }
    @Override
    public void destroyService() throws Exception
    {
        log.info("Destroying " + getName() + ".");
        log.info(getName() + " destroyed.");
    }
    @Override
    public void startSingleton()
    {
        log.info("Starting Singleton " + getName() + ".");
        super.startSingleton();
        if(scheduledExecutorService.isShutdown())
        {
            // stopSingleton shut the last one down for good.
            scheduledExecutorService = new ScheduledThreadPoolExecutor(DEFAULT_MIN_POOL_SIZE, this);
        }
        try
        {
            if(canExecuteScheduledTasks)
            {
                scheduledExecutionFuture = scheduledExecutorService.scheduleAtFixedRate(scheduledExecutionHandler, 0, scheduleCheckInterval, TimeUnit.SECONDS);
                cleanupFuture = scheduledExecutorService.scheduleAtFixedRate(cleanupHandler, 0, cleanupInterval, TimeUnit.SECONDS);
            }

            cacheFuture = scheduledExecutorService.scheduleAtFixedRate(cacheHandler, 0, cacheRefreshInterval, TimeUnit.SECONDS);
        }
        catch(Throwable e)
        {
            log.error("Caught "+e.getClass().getName()+", with message: "+ e.getMessage(), e);
            return;
        }
        log.info("Singleton " + getName() + " started.");
    }
    @Override
    public void stopSingleton()
    {
        log.info("Stop Singleton " + getName() + ".");
        
        // We will NOT let anymore threads start
        scheduledExecutorService.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        scheduledExecutorService.shutdown();

        log.info("Singleton " + getName() + " stopped.");
    }

    @Override
    protected void startService() throws Exception
    {
        // agentManagerName and persistenceUnit are required; providerRegistryName is not checked
        // here.
        if(agentManagerName == null)
        {
            throw new Exception("AgentManagerName property must be set!");
        }
        if(persistenceUnit == null)
        {
            throw new Exception("PersistenceUnit property must be set!");
        }

        super.startService();

        // The executor was built with the defaults; the configured sizes apply from here on.
        executorService.setKeepAliveTime(poolKeepAlive, TimeUnit.SECONDS);
        // ThreadPoolExecutor rejects a core size above its maximum, so the order depends on the
        // current core size of 3. With min 1 and max 2, core drops to 1 before max drops to 2;
        // with min 5 and max 20, max rises to 20 before core becomes 5. Both orders assume minimum
        // is no larger than maximum.
        if(maximumPoolSize < executorService.getCorePoolSize())
        {
            executorService.setCorePoolSize(minimumPoolSize);
            executorService.setMaximumPoolSize(maximumPoolSize);
        }
        else
        {
            executorService.setMaximumPoolSize(maximumPoolSize);
            executorService.setCorePoolSize(minimumPoolSize);
        }

        // Get resources and handles
        if(persistenceUnit.toLowerCase().startsWith("ejb"))
        {
            persistenceManager = new EJB3PersistenceManager<>(persistenceUnit);
        }
        else
        {
            persistenceManager = new JBossJTAPersistenceManager<>(persistenceUnit);
        }
        // The distributed state is keyed by this node's name, the partition's distributed state
        // service and the task class simple name.
        dsManager = new DistributedStateManager<>(getClusterNodeName(), getPartition().getDistributedStateService(), getTaskClass().getSimpleName());

        // Rebuilt on every start; a unit that fails to build is logged and skipped, so the service
        // starts with fewer alternates.
        alternatePersistenceUnits.clear();
        if(alternatePersistenceUnitNames != null)
        {
            for(String name : alternatePersistenceUnitNames)
            {
                try
                {
                    if(name.toLowerCase().startsWith("ejb"))
                    {
                        alternatePersistenceUnits.add(new EJB3PersistenceManager<>(name));
                    }
                    else
                    {
                        alternatePersistenceUnits.add(new HibernateJPAReplicationManager<>(name));
                    }
                }
                catch(NamingException e)
                {
                    log.warn("Configuration error - Alternate Persistence Unit " + name + " is not configured.");
                }
                catch(Throwable e)
                {
                    log.warn(e.getMessage(), e);
                }
            }
        }

        MBeanServer mbeanServer = MBeanServerLocator.locate();
        agentManager = (AgentManagerServiceMBean)MBeanProxy.get(AgentManagerServiceMBean.class, agentManagerName, mbeanServer);
        providerRegistry = (ProviderRegistryServiceMBean)MBeanProxy.get(ProviderRegistryServiceMBean.class, providerRegistryName, mbeanServer);

        // Set Agents
        ArrayList<ObjectName> list = new ArrayList<>();
        // Only factories registered at this moment become agentTypes; factories registered later
        // are not added until the next start.
        Set<ObjectName> names = mbeanServer.queryNames(agentFactoryPattern, null);

        for(Iterator iterator = names.iterator(); iterator.hasNext();)
        {
            Object name = iterator.next();
            list.add((ObjectName)name);
        }
        agentTypes = list.toArray(new ObjectName[list.size()]);

        Properties jndiProperties = new Properties();
        jndiProperties.put(Context.INITIAL_CONTEXT_FACTORY, getInitialContextFactory());
        jndiProperties.put(Context.PROVIDER_URL, getJNDIProviderURL());
        jndiProperties.put(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");

        // Built from the configured JNDI settings and closed in stopService.
        context = new InitialContext(jndiProperties);
        
        // A new replication thread is created on each start; it is not made by this class's
        // ThreadFactory, so it is not in threadGroup.
        alternateDSRunner = new AlternateDSRunner();
        alternateDSThread = new Thread(alternateDSRunner);
        alternateDSThread.start();
    }
    @Override
    protected void stopService() throws Exception
    {
        // The replication thread is signalled but not joined, and neither executor is shut down
        // here.
        alternateDSRunner.shutdown();
        alternateDSThread = null;
        alternateDSRunner = null;
        context.close();
        super.stopService();
    }

    @Override
    public boolean hasAgent(String id) throws AgentSchedulerException
    {
        // Loads through the master, so a missing task raises AgentSchedulerException rather than
        // returning false.
        return hasAgent(load(id));
    }

    /**
     * True only when the stored URI parses and the agent manager returns a non-null agent;
     * AgentException and a malformed URI both count as no agent.
     */
    protected boolean hasAgent(T task) throws AgentSchedulerException
    {
        if(task != null && task.getAgentURI() != null)
        {
            try
            {
                AgentMBean agent = agentManager.getAgent(new ObjectName(task.getAgentURI()));
                return (agent != null);
            }
            catch(AgentException e)
            {
                return false;
            }
            catch (MalformedObjectNameException e)
            {
                log.error("Error creating ObjectName! - " + e.getMessage(), e);
                return false;
            }
        }

        return false;
    }

    /**
     * Underscore methods are invoked by name on the master through callMethodOnMaster; the name
     * and parameter types given there must match these signatures exactly.
     */
    public ObjectName _startTask(String id) throws AgentSchedulerException
    {
        return startTask(load(id));
    }
    
    public ObjectName _restartTask(String id) throws AgentSchedulerException
    {
        return restartTask(load(id));
    }

    @Override
    public ObjectName startTask(String id) throws AgentSchedulerException
    {
        try
        {
            // The return is always null because startTask(T) only queues an asynchronous start.
            // AgentSchedulerException passes through; anything else is wrapped with its message
            // and cause.
            return (ObjectName)super.callMethodOnMaster("_startTask", new Object[]{id}, new Class<?>[]{String.class});
        }
        catch(Throwable e)
        {
            if(e instanceof AgentSchedulerException)
            {
                throw (AgentSchedulerException)e;
            }
            throw new AgentSchedulerException(e.getMessage(), e);
        }
    }

    @Override
    public ObjectName restartTask(String id) throws AgentSchedulerException
    {
        try
        {
            return (ObjectName)super.callMethodOnMaster("_restartTask", new Object[]{id}, new Class<?>[]{String.class});
        }
        catch(Throwable e)
        {
            if(e instanceof AgentSchedulerException)
            {
                throw (AgentSchedulerException)e;
            }
            throw new AgentSchedulerException(e.getMessage(), e);
        }
    }

    protected ObjectName startTask(T task) throws AgentSchedulerException
    {
        boolean canStart;
        // Only the undefined and queued states allow a start; every other value, including unknown
        // ones, blocks it. This path does not call canStart(task), unlike the scheduled handler.
        switch(task.getLifeCycleState())
        {
            case AgentState.STATE_UNDEFINED:
            case AgentState.STATE_QUEUED:
                canStart = true;
                break;
            case AgentState.STATE_INITIALIZED:
            case AgentState.STATE_RUNNING:
            case AgentState.STATE_FINISHED:
                canStart = false;
                break;
            default:
                canStart = false;
        }

        // When scheduled tasks are disabled, a start is already pending for the ID, or the state
        // is not startable, nothing happens and no error is raised.
        if(
            canExecuteScheduledTasks &&
            !startingTasks.containsKey(task.getID()) && canStart
        )
        {
            startingTasks.put(task.getID(), task);
            BaseRunner<T> starter = newStarter(task);
            executorService.submit(starter);
        }

        return null;
    }

    /**
     * Borrowing fails at once when 10 stoppers are out; a runner is then built by the factory and
     * still returned to the pool afterwards. Only when the factory also fails is an exception
     * thrown, carrying the borrow error. The Future from submit is not kept, so errors from the
     * stop appear only in the runner's log.
     */
    protected void stopTask(T task) throws AgentSchedulerException
    {
        StopRunner stopper;

        try
        {
            stopper = (StopRunner)stopperPool.borrowObject();
        }
        catch(Throwable e)
        {
            log.warn("Could not get stopper object from stopper pool - " + e.getMessage(), e);
            try
            {
                stopper = (StopRunner)stopperFactory.makeObject();
            }
            catch(Throwable e1)
            {
                throw new AgentSchedulerException(e.getMessage(), e);
            }
        }

        stopper.setTask(task);
        stopper.setAgentManager(agentManager);
        stopper.setStartingTasksMap(startingTasks);
        stopper.setObjectPool(stopperPool);
        stopper.setCancel(false);

        executorService.submit(stopper);
    }
    
    /**
     * The stop is only queued, so the reset, save and new start can run before the agent has
     * actually stopped; a failure to queue the stop is ignored. Resetting the state to undefined
     * is what lets startTask(T) accept the task. The save calls _submit directly, without
     * validation, because this already runs on the master.
     */
    protected ObjectName restartTask(T task) throws AgentSchedulerException
    {
        try
        {
            // Stop if started
            stopTask(task);
        }
        catch(AgentSchedulerException e)
        {
            // Do nothing
        }

        resetTaskState(task);
        task.setErrorText(null);
        task.setLifeCycleState(AgentState.STATE_UNDEFINED);
        task.setCanceled(false);
        
        try
        {
            _submit(task, false);
        }
        catch(ValidationException e)
        {
            throw new AgentSchedulerException(e.getMessage(), e);
        }
        
        return startTask(task);
    }

    /**
     * Hook run by restartTask before the common fields are reset; subclasses clear their own task
     * fields here.
     */
    protected void resetTaskState(T task)
    {
        // Optional implementation
    }
    
    /**
     * Uses the same fallback as stopTask when the pool is exhausted. The runner is filled in but
     * not submitted; callers record the ID in startingTasks first and then submit.
     */
    private StartRunner newStarter(T task) throws AgentSchedulerException
    {
        StartRunner starter;

        try
        {
            starter = (StartRunner)starterPool.borrowObject();
        }
        catch(Throwable e)
        {
            log.warn("Could not get starter object from starter pool \"" + e.getMessage() + "\" for task \"" + task.getAgentType() + ":" + task.getID() + "\" creating new one manually.");
            try
            {
                starter = (StartRunner)starterFactory.makeObject();
            }
            catch(Throwable e1)
            {
                throw new AgentSchedulerException(e.getMessage(), e);
            }
        }

        starter.setTask(task);
        starter.setAgentManager(agentManager);
        starter.setStartingTasksMap(startingTasks);
        starter.setObjectPool(starterPool);

        return starter;
    }

    @Override
    public void cancelTask(String id) throws AgentSchedulerException
    {
        // Same borrow-or-build fallback as stopTask, with the runner set to cancel instead of
        // stop; the task is loaded through the master first.
        StopRunner stopper;

        try
        {
            stopper = (StopRunner)stopperPool.borrowObject();
        }
        catch(Throwable e)
        {
            log.warn("Could not get starter object from stopper pool - " + e.getMessage(), e);
            try
            {
                stopper = (StopRunner)stopperFactory.makeObject();
            }
            catch(Throwable e1)
            {
                throw new AgentSchedulerException(e.getMessage(), e);
            }
        }

        stopper.setTask(load(id));
        stopper.setAgentManager(agentManager);
        stopper.setStartingTasksMap(startingTasks);
        stopper.setObjectPool(stopperPool);
        stopper.setCancel(true);

        executorService.submit(stopper);
    }

    @Override
    public void stopTask(String id) throws AgentSchedulerException
    {
        stopTask(load(id));
    }

    @Override
    public boolean canStart(String id) throws AgentSchedulerException
    {
        // Loads through the master, then applies the subclass rule.
        return canStart(load(id));
    }

    /**
     * The distributed state is checked first. On a miss the store is queried repeatedly, with no
     * pause, while it returns null, for up to 3 seconds, stopping at the first exception. A task
     * that is in neither place therefore takes about three seconds before "No Task found" is
     * thrown; a store error becomes AgentSchedulerException with the original message and stack
     * trace.
     */
    public T _load(String id) throws AgentSchedulerException
    {
        Throwable exception = null;

        // Check first in Distributed State
        T task = dsManager.getTask(id);

        // If not, then check the DB.  No need to save in distributed State, read loop will catch.
        if(task == null)
        {
            long start = System.currentTimeMillis();
            // We try up to a certain amount of time and then give up
            while(exception == null && task == null && System.currentTimeMillis() - start < 3000)
            {
                try
                {
                    task = persistenceManager.load(getTaskClass(), id);
                }
                catch(Throwable e)
                {
                    exception = e;
                }
            }
            
            if(exception != null)
            {
                AgentSchedulerException ie = new AgentSchedulerException(exception.getMessage());
                ie.setStackTrace(exception.getStackTrace());
                throw ie;
            }
            else if(task == null)
            {
                throw new AgentSchedulerException("No Task found for ID \"" + id + "\".");
            }
        }

        return task;
    }

    /**
     * Every cached task is scanned for an equal agent URI; on no match the store is queried once
     * for the first record whose agentURI equals the named parameter.
     */
    public T _loadTaskForAgent(String agentURI) throws AgentSchedulerException
    {
        Throwable exception = null;
        
        // Check first in Distributed State
        Collection<T> tasks = dsManager.tasks();
        for (T task:tasks) {
        	if (agentURI.equals(task.getAgentURI()))
        		return task;
        }

        // If not, then check the DB.  No need to save in distributed State, read loop will catch.
        T task = null;

        try
        {
            HashMap<String, Object> params = new HashMap<>();
            params.put("agentURI", agentURI);

            task = persistenceManager.loadFirst("select ingest from ingests where agentURI = :agentURI", params);
        }
        catch(Throwable e)
        {
            exception = e;
        }

        if(exception != null)
        {
            AgentSchedulerException ie = new AgentSchedulerException(exception.getMessage());
            ie.setStackTrace(exception.getStackTrace());
            throw ie;
        }
        else if(task == null)
        {
            throw new AgentSchedulerException("No Task found for Agent URI \"" + agentURI + "\".");
        }

        return task;
    }
    
    @Override
    public T load(String id) throws AgentSchedulerException
    {
        try
        {
            // The unchecked cast relies on _load returning the task class instance from the
            // master.
            return (T)super.callMethodOnMaster("_load", new Object[]{id}, new Class<?>[]{String.class});
        }
        catch(Throwable e)
        {
            if(e instanceof AgentSchedulerException)
            {
                throw (AgentSchedulerException)e;
            }
            throw new AgentSchedulerException(e.getMessage(), e);
        }
    }

    @Override
    public T loadTaskForAgent(String agentURI) throws AgentSchedulerException
    {
        try
        {
            return (T)super.callMethodOnMaster("_loadTaskForAgent", new Object[]{agentURI}, new Class<?>[]{String.class});
        }
        catch(Throwable e)
        {
            if(e instanceof AgentSchedulerException)
            {
                throw (AgentSchedulerException)e;
            }
            throw new AgentSchedulerException(e.getMessage(), e);
        }
    }

    @Override
    public T submit(T task) throws AgentSchedulerException, ValidationException
    {
        // Plain submit always validates; StartRunner bypasses this by passing false.
        return submit(task, true);
    }

    @Override
    public T submit(T task, boolean validate) throws AgentSchedulerException, ValidationException
    {
        try
        {
            // Task.class and boolean.class are used because the erased signature of _submit is
            // (Task, boolean). ValidationException and AgentSchedulerException reach the caller
            // unchanged.
            return (T)super.callMethodOnMaster("_submit", new Object[]{task, validate}, new Class<?>[]{Task.class, boolean.class});
        }
        catch(ValidationException e)
        {
            throw e;
        }
        catch(AgentSchedulerException e)
        {
            throw e;
        }
        catch(Throwable e)
        {
            throw new AgentSchedulerException(e.getMessage(), e);
        }
    }

    /**
     * Validates, then, if the task carries an ID, loads the existing record (from cache or store,
     * throwing if it is missing) and looks up its live agent. prepareTaskForSubmit merges the
     * incoming task into the existing one. The result is saved either by the default path (store,
     * cache, replication) or by the subclass override.
     */
    public T _submit(T task, boolean validate) throws AgentSchedulerException, ValidationException
    {
        T taskToUpdate = null;
        AgentMBean agent = null;

        if(task == null)
        {
            throw new AgentSchedulerException("Cannot submit a null task.");
        }

        // Validate form data
        try
        {
            validate(task, validate);

            String taskID = task.getID();

            // Lookup ingest if it is there
            if(taskID != null)
            {
                // Look up ID
                taskToUpdate = _load(task.getID());

                // Check to see if updating record
                if(taskToUpdate.getAgentURI() != null)
                {
                    // Look up the running agent
                    try
                    {
                        agent = agentManager.getAgent(new ObjectName(taskToUpdate.getAgentURI()));
                    }
                    catch(AgentException e) {}
                    catch (MalformedObjectNameException e)
                    {
                        // Should never happen
                        log.error("Invalid Agent URI!", e);
                    }
                }
            }

            T updatedTask = prepareTaskForSubmit(agent, taskToUpdate, task);

            // Update persistent store
            T overridenTask;
            // A non-null override result means the subclass has saved the task itself; the
            // prepared task still enters the cache if it belongs there, and the override's value
            // is returned.
            if((overridenTask = overrideUpdatePersistentStore(agent, updatedTask)) == null)
            {
                updatedTask = _updatePersistentStore(updatedTask);
            }
            else
            {
                if(doesThisBelongInCache(updatedTask))
                {
                    dsManager.putTask(updatedTask.getID(), updatedTask);
                }
                updatedTask = overridenTask;
            }

            return updatedTask;
        }
        catch(ValidationException e)
        {
            throw e;
        }
        catch(AgentSchedulerException e)
        {
            throw e;
        }
        catch(Throwable e)
        {
            AgentSchedulerException ae = new AgentSchedulerException(e.getMessage(), e);
            ae.setStackTrace(e.getStackTrace());
            throw ae;
        }
    }

    /**
     * Default hook: returning null selects the standard store update.
     */
    protected T overrideUpdatePersistentStore(AgentMBean agent, T updatedTask)
    {
        // Do nothing by default.  If the implementation needs to alter data in the persistent store
        // in some special way, this can be changed.
        return null;
    }

    /**
     * Name, agent type and scheduled start are required. The value returned by
     * persistenceManager.submit is what gets cached and replicated. If the store call fails, the
     * unsaved task is still put in the cache when it belongs there, and the error is rethrown as
     * "Error persisting task!". The two branches on the ID perform the same steps.
     */
    public T _updatePersistentStore(T task) throws AgentSchedulerException
    {
        T updatedTask = null;
        
        if(task == null)
        {
            throw new AgentSchedulerException("Error updating task Name cannot be null.");
        }
        else if(task.getTaskName() == null)
        {
            throw new AgentSchedulerException("Error updating task Name cannot be null.");
        }
        else if(task.getAgentType() == null)
        {
            throw new AgentSchedulerException("Error updating task AgentType cannot be null.");
        }
        else if(task.getScheduledStart() == null)
        {
            throw new AgentSchedulerException("Error updating task ScheduledStart cannot be null.");
        }

        try
        {
            if(task.getID() != null)
            {
                try
                {
                    updatedTask = persistenceManager.submit(task.getID(), task);
                }
                catch(Throwable e)
                {
                    // Still set in cache before passing the failure on
                    updateDS(updatedTask != null ? updatedTask : task);
                    throw e;
                }
                updateDS(updatedTask != null ? updatedTask : task);
            }
            else
            {
                try
                {
                    // Add to database
                    updatedTask = persistenceManager.submit(task.getID(), task);
                }
                catch(Throwable e)
                {
                    updateDS(updatedTask != null ? updatedTask : task);
                    throw e;
                }
                updateDS(updatedTask != null ? updatedTask : task);
            }
            
            // Replication is queued only after a successful save and runs on executorService,
            // sharing its threads with start and stop runners.
            if(alternatePersistenceUnits != null && alternatePersistenceUnits.size() > 0)
            {
                executorService.execute(new AlternateDSPoster(updatedTask));
            }
        }
        catch (Throwable e)
        {
            throw new AgentSchedulerException("Error persisting task! - " + e.getMessage(), e);
        }
        
        return updatedTask;
    }
    
    /**
     * Tasks outside the cache rules are skipped without error; a cache write failure becomes
     * AgentSchedulerException.
     */
    private void updateDS(T task) throws AgentSchedulerException
    {
        if(doesThisBelongInCache(task))
        {
            try
            {
                dsManager.putTask(task.getID(), task);
            }
            catch(Throwable e)
            {
                throw new AgentSchedulerException("Could not persist task to distributed state! - " + e.getMessage(), e);
            }
        }
    }

    /**
     * A task belongs if it is already cached, so cached copies stay current, or if its scheduled
     * start lies strictly inside now minus 12 hours to now plus 12 hours. At 12:00, a start at
     * 23:30 is cached, while a start at exactly midnight is not because after() is strict. Tasks
     * without an ID are not cached.
     */
    private boolean doesThisBelongInCache(T task)
    {
        if(task != null && task.getID() != null)
        {
            return (
                        dsManager.getTask(task.getID()) != null ||
                        (getCacheWindowStartTime().before(task.getScheduledStart()) &&
                         getCacheWindowEndTime().after(task.getScheduledStart()))
                   );
        }
        
        return false;
    }

    @Override
    public T updatePersistentStore(T task) throws AgentSchedulerException
    {
        try
        {
            // Unlike the other forwarders, this one also unwraps InvocationTargetException,
            // rethrowing an AgentSchedulerException target as is and wrapping any other target
            // with its own message.
            return (T)super.callMethodOnMaster("_updatePersistentStore", new Object[]{task}, new Class<?>[]{Task.class});
        }
        catch(AgentSchedulerException e)
        {
            throw e;
        }
        catch(InvocationTargetException e)
        {
            if(e.getTargetException() instanceof AgentSchedulerException)
            {
                throw (AgentSchedulerException)e.getTargetException();
            }
            throw new AgentSchedulerException(e.getTargetException().getMessage(), e.getTargetException());
        }
        catch(Throwable e)
        {
            throw new AgentSchedulerException(e.getMessage(), e);
        }
    }

    /**
     * A live agent's state is preferred; the stored state is used when the task has no URI, the
     * manager returns no agent, or it throws AgentException. An empty URI reaches getAgent as
     * null. Any other failure, including a failed load, becomes AgentSchedulerException.
     */
    @Override
    public int getLifeCycleState(String id) throws AgentSchedulerException
    {
        int state = AgentState.STATE_UNDEFINED;

        try
        {
            T task = load(id);
            if(task.getAgentURI() != null)
            {
                try
                {
                    AgentMBean agent = agentManager.getAgent(newObjectName(task.getAgentURI()));

                    if(agent != null)
                    {
                        state = agent.getLifeCycleState();
                    }
                    else
                    {
                        state = task.getLifeCycleState();
                    }
                }
                catch(AgentException e)
                {
                    state = task.getLifeCycleState();
                }
            }
            else
            {
                // We have not even started, thus it is new with null manager returned
                state = task.getLifeCycleState();
            }

            return state;
        }
        catch(Throwable e)
        {
            AgentSchedulerException ie = new AgentSchedulerException("Error querying ingest record for Task " + id + " - " + e.getMessage());
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        }
    }

    protected ObjectName newObjectName(String name) throws MalformedObjectNameException
    {
        // Null or empty input gives null instead of an ObjectName exception.
        return (name == null || name.length() == 0) ? null : new ObjectName(name);
    }

    @Override
    public void addTaskEventListener(IRMINotificationListener listener) throws AgentSchedulerException
    {
        // Filters by the factory names found at startService.
        addTaskEventListener(getAgentTypes(), listener);
    }

    @Override
    public void addTaskEventListener(String id, IRMINotificationListener listener) throws AgentSchedulerException
    {
        T task = null;
        ObjectName agentURI = null;

        // A null ID, a failed load or a task that was never started all leave agentURI null; the
        // error is logged and the listener is still registered with that null agent name.
        if(id != null)
        {
            try
            {
                task = load(id);
                agentURI = newObjectName(task.getAgentURI());
            }
            catch (Throwable e)
            {
                log.error("Unable to get Agent information for task specified - " + e.getMessage(), e);
            }
        }
        else
        {
            log.error("Unable to get Agent information for task specified, id cannot be null");
        }

        try
        {
            if(agentManager != null)
            {
                agentManager.addRemoteNotificationListener(
                                                            new RemoteListenerHandle(listener),
                                                            new AgentNotificationFilter(agentURI, (ObjectName[])null)
                                                          );
            }
            else
            {
                log.error("Unable to add notification listener to manager!");
            }
        }
        catch (IllegalArgumentException e)
        {
            AgentSchedulerException ie = new AgentSchedulerException("Unable to add notification listener to manager! - " + e.getMessage());
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        }
    }

    @Override
    public void addTaskEventListener(ObjectName[] types, IRMINotificationListener listener) throws AgentSchedulerException
    {
        // Only IllegalArgumentException is converted to an exception; a missing agent manager is
        // just logged.
        try
        {
            if(agentManager != null)
            {
                agentManager.addRemoteNotificationListener(
                                                            new RemoteListenerHandle(listener),
                                                            new AgentNotificationFilter(null, types)
                                                          );
            }
            else
            {
                log.error("Unable to add notification listener to manager!");
            }
        }
        catch (IllegalArgumentException e)
        {
            AgentSchedulerException ie = new AgentSchedulerException("Unable to add notification listener to manager! - " + e.getMessage());
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        }
    }

    @Override
    public void removeTaskEventListener(IRMINotificationListener listener) throws AgentSchedulerException
    {
        try
        {
            if(agentManager != null)
            {
                // The equality checker matches the handle created for the same listener when it
                // was added.
                agentManager.removeRemoteNotificationListener(RemoteListenerHandle.getEqualityChecker(listener));
            }
            else
            {
                log.error("Unable to add notification listener to manager!");
            }
        }
        catch (IllegalArgumentException e)
        {
            AgentSchedulerException ie = new AgentSchedulerException("Unable to reomve notification listener from manager! - " + e.getMessage());
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        }
    }

    @Override
    public void cancel(String id) throws AgentSchedulerException
    {
        // A task without a live agent is marked finished and canceled and saved directly on this
        // node, not through the master; one with an agent gets an asynchronous cancel. All
        // failures become "Unable to cancel ingest" with the original stack trace.
        try
        {
            T task = load(id);
            if(!hasAgent(task))
            {
                // Cancel Ingest if not started yet
                task.setMessage("Canceled");
                task.setLifeCycleState(AgentState.STATE_FINISHED);
                markTaskCanceled(task);
                // Set again after the hook, so the flag is true even when an override of
                // markTaskCanceled does not set it.
                task.setCanceled(true);
                _updatePersistentStore(task);
            }
            else
            {
                // Otherwise cancel through starter service
                cancelTask(id);
            }
        }
        catch(Throwable e)
        {
            AgentSchedulerException ie = new AgentSchedulerException("Unable to cancel ingest - " + e.getMessage());
            ie.setStackTrace(e.getStackTrace());
            throw ie;
        }
    }

    /**
     * Hook for subclasses that record cancellation in more fields.
     */
    protected void markTaskCanceled(T task)
    {
        task.setCanceled(true);
        task.setLifeCycleState(AgentState.STATE_FINISHED);
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        // Names use the group's active count plus one, so names can repeat once threads have
        // ended. Daemon threads do not keep the JVM alive.
        Thread thread = new Thread(threadGroup, runnable);
        thread.setName(getSchedulerName() + " Thread " + (threadGroup.activeCount() + 1));
        thread.setDaemon(true);
        return thread;
    }

    @Override
    public Date getCacheWindowStartTime()
    {
        // Computed from the clock on each call, so the window moves with time: twelve hours either
        // side of now.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, -12);
        return cal.getTime();
    }
    
    @Override
    public Date getCacheWindowEndTime()
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, 12);
        return cal.getTime();
    }

    @Override
    public Date getCleanupOlderThanTime()
    {
        // One week before now.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.WEEK_OF_YEAR, -1);
        return cal.getTime();
    }

    protected ThreadGroup newThreadGroup()
    {
        // Called during field initialisation, before the subclass constructor body runs.
        return new ThreadGroup(getSchedulerName() + " Threads");
    }

    /**
     * Used in thread names, log messages and the master JNDI name, and called during construction.
     */
    protected abstract String getSchedulerName();
    /**
     * Receives the tasks from list for the current window together with the distributed state to
     * update.
     */
    protected abstract void maintainCache(List<T> list, DistributedStateManager<T> dsManager) throws AgentSchedulerException;
    protected abstract void maintainPersistentStore() throws AgentSchedulerException;
    @Override
    public abstract Class<T> getTaskClass();
    protected ObjectName[] getAgentTypes()
    {
        return agentTypes;
    }
    @Override
    public abstract boolean canStart(T task) throws AgentSchedulerException;
    /**
     * agent is null when the task is new or has no live agent; taskToUpdate is null when the task
     * has no ID.
     */
    protected abstract T prepareTaskForSubmit(AgentMBean agent, T taskToUpdate, T task) throws AgentSchedulerException;
    /**
     * The flag comes from the submit caller; StartRunner and restartTask pass false.
     */
    protected abstract void validate(T task, boolean validate) throws ValidationException;
    /**
     * Master-side listing called through list, including every CacheHandler pass.
     */
    public abstract List<T> _list(Date startLookupDate, Date endLookupDate) throws AgentSchedulerException;
    @Override
    public List<T> list(Date startLookupDate, Date endLookupDate) throws AgentSchedulerException
    {
        try
        {
            // The Class array names Date twice to match _list's signature.
            return (List<T>) super.callMethodOnMaster("_list", new Object[]{startLookupDate, endLookupDate}, new Class<?>[]{Date.class, Date.class});
        }
        catch(AgentSchedulerException e)
        {
            throw e;
        }
        catch(Throwable e)
        {
            throw new AgentSchedulerException(e.getMessage(), e);
        }
    }
    public abstract List<T> _listStale() throws AgentSchedulerException;
    @Override
    public List<T> listStale() throws AgentSchedulerException
    {
        try
        {
            // Null argument and type arrays select the no-argument _listStale.
            return (List<T>) super.callMethodOnMaster("_listStale", null, null);
        }
        catch(Throwable e)
        {
            if(e instanceof AgentSchedulerException)
            {
                throw (AgentSchedulerException)e;
            }
            throw new AgentSchedulerException(e.getMessage(), e);
        }
    }

    protected String getMasterJndiName()
    {
        // A scheduler named Ingest gives "agent/scheduler/Ingest".
        return "agent/scheduler/" + getSchedulerName();
    }
    @Override
    public boolean isCanExecuteScheduledTasks()
    {
        return canExecuteScheduledTasks;
    }
    @Override
    public void setCanExecuteScheduledTasks(boolean canExecuteScheduledTasks)
    {
        // Only stored: startTask reads it on each call, but handler scheduling changes only at the
        // next startSingleton.
        this.canExecuteScheduledTasks = canExecuteScheduledTasks;
    }

    /**
     * Overrides run from the constructor, before subclass fields are initialised.
     */
    protected Runnable createScheduledExecutionHandler()
    {
        return new ScheduledExecutionHandler();
    }
}
