package com.solrotix.marcus.agent;

import com.solrotix.marcus.agentmanager.DistributedStateManager;
import com.solrotix.marcus.locator.MalformedResourceNameException;
import com.solrotix.marcus.locator.ResourceReference;

import java.util.List;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.ha.jmx.HAServiceMBean;
import org.w3c.dom.Element;

/**
 * Management interface of AgentFactory. getLocalAgents is also invoked on other cluster nodes by
 * its method name as a string, so renaming it breaks cross-node agent listing.
 * chooseAgentMasterNode returns null for a null or empty node list. Otherwise it returns a member
 * of that list. objectName and remoteObjectName differ only by the ".remote" suffix on the domain,
 * and the two search patterns follow the same rule. newInstance needs the service to have started,
 * since the agent class is checked and stored only at start.
 */
public interface AgentFactoryMBean extends HAServiceMBean, ResourceReference {

  /**
   * setAgentClassName
   * @param agentClassName String
   */
  public void setAgentClassName(String agentClassName);

  /**
   * getTaskType
   * @return the object name 
   */
  public ObjectName getTaskType();

  /**
   * getTaskName
   * @return the task name 
   */
  public String getTaskName();

  /**
   * setAgentManagerName
   * @param name ObjectName
   */
  public void setAgentManagerName(ObjectName name);

  /**
   * getAgentManagerName
   * @return ObjectName
   */
  public ObjectName getAgentManagerName();

  /**
   * setProviderRegistryName
   * @param name ObjectName
   */
  public void setProviderRegistryName(ObjectName name);

  /**
   * getProviderRegistryName
   * @return ObjectName
   */
  public ObjectName getProviderRegistryName();

  /**
   * setAgentSchedulerName
   * @param name ObjectName
   */
  public void setAgentSchedulerName(ObjectName name);

  /**
   * getAgentSchedulerName
   * @return ObjectName
   */
  public ObjectName getAgentSchedulerName();

  /**
   * setProviderName
   * @param name ObjectName
   */
  public void setProviderName(ObjectName name)
  throws MalformedResourceNameException;

  /**
   * getProviderName
   * @return ObjectName
   */
  public ObjectName getProviderName();

  /**
   * setAgentConfiguration
   * @param config Element
   */
  public void setAgentConfiguration(Element config);

  /**
   * remoteObjectName
   * @param props Map<String, String>
   * @return ObjectName
   */
  public ObjectName remoteObjectName(Map props)
  throws MalformedObjectNameException;

  /**
   * newInstance
   * @param name ObjectName
   * @param properties Map<String, String>
   * @return AgentMBean
   */
  public AgentMBean newInstance(ObjectName name, Map properties) throws AgentException;

  /**
   * getClusterNodeName
   * @return String
   */
  public String getClusterNodeName();

  /**
   * chooseAgentMasterNode
   * @param props Map<String, String>
   * @param nodeList List<String>
   * @param currentState DistributedStateManager
   * @return String
   */
  public String chooseAgentMasterNode(
      Map props, List nodeList, DistributedStateManager currentState);

  /**
   * getHAPartition
   * @return HAPartition
   */
  public HAPartition getHAPartition();

  /**
   * objectName
   * @param props Map<String, String>
   * @return ObjectName
   */
  public ObjectName objectName(Map<String, String> props)
  throws MalformedObjectNameException;

  /**
   * objectNameSearchPattern
   * @return String
   */
  public String objectNameSearchPattern();

  /**
   * remoteObjectNameSearchPattern
   * @return String
   */
  public String remoteObjectNameSearchPattern();

  /**
   * getLocalAgents
   * 
   * @return
   */
  public AgentFactory.NodeResult getLocalAgents();

  /**
   * getAgentsByNode
   * 
   * @param excludeSelf
   * @return
   */
  public List getAgentsByNode(boolean excludeSelf);

  /**
   * listAgentMBeans
   * 
   * @return
   */
  public String listAgentMBeans();

} // end of AgentFactoryMBean.java
