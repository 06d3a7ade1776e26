/*
 * Builds agent instances of one configured class and places them on nodes of a JBoss HA cluster,
 * as an abstract MBean service. startService checks the class and its four-argument constructor,
 * gets proxies for the agent manager and provider registry, registers the factory with the manager
 * and derives the provider domain; newInstance later calls that constructor reflectively. Agent
 * names are the provider domain plus ".agent", a task key taken from the service name, and key
 * parts that subclasses supply through uniqueNameParts; the search patterns match the same prefix.
 * chooseAgentMasterNode picks a node from a suggestion, an existing assignment or selectNode, and
 * falls back to round-robin. getLocalAgents, getAgentsByNode and listAgentMBeans gather each
 * node's agents and render them as HTML.
 */
package com.solrotix.marcus.agent;

import com.solrotix.marcus.agent.notification.NotificationQueue;
import com.solrotix.marcus.agent.scheduler.AgentSchedulerServiceMBean;
import com.solrotix.marcus.agentmanager.AgentManagerServiceMBean;
import com.solrotix.marcus.agentmanager.DistributedStateManager;
import com.solrotix.marcus.locator.MalformedResourceNameException;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceReference;
import com.solrotix.marcus.locator.registry.ProviderRegistryServiceMBean;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.jboss.ha.framework.interfaces.ClusterNode;
import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.ha.jmx.HAServiceMBeanSupport;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.w3c.dom.Element;

/**
 * Subclasses must supply uniqueNameParts and may override selectNode and newNotificationQueue. The
 * class name, agent manager name, provider registry name and provider name must all be set before
 * startService, which fails on any of them missing; the scheduler name is optional.
 */
