/*
 * Schedules countdown tasks. _list and _listStale read tasks from the persistence manager by
 * scheduled start. validate checks a task before it is taken, and prepareTaskForSubmit fills in
 * the agent type and keeps what a running agent wrote. maintainCache makes the distributed cache
 * hold exactly the given tasks, and canStart decides when a cached task is handed to an agent.
 */
package com.solrotix.marcus.example;

import com.solrotix.marcus.agent.AgentMBean;
import com.solrotix.marcus.agent.AgentState;
import com.solrotix.marcus.agent.scheduler.AgentSchedulerException;
import com.solrotix.marcus.agent.scheduler.AgentSchedulerService;
import com.solrotix.marcus.agent.scheduler.DistributedStateManager;
import com.solrotix.marcus.agent.scheduler.ValidationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MalformedObjectNameException;

/**
 * Example scheduler: starts each countdown task when its scheduled start has come.
 */
public class CountdownScheduler extends AgentSchedulerService<CountdownTask>
{
    public CountdownScheduler() throws MalformedObjectNameException
    {
        super();
    }

    protected String getSchedulerName()
    {
        return "CountdownScheduler";
    }

    public Class<CountdownTask> getTaskClass()
    {
        return CountdownTask.class;
    }

    /** A task starts once, when it is due, unless it was canceled. */
    public boolean canStart(CountdownTask task) throws AgentSchedulerException
    {
        // All three conditions must hold. The task is not canceled, its state is numbered at or
        // below STATE_QUEUED, and its start is not later than now, so a start equal to now counts
        // as due.
        return !task.isCanceled() && task.getLifeCycleState() <= AgentState.STATE_QUEUED && !task.getScheduledStart().after(new Date());
    }

    /** A task needs a name and a start that the scheduler's window still holds. */
    protected void validate(CountdownTask task, boolean validate) throws ValidationException
    {
        // With validate false, every check is skipped, even the null checks.
        if (!validate)
        {
            return;
        }
        if (task.getTaskName() == null || task.getScheduledStart() == null)
        {
            throw new ValidationException(ValidationException.ValidationCode.INCOMPLETE_INFORMATION, false,
                "A task needs a name and a scheduled start.");
        }
        // A start before the cache window never enters the cache, so it is refused here. Only this
        // case passes true to the exception.
        if (task.getScheduledStart().before(getCacheWindowStartTime()))
        {
            throw new ValidationException(ValidationException.ValidationCode.INVALID_INFORMATION, true,
                "A task scheduled before " + getCacheWindowStartTime() + " would never start.");
        }
    }

    /**
     * A task without an agent type is run by this scheduler's first factory. While an agent runs
     * the task, what the agent wrote back (state, message, times, cancel) is kept.
     */
    protected CountdownTask prepareTaskForSubmit(AgentMBean agent, CountdownTask taskToUpdate, CountdownTask task)
        throws AgentSchedulerException
    {
        // The default type is the first configured type's ObjectName as a string. Without
        // configured types, the task keeps a null agent type.
        if (task.getAgentType() == null && getAgentTypes() != null && getAgentTypes().length > 0)
        {
            task.setAgentType(getAgentTypes()[0].toString());
        }
        if (agent != null)
        {
            // The incoming task carries the caller's changes, but these five fields come from the
            // stored copy that the running agent updates. Without this, an edit would overwrite
            // the agent's progress.
            task.setLifeCycleState(taskToUpdate.getLifeCycleState());
            task.setMessage(taskToUpdate.getMessage());
            task.setActualStart(taskToUpdate.getActualStart());
            task.setActualEnd(taskToUpdate.getActualEnd());
            task.setCanceled(taskToUpdate.isCanceled());
        }
        return task;
    }

    /** The cache holds the tasks of the window, and no others. */
    protected void maintainCache(List<CountdownTask> list, DistributedStateManager<CountdownTask> dsManager)
        throws AgentSchedulerException
    {
        try
        {
            Set<String> ids = new HashSet<String>();
            // Each listed task is put in first, even if already cached, and its id is recorded.
            for (CountdownTask task : list)
            {
                ids.add(task.getID());
                dsManager.putTask(task.getID(), task);
            }
            for (String id : dsManager.keys())
            {
                // A cached id missing from the list is removed, so an empty list clears the cache.
                if (!ids.contains(id))
                {
                    dsManager.removeTask(id);
                }
            }
        }
        catch (Exception e)
        {
            throw new AgentSchedulerException(e.getMessage(), e);
        }
    }

    /** The example keeps all its tasks. */
    protected void maintainPersistentStore() throws AgentSchedulerException
    {
    }

    public List<CountdownTask> _list(Date startLookupDate, Date endLookupDate) throws AgentSchedulerException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("start", startLookupDate);
        params.put("end", endLookupDate);
        // Both bounds are inclusive, and the results are ordered by scheduled start.
        return query("select t from CountdownTask t where t.scheduledStart >= :start and t.scheduledStart <= :end"
            + " order by t.scheduledStart", params);
    }

    /** @return the tasks that are due and neither finished nor canceled */
    public List<CountdownTask> _listStale() throws AgentSchedulerException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("now", new Date());
        params.put("finished", AgentState.STATE_FINISHED);
        // The start is strictly before now, and finished or canceled tasks are left out, so a task
        // that is due but still queued is also returned.
        return query("select t from CountdownTask t where t.scheduledStart < :now and t.lifeCycleState <> :finished"
            + " and t.canceled = false order by t.scheduledStart", params);
    }

    private List<CountdownTask> query(String query, Map<String, Object> params) throws AgentSchedulerException
    {
        try
        {
            // The results are copied into an ArrayList, and any failure is rethrown as
            // AgentSchedulerException with the same message.
            return new ArrayList<CountdownTask>(persistenceManager.list(query, params));
        }
        catch (Exception e)
        {
            throw new AgentSchedulerException(e.getMessage(), e);
        }
    }
}
