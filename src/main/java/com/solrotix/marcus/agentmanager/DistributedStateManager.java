package com.solrotix.marcus.agentmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.jboss.ha.framework.interfaces.DistributedState;
import org.jboss.logging.Logger;

/**
 * Agent state lives in the replicated DistributedState under one category per agent, "agents/"
 * plus the address string, with one key per attribute. Node assignments share the single category
 * NODE_ASSIGNMENT_CONTEXT, keyed by the agent ObjectName. Last-tick times are kept only in this
 * instance.
 */
public class DistributedStateManager
{

    /**
     *  Separator for the Agent URI
     */
    public static final String SEPARATOR = "/";

    /**
     *  Key for the Agents context
     */
    public static final String AGENTS_CONTEXT = "agents" + SEPARATOR;

    /**
     *  Key for the nodes to agent assignment context
     */
    public static final String NODE_ASSIGNMENT_CONTEXT = "node_assignment";

    /**
     *  Key for the agent properties in the Agent context
     */
    public static final String AGENT_PROPERTIES = "AgentProperties";

    /**
     *  Key for the agent type in the Agent context
     */
    public static final String AGENT_TYPE = "AgentType";

    /**
     *  Key for the agent's assigned cluster node name
     */
    public static final String CLUSTER_NODE_NAME = "ClusterNodeName";

    /**
     *  Key for the agent's local (JBoss internal) name
     *  Keeping track of this, so we can change the agent's 
     *  lifecycle later
     */
    public static final String LOCAL_NAME = "LocalName";


    private static Logger log = Logger.getLogger(DistributedStateManager.class);

    /**
     * Ticks are held per instance and never written to the distributed state. The synchronized
     * wrapper guards the single get, put and remove calls made here. Entries leave only through
     * remove().
     */
    private Map agentTicks = Collections.synchronizedMap(new HashMap());
    
    private DistributedState ds;

    DistributedStateManager(String clusterNodeName, DistributedState ds)
    {
        this.ds = ds;
    }

    /**
     *  Gets the properties of an agent from the JBoss cache
     *
     *  @param address  the address of the agent to retrieve properties for
     *
     *  @return the properties, or null if there are none
     */
    public Map getAgentProperties( ObjectName address )
    {
        // The category is the prefix plus the address's string form, for example "agents/" +
        // "dom:k=v" gives "agents/dom:k=v". The listing methods strip this prefix to rebuild the
        // ObjectName, so both sides must use the same format.
        return (Map) ds.get(AGENTS_CONTEXT +
                            address,
                            AGENT_PROPERTIES);
    }


    /**
     *  Store the agent's properties into the JBoss Cache
     *
     *  @param address  the address of the agent to store properties for
     *  @param properties  the properties to store
     */
    void setAgentProperties( ObjectName address, Map properties )
            throws Exception
    {
        // The cast throws ClassCastException before anything is stored if the map is not
        // Serializable.
        ds.set(AGENTS_CONTEXT +
               address,
               AGENT_PROPERTIES,
               (Serializable) properties);
    }


    /**
     *  Get the agent type of an agent from the JBoss cache
     *
     *  @param address the address of the agent to retrieve the agent type for
     *
     *  @return the agent type ObjectName
     */
    public ObjectName getAgentType( ObjectName address )
    {
        return (ObjectName) ds.get( AGENTS_CONTEXT +
                address,
                AGENT_TYPE );
    }


    /**
     *  Store the agent type of an agent in the JBoss Cache
     *
     *  @param address  the address of the agent to store the agent type for
     *  @param agentType  the agent type to store
     */
    void setAgentType( ObjectName address, ObjectName agentType )
            throws Exception
    {
        ds.set(AGENTS_CONTEXT +
               address,
               AGENT_TYPE,
               agentType);
    }


    /**
     *  Get the cluster node name of an agent from the JBoss cache
     *
     *  @param address the address of the agent to retrieve clusterNodeName for
     *
     *  @return the cluster node name
     */
    public String getClusterNodeName( ObjectName address )
    {
        return (String) ds.get(AGENTS_CONTEXT +
                               address,
                               CLUSTER_NODE_NAME);
    }