@SuppressWarnings("unchecked")
public abstract class AgentFactory extends HAServiceMBeanSupport
implements AgentFactoryMBean, ResourceReference {

  /**
   * Request parameter names and action values for the jmx-console HtmlAdaptor links built in
   * listAgentMBeans.
   */
  private static final String ACTION_PARAM = "action";
  private static final String INSPECT_MBEAN_ACTION = "inspectMBean";
  private static final String INVOKE_OP_BY_NAME_ACTION = "invokeOpByName";
  private static final String METHOD_NAME_PARAM = "methodName";
  private static final String NAME_PARAM = "name";

  /**
   * AgentNameComparator
   */
  public class AgentNameComparator implements Comparator<ObjectName> {
    /**
     * Compares the string forms of the two names, so listAgentMBeans lists each node's agents in
     * lexicographic order of their URIs.
     */
    public int compare(ObjectName om1, ObjectName om2) {
      return om1.toString().compareTo(om2.toString());
    }
  } // end of AgentNameComparator

  /**
   * Serializable because getLocalAgents also runs on remote nodes through callMethodOnCluster. It
   * keeps only the node's name, not the ClusterNode, and result carries that node's list of
   * agents.
   */
  public static class NodeResult implements Serializable {
    private static final long serialVersionUID = 200803101644L;
    public String nodeName = null;
    public Object result = null;
    public NodeResult(ClusterNode node, Object result) {
      this.nodeName = node.getName();
      this.result = result;
    }
  } // end of NodeResult

  /**
   * This key is used to set suggested node into properties Map explicitly
   */
  public static final String SUGGESTED_NODE = "SUGGESTED_NODE";

  /**
   * Constructor signature every agent class must declare: manager, agent name, properties,
   * configuration, in that order. startService checks for it and newInstance calls it.
   */
  protected Class[] agentParameters = {AgentManagerServiceMBean.class, ObjectName.class, Map.class, Element.class};

  protected String agentClassName;
  protected Class agentClass;
  protected Element config;
  protected ObjectName agentManagerName;
  protected ObjectName providerRegistryName;
  protected ObjectName agentSchedulerName;
  protected ResourceName providerName;

  protected AgentManagerServiceMBean manager;
  protected ProviderRegistryServiceMBean providerRegistry;
  protected String providerDomain;
  /**
   * Round-robin cursor for defaultSelectNode; it starts at -1 so the first pick is index 0.
   */
  private int currentMasterNodeIndex = -1;

  /**
   * Cache filled lazily by getResourceName.
   */
  protected ResourceName resourceName;
  /**
   * Proxy created lazily by agentScheduler().
   */
  private AgentSchedulerServiceMBean agentScheduler;

  /**
   * getTaskType
   * @return
   */
  public ObjectName getTaskType() {
    return this.getServiceName();
  }

  /**
   * getTaskName
   * @return
   */
  public String getTaskName() {
    // Value of the "task" key of the service name. If that key is absent this is null, and the
    // names and patterns built below then contain "task=null".
    return this.getServiceName().getKeyProperty("task");
  }

  /**
   * setAgentManagerName
   * @param agentManagerName
   */
  public void setAgentManagerName(ObjectName agentManagerName) {
    this.agentManagerName = agentManagerName;
  }

  /**
   * getAgentManagerName
   * @return
   */
  public ObjectName getAgentManagerName() {
    return this.agentManagerName;
  }

  /**
   * setProviderRegistryName
   * @param providerRegistryName
   */
  public void setProviderRegistryName(ObjectName providerRegistryName) {
    this.providerRegistryName = providerRegistryName;
  }

  /**
   * getProviderRegistryName
   * @return
   */
  public ObjectName getProviderRegistryName() {
    return this.providerRegistryName;
  }

  /**
   * setAgentSchedulerName
   * @param agentSchedulerName
   */
  public void setAgentSchedulerName(ObjectName agentSchedulerName) {
    this.agentSchedulerName = agentSchedulerName;
  }

  /**
   * getAgentSchedulerName
   * @return
   */
  public ObjectName getAgentSchedulerName() {
    return this.agentSchedulerName;
  }

  /**
   * setProviderName
   * @param providerName
   */
  public void setProviderName(ObjectName providerName)
  throws MalformedResourceNameException {
    // Parses the ObjectName into a ResourceName and throws if it does not fit that form.
    this.providerName = new ResourceName(providerName);
  }

  /**
   * getProviderName
   * @return
   */
  public ObjectName getProviderName() {
    return this.providerName.toObjectName();
  }

  /**
   * setAgentConfiguration
   * @param config
   */
  public void setAgentConfiguration(Element config) {
    this.config = config;
  }

  /**
   * setAgentClassName
   * @param agentClassName
   */
  public void setAgentClassName(String agentClassName) {
    this.agentClassName = agentClassName;
  }

  /**
   * remoteObjectName
   * @param props
   * @return
   * @throws MalformedObjectNameException
   */
  public final ObjectName remoteObjectName(Map props)
  throws MalformedObjectNameException {
    // The remote name keeps the local key properties and appends ".remote" to the domain. For
    // example, "p.agent" becomes "p.agent.remote", which remoteObjectNameSearchPattern matches.
    ObjectName local = this.objectName(props);
    Hashtable propList = local.getKeyPropertyList();
    return new ObjectName(local.getDomain() + ".remote", propList);
  }

  /**
   * newInstance
   * @param name
   * @param properties
   * @return
   * @throws AgentException
   */
  public AgentMBean newInstance(ObjectName name, Map properties) 
  throws AgentException {
    // agentClass is set only after startService has validated the class, so an unstarted factory
    // ends up in the else branch. A fresh manager proxy is looked up on each call instead of using
    // the field.
    if (this.agentClass != null) {
      try {
        AgentManagerServiceMBean manager =
          (AgentManagerServiceMBean) MBeanProxy.get(
              AgentManagerServiceMBean.class,
              this.agentManagerName,
              this.getServer()
          );
        if (manager == null) {
          throw new AgentException("Could not find AgentManager reference \"" +
              this.agentManagerName + "\"!");
        }
        // Reflection failures and constructor failures become InvalidAgentException. Security and
        // proxy-creation failures become a plain AgentException.
        Constructor constructor = this.agentClass.getConstructor(agentParameters);
        AgentMBean instance = 
          (AgentMBean) constructor.newInstance(manager, name, properties, this.config);
        return instance;
      }
      catch (SecurityException e) {
        log.error("Error starting Agent - " + e.getMessage(), e);
        throw new AgentException(e);
      }
      catch (NoSuchMethodException e) {
        log.error("Error starting Agent - " + e.getMessage(), e);
        throw new InvalidAgentException(e);
      }
      catch (IllegalArgumentException e) {
        log.error("Error starting Agent - " + e.getMessage(), e);
        throw new InvalidAgentException(e);
      }
      catch (InstantiationException e) {
        log.error("Error starting Agent - " + e.getMessage(), e);
        throw new InvalidAgentException(e);
      }
      catch (IllegalAccessException e) {
        log.error("Error starting Agent - " + e.getMessage(), e);
        throw new InvalidAgentException(e);
      }
      catch (InvocationTargetException e) {
        log.error("Error starting Agent - " + e.getMessage(), e);
        // Unwraps to the exception thrown by the agent's own constructor.
        throw new InvalidAgentException(e.getCause());
      }
      catch (MBeanProxyCreationException e) {
        log.error("Error starting Agent - " + e.getMessage(), e);
        throw new AgentException(e);
      }
    }
    else {
      throw new InvalidAgentException("Agent class was not specified!");
    }
  }

  @Override
  protected void startService()
  throws Exception {
    // Runs the HA service startup before any of this factory's checks.
    super.startService();
    //
    log.info("Starting AgentFactory \"" + this.getServiceName() + 
        "\" for class \"" + this.agentClassName + "\"");
    //
    if (this.agentClassName == null) {
      log.error("AgentClassName was not specified for AgentFactory!");
      throw new InvalidAgentException("AgentClassName was not specified for AgentFactory!");
    }
    // A class that cannot be loaded throws ClassNotFoundException out of startService.
    Class clazz = Class.forName(this.agentClassName);
    if (Agent.class.isAssignableFrom(clazz)) {
      try {
        // Only probes for the constructor. If it is missing, agentClass stays null and newInstance
        // keeps rejecting requests.
        clazz.getConstructor(agentParameters);
        this.agentClass = clazz;
      }
      catch (NoSuchMethodException nsme) {
        log.error("Agent class \"" + clazz + "\" does not implement constructor with " +
            "signiture \"<init>(Ljava.lang.String, Ljava.util.Map, Lorg.w3c.dom.Element)\".", nsme);
        throw new InvalidAgentException("Agent class \"" + clazz + "\" does not implement" +
            " constructor with signiture \"<init>(Ljava.lang.String, Ljava.util.Map, " +
            "Lorg.w3c.dom.Element)\".");
      }
      // get the agent manager
      if (this.agentManagerName == null) {
        log.error("AgentManagerName was not specified for AgentFactory!");
        throw new InvalidAgentException("AgentManagerName was not specified for AgentFactory!");
      }
      // The proxy stored here is later used by getLocalAgents and listAgentMBeans.
      this.manager = 
        (AgentManagerServiceMBean) MBeanProxy.get(
            AgentManagerServiceMBean.class,
            this.agentManagerName,
            this.getServer()
        );
      // register this factory with the agent manager
      this.manager.registerAgentFactory(this.getServiceName());
      // get the provider registry for the configured provider
      if (this.providerRegistryName == null) {
        log.error("ProviderRegistryName was not specified for AgentFactory!");
        throw new InvalidAgentException("ProviderRegistryName was not specified for AgentFactory!");
      }
      this.providerRegistry =
        (ProviderRegistryServiceMBean) MBeanProxy.get(
            ProviderRegistryServiceMBean.class,
            this.providerRegistryName,
            this.getServer()
        );
      //
      if (this.providerName == null) {
        log.error("ProviderName was not specified for AgentFactory!");
        throw new InvalidAgentException("ProviderName was not specified for AgentFactory!");
      }
      // Becomes the domain prefix of every agent name and search pattern built by this factory.
      this.providerDomain = this.providerName.getProviderName();
    }
    else {
      log.error("Class \"" + clazz + "\" does not extend \"" + Agent.class + "\".");
      throw new InvalidAgentException("Class \"" + clazz + "\" does not extend \"" + 
          Agent.class + "\".");
    }
  }

  @Override
  protected void stopService()
  throws Exception {
    // The manager proxy is rebuilt from agentManagerName, so unregistering does not depend on the
    // field that startService set.
    super.stopService();
    //
    this.manager =
      (AgentManagerServiceMBean) MBeanProxy.get(
          AgentManagerServiceMBean.class,
          this.agentManagerName,
          this.getServer()
      );
    this.manager.unregisterAgentFactory(this.getServiceName());
  }

  //
  // Load Balancing
  //
  /**
   * getClusterNodeName
   * @return
   */
  public String getClusterNodeName() {
    // Name of this member within the HA partition.
    return this.getPartition().getClusterNode().getName();
  }

  /**
   * defaultSelectNode
   * @param props
   * @param clusterNodes
   * @param dsManager
   * @return
   */
  private synchronized String defaultSelectNode(
      Map props, final List clusterNodes, DistributedStateManager dsManager) {
    // sequential selection driven by this node
    this.currentMasterNodeIndex = 
      (this.currentMasterNodeIndex + 1) % clusterNodes.size();
    // Synchronized because the cursor is shared by concurrent callers. For a list of size 3 the
    // index steps -1→0→1→2→0; the modulo keeps it in range if the list shrinks. A list of size 0
    // would divide by zero, which chooseAgentMasterNode guards against.
    return (String) clusterNodes.get(this.currentMasterNodeIndex);
  }

  /**
   * selectNode
   * @param props
   * @param clusterNodes
   * @param dsManager
   * @return
   */
  protected String selectNode(
      Map props, final List clusterNodes, DistributedStateManager dsManager) {
    // Hook for subclass placement strategies. chooseAgentMasterNode replaces any result that is
    // null or not in clusterNodes with the round-robin choice.
    return this.defaultSelectNode(props, clusterNodes, dsManager);
  }

  public NotificationQueue newNotificationQueue() {
    // By default no queue is supplied; subclasses may override this.
    return null;
  }

  /**
   * chooseAgentMasterNode
   *
   * @param props Map
   * @param clusterNodes List
   * @param dsManager DistributedStateManager
   * @return String
   */
  public final String chooseAgentMasterNode(
      Map props, final List clusterNodes, DistributedStateManager dsManager) {
    // Choices in priority order: the SUGGESTED_NODE property, then the node already assigned to
    // this agent's name, then selectNode. A null or empty node list returns null. When the list is
    // non-empty, props must be non-null because it is read directly.
    String theNode = null;
    if (clusterNodes != null && clusterNodes.size() != 0) {
      // check to see if a suggested node has been set explicitly
      String suggestedNode = (String) props.get(SUGGESTED_NODE);
      if (suggestedNode == null || suggestedNode.length() == 0) {
        // check to see if this agent already has a node assignment
        try {
          // Looks up the assignment under this agent's object name. A name that cannot be built is
          // treated as having no assignment.
          suggestedNode = dsManager.getNodeAssignment(this.objectName(props));
        }
        catch (MalformedObjectNameException mone) {
          // continue and assume there is no node assignment already
        }
      }
      // if a suggested node exists use it
      if (suggestedNode != null && suggestedNode.length() != 0) {
        theNode = suggestedNode;
      }
      // otherwise, select a node using the configured algorithm for this
      // agent factory
      else {
        theNode = this.selectNode(props, clusterNodes, dsManager);
      }
      // Any choice outside the current members, such as a stale assignment, is replaced. For
      // example, suggestion "nodeC" with members [A, B] gives round-robin A or B.
      if (theNode != null && clusterNodes.contains(theNode)) {
        // this node is a valid member of the current cluster so we
        // are good to go
      }
      else {
        // the selected node is missing or not in the cluster, so fall
        // back to the default algorithm
        theNode = this.defaultSelectNode(props, clusterNodes, dsManager);
      }
      return theNode;
    }
    else {
      return null;
    }
  }

  public HAPartition getHAPartition() {
    // Exposes the partition so callers outside the subclass hierarchy can reach it.
    return this.getPartition();
  }

  /**
   * objectName
   * @param props
   * @return
   * @throws MalformedObjectNameException
   */
  public ObjectName objectName(Map<String, String> props)
  throws MalformedObjectNameException {
    //
    StringBuilder buffer = new StringBuilder();
    // Any failure in the subclass, or an empty parts map (setLength(-1) then throws), is reported
    // as a MalformedObjectNameException. For example, domain "p", task "t" and parts {id=7} give
    // "p.agent:task=t,id=7".
    try {
      // get task specific namespace parts
      Map<String, String> parts = this.uniqueNameParts(props);
      // construct object name
      //   key=value,...
      for (Object key : parts.keySet()) {
        // Keys follow the map's iteration order. ObjectName equality ignores key order, so this
        // does not change which MBean a name denotes.
        buffer.append((String) key).append("=").append(parts.get(key)).append(",");
      }
      // remove trailing "," character
      buffer.setLength(buffer.length() - 1);
    }
    catch (Exception e) {
      // Keeps the original exception as the cause so the subclass's error is not lost.
      MalformedObjectNameException mone = new MalformedObjectNameException(e.getMessage());
      mone.initCause(e);
      throw mone;
    }
    //
    return new ObjectName(
        this.providerDomain + ".agent:" +
        "task" + "=" + this.getTaskName() + "," +
         buffer.toString());
  }

  /**
   * uniqueNameParts
   * @param props
   * @return
   */
  protected abstract Map<String, String> uniqueNameParts(
      Map<String, String> props) 
  throws Exception;

  /**
   * objectNameSearchPattern
   * @return
   */
  public String objectNameSearchPattern() {
    // The trailing ",*" matches any further keys, so this matches every name objectName builds for
    // this task.
    return this.providerDomain + ".agent:" +
        "task" + "=" + this.getTaskName() + ",*";
  }

  /**
   * remoteObjectNameSearchPattern
   * @return
   */
  public String remoteObjectNameSearchPattern() {
    // Matches the domain that remoteObjectName derives from objectName's ".agent" domain.
    return this.providerDomain + ".agent.remote:" +
        "task" + "=" + this.getTaskName() + ",*";
  }

  /**
   * getDisplayName
   * @return
   */
  public String getDisplayName() {
    // For task "t" this gives "t Factory".
    return this.getTaskName() + " " + "Factory";
  }

  /**
   * getShortDisplayName
   * @return
   */
  public String getShortDisplayName() {
    return this.getTaskName();
  }

  public ResourceName getResourceName() {
    // Cached after the first success. If both attempts fail, null is returned and the next call
    // tries again.
    if (this.resourceName == null) {
      try {
        this.resourceName = new ResourceName(this.getServiceName());
      }
      catch (MalformedResourceNameException mrne) {
        // Fallback: the service name's keys with "type" set to "Provider", under the same domain.
        ObjectName on = this.getServiceName();
        Hashtable props = on.getKeyPropertyList();
        props.put("type", "Provider");
        try {
          this.resourceName = new ResourceName(on.getDomain(), props);
        }
        catch (MalformedResourceNameException mrne2) {
          log.warn(mrne2.getMessage(), mrne2);
        }
      }
    }
    return this.resourceName;
  }

  /**
   * getType
   * @return
   */
  public int getType() {
    // Fixed type code for agent factories.
    return ResourceName.TYPE_AGENT_FACTORY;
  }

  //
  // Cluster Node Agent Methods
  //
  @SuppressWarnings("unchecked")
  public NodeResult getLocalAgents() {
    // Invoked by name on other nodes through call_localAgents, so its name and empty signature
    // must stay in step with that call. An AgentException for one agent is logged and skipped. Any
    // other exception ends the scan, but whatever was collected is still returned.
    ArrayList proxies = new ArrayList();
    try {
      Set names =
        this.server.queryNames(
            new ObjectName(this.objectNameSearchPattern()),
            null
        );
      if (names != null) {
        Iterator it = names.iterator();
        while (it.hasNext())
        {
          ObjectName on = (ObjectName)it.next();
          // get the proxy
          AgentMBean proxy =
            (AgentMBean)MBeanProxy.get(
                AgentMBean.class,
                on,
                this.getServer()
            );
          // get the URI from the proxy and look the agent up through the agent manager
          try {
            // Each MBean's URI is read through a proxy, then the agent is fetched from the manager
            // by that URI.
            proxies.add(this.manager.getAgent(proxy.getURI()));
          }
          catch (AgentException ae) {
            log.error("Caught " + ae.getClass().getName() + ", with message: " +
                ae.getMessage(), ae);
          }
        }
      }
    }
    catch (Exception e) {
      log.error("Caught " + e.getClass().getName() + ", with message: " +
          e.getMessage(), e);
    }
    // Tags the list with this member's node name.
    return new NodeResult(this.getPartition().getClusterNode(), proxies);
  }


  /**
   * getAgentsByNode
   * @param excludeSelf
   * @return
   */
  @SuppressWarnings("unchecked")
  public List getAgentsByNode(boolean excludeSelf) {
    List nodeAgents = new ArrayList();
    // This node comes first when included, followed by the other members' results.
    if (!excludeSelf) {
      // get this node's details
      nodeAgents.add(this.getLocalAgents());
    }
    // call the rest of the cluster for details
    try {
      // Always excludes self on the remote call: the local result was either added above or
      // deliberately skipped, so passing true avoids a duplicate either way.
      nodeAgents.addAll(this.call_localAgents(true));
    }
    catch (Exception e) {
      // just move on...
    }
    return nodeAgents;
  }


  /**
   * Invoke the method "getLocalAgents" on the cluster
   * @param excludeSelf
   * @return
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  private List call_localAgents(boolean excludeSelf) throws Exception {
    // Calls getLocalAgents on the members under this service's HA name. Null results and
    // Throwables from failed nodes are dropped, so unreachable nodes simply do not appear.
    List nodeResults = new ArrayList();
    ArrayList results =
      this.getPartition().callMethodOnCluster(
          this.getServiceHAName(),
          "getLocalAgents",
          new Object[] {},
          new Class[] {},
          excludeSelf
      );
    Iterator it = results.iterator();
    while (it.hasNext()) {
      Object result = it.next();
      if (result != null &&
          !(result instanceof Throwable)) {
        nodeResults.add(result);
      }
    } // end of while ()
    //
    return nodeResults;
  } // end of call_localAgents ()

  /**
   * agentScheduler
   * @return AgentSchedulerServiceMBean
   */
  protected AgentSchedulerServiceMBean agentScheduler() {
    // Creates the proxy once. Without a configured name this returns null; a failed creation is
    // logged, returns null and is retried on the next call.
    if (this.agentSchedulerName != null && this.agentScheduler == null) {
      try {
        this.agentScheduler = 
          (AgentSchedulerServiceMBean)MBeanProxy.get(
              AgentSchedulerServiceMBean.class,
              this.agentSchedulerName,
              this.getServer()
          );
      }
      catch (MBeanProxyCreationException mbpce) {
        log.warn("Could not get a reference to the AgentScheduler \"" +
            this.agentSchedulerName + "\"!", mbpce);
      }
    }
    return this.agentScheduler;
  } // end of agentScheduler ()

  /**
   * Builds HTML for the jmx-console. For each node it lists agents sorted by URI, with an inspect
   * link to the agent MBean and a destroy link that invokes destroyAgent on the agent manager with
   * the agent's URI. The type-level listeners follow at the end.
   */
  public String listAgentMBeans() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<h1>Tasks/Agents: </h1>\n");
    try {
      List nodeAgents = this.getAgentsByNode(false);
      if (nodeAgents != null) {
        // Copied without sorting, so nodes appear in getAgentsByNode order, local node first.
        ArrayList sortedNodes = new ArrayList(nodeAgents);
        Iterator itNode = sortedNodes.iterator();
        while (itNode.hasNext()) {
          AgentFactory.NodeResult nodeResult = (AgentFactory.NodeResult)itNode.next();
          // The agents are sorted by their names.
          Map<ObjectName, AgentMBean> sortedNames = new TreeMap<ObjectName, AgentMBean>(new AgentFactory.AgentNameComparator());
          // Assumes result is a List of AgentMBean, as getLocalAgents produces. Agents sharing a
          // URI collapse into one entry, the last one kept.
          for (Object agent : (List) nodeResult.result) {
            sortedNames.put(((AgentMBean) agent).getURI(), (AgentMBean) agent);
          }
          Iterator it = sortedNames.values().iterator();
          while (it.hasNext()) {
            AgentMBean agent = (AgentMBean) it.next();
            ObjectName agentName = agent.getLocalObjectName();
            buffer.append(agentName).append("&nbsp;");
            buffer.append(" [" + nodeResult.nodeName + "] ");
            // inspect action
            String inspectHref = "/jmx-console/HtmlAdaptor";
            inspectHref += "?" + ACTION_PARAM + "=" + INSPECT_MBEAN_ACTION;
            inspectHref += "&" + NAME_PARAM + "=" + agentName;
            buffer.append("<a href=\"" + inspectHref + "\">inspect</a>");
            buffer.append("  ");
            // destroy action
            String destroyHref = "/jmx-console/HtmlAdaptor";
            destroyHref += "?" + ACTION_PARAM + "=" + INVOKE_OP_BY_NAME_ACTION;
            destroyHref += "&" + NAME_PARAM + "=" + this.agentManagerName;
            destroyHref += "&" + METHOD_NAME_PARAM + "=" + "destroyAgent";
            destroyHref += "&" + "argType=java.lang.String";
            // The URI's string form is the single String argument passed to destroyAgent.
            destroyHref += "&" + "arg0=" + agent.getURI();
            buffer.append("<a href=\"" + destroyHref + "\">destroy</a>");
            buffer.append("\n");
            //
            buffer.append("\n");
            buffer.append("<h2>Remote Listeners</h2>");
            buffer.append(agent.printRemoteListeners());
            buffer.append("\n");
          } // end of while ()
        } // end of while()
        //
        buffer.append("\n");
        buffer.append("<h2>Type Listeners</h2>");
        // Appended once, after every node's agents.
        buffer.append(this.manager.printNotificationListeners(this.getTaskType()));
      }
    }
    catch (Exception e) {
      log.error("Caught " + e.getClass().getName() + ", with message: " +
          e.getMessage(), e);
      // Error details are appended after whatever was already listed, so the page shows both the
      // partial listing and the failure.
      buffer.append("Error executing opertion:\n");
      buffer.append("\t" + e.getClass().getName() + "\n");
      buffer.append("\t" + e.getMessage() + "\n");
      buffer.append("\t" + Arrays.toString(e.getStackTrace()) + "\n");
    }
    return buffer.toString();
  } // end of listAgentMBeans ()


  /**
   * getObjectKey
   * @return ResourceName
   */
  public ResourceName getObjectKey() {
    // Same key as getResourceName, including its lazy creation and caching.
    return this.getResourceName();
  } // end of getObjectKey ()


} // end of AgentFactory
