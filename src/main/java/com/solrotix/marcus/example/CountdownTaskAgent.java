/*
 * Runs a countdown as CountdownAgent does and also records it on the task whose id is the agent's
 * "id" property. Each write-back loads the task through a proxy of the factory's scheduler MBean,
 * changes its state, message and one time, and stores it again. The first tick records the start,
 * and finishing, stopping or canceling records the end.
 */
package com.solrotix.marcus.example;

import com.solrotix.marcus.agent.AgentState;
import com.solrotix.marcus.agent.scheduler.AgentSchedulerServiceMBean;
import com.solrotix.marcus.agentmanager.AgentManagerServiceMBean;

import java.util.Date;
import java.util.Map;

import javax.management.ObjectName;

import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanServerLocator;
import org.w3c.dom.Element;

/**
 * Example agent that runs a countdown task (its "id" property) and writes the task's state and
 * times back through the factory's scheduler.
 */
public class CountdownTaskAgent extends CountdownAgent
{
    private final AgentSchedulerServiceMBean<CountdownTask> scheduler;

    private boolean startWritten;

    @SuppressWarnings("unchecked")
    public CountdownTaskAgent(AgentManagerServiceMBean manager, ObjectName agentType, Map properties, Element config)
        throws Exception
    {
        super(manager, agentType, properties, config);
        // The scheduler is found in the local JBoss MBean server under the name its factory gives.
        scheduler = (AgentSchedulerServiceMBean<CountdownTask>) MBeanProxy.get(AgentSchedulerServiceMBean.class,
            factory.getAgentSchedulerName(), MBeanServerLocator.locateJBoss());
    }

    private void writeBack(int state, String message, boolean ended) throws Exception
    {
        // Every write loads a fresh copy, so fields set by others since the last write are kept.
        CountdownTask task = scheduler.load((String) properties.get("id"));
        task.setLifeCycleState(state);
        task.setMessage(message);
        if (ended)
        {
            task.setActualEnd(new Date());
        }
        else
        {
            // The start time is stamped when writeBack runs, at the first tick, not when startImpl
            // runs.
            task.setActualStart(new Date());
        }
        scheduler.updatePersistentStore(task);
    }

    /** The start is written back on the first tick, once the scheduler has recorded the agent. */
    protected void tickImpl() throws Exception
    {
        if (!startWritten)
        {
            writeBack(AgentState.STATE_RUNNING, "Started.", false);
            startWritten = true;
        }
        super.tickImpl();
        // The tick that reaches zero writes "Finished." right away.
        if (isFinished())
        {
            writeBack(AgentState.STATE_FINISHED, "Finished.", true);
        }
    }

    protected void stopImpl() throws Exception
    {
        super.stopImpl();
        // A stop after the count has finished leaves the "Finished." record as it is.
        if (!isFinished())
        {
            writeBack(AgentState.STATE_FINISHED, "Stopped.", true);
        }
    }

    protected void cancelImpl() throws Exception
    {
        // This calls CountdownAgent's stopImpl, which only logs, so no "Stopped." record is
        // written before the cancel.
        super.stopImpl();
        CountdownTask task = scheduler.load((String) properties.get("id"));
        task.setCanceled(true);
        // The canceled flag is stored first. writeBack then loads the task again and records the
        // end and the "Canceled." message.
        scheduler.updatePersistentStore(task);
        writeBack(AgentState.STATE_FINISHED, "Canceled.", true);
    }
}
