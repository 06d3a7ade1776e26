/*
 * Stores and reads tasks of one type in a cluster-wide DistributedState, keeping them under a
 * single category key that is built once in the constructor and passed to every lookup, write and
 * removal.
 */
package com.solrotix.marcus.agent.scheduler;

import java.util.ArrayList;
import java.util.Collection;

import org.jboss.ha.framework.interfaces.DistributedState;

public class DistributedStateManager<T extends Task<T>>
{
public static final String SEPARATOR = "/";
public static final String TASK_CONTEXT = "tasks"+SEPARATOR;

  private DistributedState ds;

  private String taskContext;
  
  DistributedStateManager (String clusterNode_, DistributedState ds_, String taskType_)
  {
    ds = ds_;
    // Built from TASK_CONTEXT, a separator, the task type and a trailing separator, so each task
    // type gets its own category.
    taskContext = TASK_CONTEXT + SEPARATOR + taskType_ + SEPARATOR;
  }

  public Collection<T> tasks ()
  {
    // Copies into a fresh list so callers get an empty collection, never null, when the category
    // holds nothing.
    Collection<T> retList = new ArrayList<T>();

    Collection tempList = ds.getAllValues(taskContext);

    if ((tempList != null))
    {
      retList.addAll(tempList);
    }

    return retList;
  }
  
  public Collection<String> keys ()
  {
    Collection<String> retList = new ArrayList<String>();

    Collection tempList = ds.getAllKeys(taskContext);

    if ((tempList != null))
    {
      retList.addAll(tempList);
    }

    return retList;
  }
  
  public T getTask(String key_)
  {
    return (T)ds.get(taskContext, key_);
  }
  public void putTask(String key_, T task)
    throws Exception
  {
    ds.set(taskContext, key_, task);
  }
  
  public void removeTask(String key_)
    throws Exception
  {
    ds.remove(taskContext, key_);
  }
  
  public boolean containsKey(String key_)
  {
    Collection tempList = ds.getAllKeys(taskContext);
    if ((tempList != null))
    {
      return tempList.contains(key_);
    }
    
    return false;
  }
}
