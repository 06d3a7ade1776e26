/*
 * Counts down ticks as an agent. The constructor fixes the count, startImpl reports it, and each
 * tickImpl lowers it by one and sets the state to running or finished. Stop and cancel only log
 * how many ticks were left.
 */
package com.solrotix.marcus.example;

import com.solrotix.marcus.agent.Agent;
import com.solrotix.marcus.agent.AgentMBean;
import com.solrotix.marcus.agent.AgentState;
import com.solrotix.marcus.agentmanager.AgentManagerServiceMBean;

import java.util.Map;

import javax.management.ObjectName;

import org.w3c.dom.Element;

/**
 * Example agent: counts down the ticks that its "ticks" property, or else its factory's
 * configuration (Ticks), gives, one a tick, and finishes.
 */
public class CountdownAgent extends Agent
{
    private int ticksLeft;

    public CountdownAgent(AgentManagerServiceMBean manager, ObjectName agentType, Map properties, Element config)
        throws Exception
    {
        super(manager, agentType, properties, config);
        Object ticks = properties.get("ticks");
        // A "ticks" property is parsed from its string form and throws NumberFormatException when
        // it is not an integer. Without that property, the config's Ticks value is read, passing
        // 3.
        ticksLeft = ticks != null ? Integer.parseInt(ticks.toString()) : getConfigInt(config, "Ticks", 3);
    }

    protected void startImpl() throws Exception
    {
        setState(AgentState.STATE_RUNNING, "Counting down " + ticksLeft + " ticks.");
    }

    protected void tickImpl() throws Exception
    {
        ticksLeft--;
        // With 3 ticks, the ticks leave 2, then 1, then 0, and the last one finishes. A count of 0
        // or less finishes on the first tick.
        if (ticksLeft > 0)
        {
            setState(AgentState.STATE_RUNNING, ticksLeft + " ticks left.");
        }
        else
        {
            setState(AgentState.STATE_FINISHED, "Count down finished.");
        }
    }

    protected void stopImpl() throws Exception
    {
        log.info("Stopped with " + ticksLeft + " ticks left.");
    }

    protected void cancelImpl() throws Exception
    {
        // Cancel does the same as stop: it only logs the ticks left.
        stopImpl();
    }

    public void destroy() throws Exception
    {
        log.info("Destroyed.");
    }

    public Class<? extends AgentMBean> getAgentInterface()
    {
        return AgentMBean.class;
    }
}
