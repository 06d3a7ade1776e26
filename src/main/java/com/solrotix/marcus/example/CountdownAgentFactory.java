package com.solrotix.marcus.example;

import com.solrotix.marcus.agent.AgentFactory;

import java.util.Collections;
import java.util.Map;

/**
 * Factory of the example agent: one agent for each "id" property.
 */
public class CountdownAgentFactory extends AgentFactory
{
    protected Map<String, String> uniqueNameParts(Map<String, String> props) throws Exception
    {
        String id = props.get("id");
        if (id == null)
        {
            throw new IllegalArgumentException("The property \"id\" names the countdown.");
        }
        return Collections.singletonMap("id", id);
    }
}