    /**
     *  Store the cluster node name of an agent in the JBoss Cache
     *
     *  @param address  the address of the agent to store clusterNodeName for
     *  @param clusterNodeName  the clusterNodeName to store
     */
    void setClusterNodeName( ObjectName address, String clusterNodeName )
            throws Exception
    {
        ds.set(AGENTS_CONTEXT +
               address,
               CLUSTER_NODE_NAME,
               clusterNodeName);
    }


    /**
     *  Assign an agent to a node; a null or empty node name removes the assignment
     *
     *  @param agentURI - the URI of the agent to assign to the node
     *  @param assignedNodeName - the unique name of the node that the agent is to be assigned to
     */
    void setNodeAssignment(ObjectName agentURI, String assignedNodeName)
    		throws Exception
    {
    	// A null or empty name deletes the entry rather than storing an empty string, so an absent
    	// key is what marks an unassigned agent.
    	if (assignedNodeName != null && assignedNodeName.length() > 0)
    	{
    		// The key is the ObjectName itself, not its string form. getNodeAssignments casts
    		// every key in this category to ObjectName.
    		ds.set(NODE_ASSIGNMENT_CONTEXT, agentURI, assignedNodeName);
    	}
    	else
    	{
    		ds.remove(NODE_ASSIGNMENT_CONTEXT, agentURI);
    	}
    }
    
    /**
     *  Get the ID of the node to which an agent is assigned.
     *  Note: Not setting means that the agent is not currently assigned to any cluster node.
     *  
     *  @param agentURI - the URI of the agent to be assigned to a cluster node
     */
    public String getNodeAssignment(ObjectName agentURI)
    {
    	return (String) ds.get(NODE_ASSIGNMENT_CONTEXT, agentURI);
    }
    
    /**
     *  Get the timestamp of the last tick from an agent from the local tick map
     *
     *  @param address the address of the agent to retrieve the last tick for
     *
     *  @return the lastTick, or -1 if none is known
     */
    public long getLastTick( ObjectName address )
    {
        // -1 means no tick has been recorded on this instance, or the agent was removed since.
        long lastTick = -1;
        Long value = (Long) agentTicks.get(address);
        if (value != null) {
            lastTick = value.longValue();
        }
        return lastTick;
    }


    /**
     *  Store the last tick of an agent in the local tick map
     *
     *  @param address  the address of the agent to store the lastTick for
     *  @param lastTick  the last tick to store
     */
    void setLastTick( ObjectName address, long lastTick )
            throws Exception
    {
        agentTicks.put(address, new Long(lastTick));
    }


    /**
     *  Get the agent's local (JBoss internal) name from the JBoss cache
     *  Keeping track of this, so we can change the agent's 
     *  lifecycle later
     *
     *  @param address the address of the agent to retrieve the local name for
     *
     *  @return the agent's local name
     */
    public ObjectName getLocalName( ObjectName address )
    {
        return (ObjectName) ds.get(AGENTS_CONTEXT +
                                   address,
                                   LOCAL_NAME);
    }


    /**
     *  Store the agent's local (JBoss internal) name in the JBoss Cache
     *  Keeping track of this, so we can change the agent's 
     *  lifecycle later
     *
     *  @param address  the address of the agent to store the local name for
     *  @param localName  the localName to store
     */
    void setLocalName( ObjectName address, ObjectName localName )
            throws Exception
    {
        ds.set(AGENTS_CONTEXT +
               address,
               LOCAL_NAME,
               localName);
    }


    /**
     *  Remove all agent properties from the JBoss cache and the local tick map
     *
     *  @param address  the address of the agent to remove properties for
     */
    void remove( ObjectName address )
            throws Exception
    {
        // Each per-agent key is removed one by one, so a new per-agent key needs a matching
        // removal here. The node-assignment entry is left as it is; clear it with
        // setNodeAssignment(address, null).
        ds.remove(AGENTS_CONTEXT +
                  address,
                  AGENT_PROPERTIES);
        ds.remove(AGENTS_CONTEXT +
                  address,
                  AGENT_TYPE);
        ds.remove(AGENTS_CONTEXT +
                  address,
                  CLUSTER_NODE_NAME);
        ds.remove(AGENTS_CONTEXT +
                  address,
                  LOCAL_NAME);
        agentTicks.remove(address);
    }


