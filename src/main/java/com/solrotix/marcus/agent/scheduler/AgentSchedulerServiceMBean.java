package com.solrotix.marcus.agent.scheduler;

import com.solrotix.marcus.agent.notification.rmi.IRMINotificationListener;
import com.solrotix.marcus.services.BaseClusteredSingletonServiceMBean;

import java.util.Date;
import java.util.List;

import javax.management.ObjectName;

/**
 * Management interface of the agent scheduler service, which caches, schedules
 * and executes {@link Task}s.
 */
public interface AgentSchedulerServiceMBean<T extends Task<T>> extends BaseClusteredSingletonServiceMBean
{
  /**
   * Get the interval (in seconds) that the cache of scheduled tasks
   * is reloaded from the persistent store.
   */
  public long getCacheRefreshInterval();
  /**
   * Set the interval (in seconds) that the cache of scheduled tasks
   * is reloaded from the persistent store.
   */
  public void setCacheRefreshInterval(long refreshInterval);
  
  /**
   * Get the interval (in seconds) that the scheduled tasks
   * are checked to see if they need to be removed from the task queue.
   * Removal is arbitrary at this stage, but is configurable for 
   * specific implementations.
   */
  public long getCleanupInterval();
  /**
   * Set the interval (in seconds) that the scheduled tasks
   * are checked to see if they need to be removed from the task queue.
   * Removal is arbitrary at this stage, but is configurable for 
   * specific implementations.
   */
  public void setCleanupInterval(long cleanupInterval);
  
  /**
   * Get the initial JNDI context factory.
   */
  public String getInitialContextFactory();
  /**
   * Set the initial JNDI context factory.
   */
  public void setInitialContextFactory(String factory);
  /**
   * Get the JNDI URL.
   */
  public String getJNDIProviderURL();
  /**
   * Set the JNDI URL.
   */
  public void setJNDIProviderURL(String jndiURL);
  
  /**
   * Get the maximum number of threads to be used. Each thread handles the run 
   * method for one Task.
   */
  public int getMaximumThreadPoolSize();
  /**
   * Set the maximum number of threads to be used.  Each thread handles the run 
   * method for one Task.
   */
  public void setMaximumThreadPoolSize(int threadPoolSize);
  /**
   * Get the minimum number of threads to be used.  Each thread handles the run 
   * method for one Task.
   */
  public int getMinimumThreadPoolSize();
  /**
   * Set the minimum number of threads to be used.  Each thread handles the run 
   * method for one Task.
   */
  public void setMinimumThreadPoolSize(int threadPoolSize);
  /**
   * Get the amount of time that will elapse before an unused thread is terminated.
   */
  public int getThreadPoolKeepAlive();
  /**
   * Set the amount of time that will elapse before an unused thread is terminated.
   */
  public void setThreadPoolKeepAlive(int keepAlive);
  
  /**
   * Get the interval (in seconds) between checks to see if a Task 
   * needs to be scheduled.
   * 
   * @return the interval (in seconds)
   */
  public long getScheduleCheckInterval();
  /**
   * Set the interval (in seconds) between checks to see if a Task 
   * needs to be scheduled.
   * 
   * @param scheduleCheckInterval in seconds
   */
  public void setScheduleCheckInterval(long scheduleCheckInterval);
  
  /**
   * Flag indicating if this agent scheduler service is running. 
   * @return true if it is running, false otherwise
   */
  public boolean isRunning();
  
  /**
   * Set the name of the persistence unit (from persistence.xml) used to access
   * the datasource.
   * @param persistenceUnit the name of the persistence unit.
   */
  public void setPersistenceUnit(String persistenceUnit) throws Exception;
  /**
   * Get the name of the persistence unit (from persistence.xml) used to access
   * the datasource.
   */
  public String getPersistenceUnit();
  /**
   * Alternate persistence units are passed as one String. The setter may throw, like
   * setPersistenceUnit.
   */
  public String getAlternatePersistenceUnits();
  public void setAlternatePersistenceUnits(String persistenceUnit) throws Exception;
  
  /**
   * ObjectName of the agent manager MBean. The provider registry name below is configured the same
   * way.
   */
  public void setAgentManagerName(ObjectName objectName);
  public ObjectName getAgentManagerName();
  
  public void setProviderRegistryName(ObjectName objectName);
  public ObjectName getProviderRegistryName();
  
  /**
   * Every task operation below names a task by its String ID or agent URI and reports failure as
   * AgentSchedulerException.
   */
  public boolean hasAgent(String agentType) throws AgentSchedulerException;
  
  /**
   * startTask and restartTask return an ObjectName, while cancelTask and stopTask return nothing.
   */
  public ObjectName startTask(String taskID) throws AgentSchedulerException;
  public ObjectName restartTask(String taskID) throws AgentSchedulerException;
  public void cancelTask(String taskID) throws AgentSchedulerException;  
  public void stopTask(String taskID) throws AgentSchedulerException;
  
  /**
   * Overloaded below with a variant that takes the task object instead of its ID.
   */
  public boolean canStart(String taskID) throws AgentSchedulerException;
  
  /**
   * Both loaders return the concrete task type T, whose class getTaskClass reports.
   */
  public T load(String taskID) throws AgentSchedulerException;
  public T loadTaskForAgent(String agentURI) throws AgentSchedulerException;
  
  /**
   * A rejected task raises ValidationException, which carries a ValidationCode, an overridable
   * flag and optional additional information.
   */
  public T submit(T task) throws AgentSchedulerException, ValidationException ;
  public T submit(T task, boolean override) throws AgentSchedulerException, ValidationException;
  
  public T updatePersistentStore(T task) throws AgentSchedulerException;
  
  /**
   * Returned as an int, matching Task.getLifeCycleState; a Task whose state was never set holds
   * -1.
   */
  public int getLifeCycleState(String taskID) throws AgentSchedulerException; 
  
  /**
   * The overloads register a listener with no target, with one agent URI String, or with an array
   * of agent ObjectNames. A single method removes a listener.
   */
  public void addTaskEventListener(IRMINotificationListener taskEventListener) throws AgentSchedulerException;
  public void addTaskEventListener(String agentURI, IRMINotificationListener taskEventListener) throws AgentSchedulerException;
  public void addTaskEventListener(ObjectName[] agentURIs, IRMINotificationListener taskEventListener) throws AgentSchedulerException;
  public void removeTaskEventListener(IRMINotificationListener listener) throws AgentSchedulerException;  
   
  /**
   * Takes a task ID, like cancelTask above.
   */
  public void cancel(String taskID) throws AgentSchedulerException;
  
  /**
   * The cache window and cleanup cutoff are exposed as Dates. The cleanup interval above is in
   * minutes, the cache refresh interval in milliseconds.
   */
  public Date getCacheWindowStartTime();
  public Date getCacheWindowEndTime();
  public Date getCleanupOlderThanTime();
  
  /**
   * Gives the runtime class of T, which generics erase.
   */
  public Class<T> getTaskClass();
  /**
   * @param task_
   * @return
   * @throws AgentSchedulerException
   */
  public boolean canStart(T task_) throws AgentSchedulerException;
  
  /**
   * Gets the list of tasks between the start and end Dates.
   * 
   * @param startDate_
   * @param endDate_
   * @return
   * @throws AgentSchedulerException 
   */
  public List<T> list(Date startDate_, Date endDate_) throws AgentSchedulerException;
  
  /**
   * Gets the list of stale tasks ordered by scheduled_start date.
   * 
   * @return
   * @throws AgentSchedulerException
   */
  public List<T> listStale() throws AgentSchedulerException;
  
  /**
   * Checks to see if this node can execute any scheduled tasks.
   *  
   * @return
   */
  public boolean isCanExecuteScheduledTasks();
  
  /**
   * Sets this node to execute scheduled tasks, or clears it to not execute any scheduled tasks.
   * 
   * Tasks are always loaded into the cache, but only executed if the node
   * is allowed to run them.
   * 
   * @param executeScheduledTasks_
   */
  public void setCanExecuteScheduledTasks(boolean executeScheduledTasks_);
}