    /**
     *  Get all the agent addresses for a given cluster node from the JBoss cache
     *
     *  @param clusterNodeName the name of the cluster node to list all agents for
     *
     *  @return an array of ObjectName agent addresses
     */
    public ObjectName[] getAgentURIsForClusterNode( String clusterNodeName )
    {
        ArrayList agentAddresses = new ArrayList();

        // get all the addresses of all directories in the JBoss Cache's
        // root (for this node) that have the context AGENTS_CONTEXT
        Collection c = ds.getAllCategories();

        if (c != null) {
            // Copying into String[] requires every category to be a String; any other type throws
            // ArrayStoreException.
            String[] nodes = (String[]) c.toArray(new String[c.size()]);

            for ( int i = 0; i < nodes.length; i++ ) {
                if (nodes[i].startsWith(AGENTS_CONTEXT)) {
                    try {
                        // A malformed remainder is logged and skipped, so one bad category does
                        // not end the listing.
                        ObjectName agentURI = new ObjectName( nodes[i].substring(AGENTS_CONTEXT.length()) );
                        // A null clusterNodeName throws NullPointerException here. Agents with no
                        // stored node name never match.
                        if (clusterNodeName.equals(getClusterNodeName(agentURI))) {
                            agentAddresses.add(agentURI);
                        }
                    }
                    catch (MalformedObjectNameException e)
                    {
                        log.warn("Could not get agents for \"" + nodes[i] +
                                 "\"! - " + e.getMessage(), e);
                    }
                }
            }
        }

        return (ObjectName[])agentAddresses.toArray(new ObjectName[agentAddresses.size()]);
    }


    /**
     *  Get all the agent addresses for a given agent type from the JBoss cache
     *
     *  @param agentTypeAddress - object name (or pattern) of the agent type
     *
     *  @return an array of ObjectName agent addresses
     */
    public ObjectName[] getAgentURIs( ObjectName agentTypeAddress ) throws MalformedObjectNameException
    {
        ArrayList agentAddresses = new ArrayList();

        // get all the addresses of all directories in the JBoss Cache's
        // root (for this node) that have the context AGENTS_CONTEXT
        Collection c = ds.getAllCategories();

        if (c != null) {
            String[] nodes = (String[]) c.toArray(new String[c.size()]);

            for ( int i = 0; i < nodes.length; i++ ) {
                if (nodes[i].startsWith(AGENTS_CONTEXT)) {
                    // Here a malformed name is not caught: the MalformedObjectNameException ends
                    // the whole listing and is passed to the caller.
                    ObjectName agentURI = new ObjectName( nodes[i].substring(AGENTS_CONTEXT.length()) );
                    ObjectName thisAgentTypeAddress = getAgentType(agentURI);
                    // apply treats agentTypeAddress as a possible pattern, so "dom:*" selects
                    // every agent type in domain dom. An agent whose type is not stored (yet)
                    // is left out.
                    if (thisAgentTypeAddress != null && agentTypeAddress.apply(thisAgentTypeAddress)) {
                    	agentAddresses.add(agentURI);
                    }
                }
            }
        }

        return (ObjectName[])agentAddresses.toArray(new ObjectName[agentAddresses.size()]);
    }


    /**
     *  List all the currently assigned assignments
     *  @param agentURI - object name (or pattern) the agent URIs must match
     *
     *  @return an map of ObjectName agent addresses w/ assigned values
     */
    public Map getNodeAssignments( ObjectName agentURI ) throws MalformedObjectNameException
    {
        Map assignments = new HashMap();

        // get all the agent URIs that have an entry in the context NODE_ASSIGNMENT_CONTEXT
        Collection c = ds.getAllKeys(NODE_ASSIGNMENT_CONTEXT);

        if (c != null) {
            // Keys must be ObjectNames, as setNodeAssignment stores them; any other key type
            // throws ArrayStoreException.
            ObjectName[] nodes = (ObjectName[]) c.toArray(new ObjectName[c.size()]);

            for ( int i = 0; i < nodes.length; i++ ) {
            	if (agentURI.apply(nodes[i]))
            	{
            		// Each value is a separate lookup, so the map is assembled entry by entry
            		// rather than read atomically.
            		assignments.put(nodes[i], getNodeAssignment(nodes[i]));
            	}
            }
        }

        return assignments;
    }
}
