package com.solrotix.marcus.agent;

import com.solrotix.marcus.agent.notification.IAgentNotificationFilter;
import com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle;

import java.util.List;
import java.util.Map;

import javax.management.MBeanRegistration;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Management view of one agent. AgentFactory reads getURI to look the agent up through the agent
 * manager and to fill the destroy link, and reads getLocalObjectName and printRemoteListeners for
 * its HTML listing. Extending MBeanRegistration gives each agent the JMX callbacks around its
 * registration and unregistration. The setState overloads differ only in which of run state,
 * status code, message and Throwable are given; each returns an AgentState. The is* methods are
 * separate queries, and nothing here makes any two of them exclusive. Remote listeners are added
 * with or without a filter and removed by the same RemoteListenerHandle.
 */
public interface AgentMBean extends MBeanRegistration {

  /**
   * setState
   * @param status int
   */
  public AgentState setState(int status);

  /**
   * setState
   * @param status int
   * @param msg String
   */
  public AgentState setState(int status, String msg);

  /**
   * setState
   * @param runState Status
   * @param msg String
   */
  public AgentState setState(Status runState, String msg);

  /**
   * setState
   * @param runState Status
   * @param msg String
   * @param t Throwable
   */
  public AgentState setState(Status runState, String msg, Throwable t);

  /**
   * setState
   * @param runState Status
   * @param status int
   * @param msg String
   */
  public AgentState setState(Status runState, int status, String msg);

  /**
   * setState
   * @param runState Status
   * @param status int
   * @param msg String
   * @param t Throwable
   */
  public AgentState setState(
      Status runState, int status, String msg, Throwable t);

  /**
   * getAgentType
   * @return ObjectName
   */
  public ObjectName getAgentType();

  /**
   * getURI
   * @return ObjectName
   */
  public ObjectName getURI();

  /**
   * isQueued
   * @return boolean
   */
  public boolean isQueued();

  /**
   * isInitialized
   * @return boolean
   */
  public boolean isInitialized();

  /**
   * isRunning
   * @return boolean
   */
  public boolean isRunning();

  /**
   * canTick
   * @return boolean
   */
  public boolean canTick();

  /**
   * isFinished
   * @return boolean
   */
  public boolean isFinished();

  /**
   * getProperties
   * @return Map
   */
  public Map getProperties();

  /**
   * getLifeCycleState
   * @return int
   */
  public int getLifeCycleState();

  /**
   * getStateHistory
   * @return List
   * @throws AgentException
   */
  public List getStateHistory() throws AgentException;

  /**
   * getAgentState
   * 
   * @return
   * @throws AgentException
   */
  public AgentState getAgentState() throws AgentException;

  /**
   * getJNDIName
   * @return String
   */
  public String getJNDIName();

  /**
   * getRemoteObjectName
   * @return ObjectName
   * @throws MalformedObjectNameException
   */
  public ObjectName getRemoteObjectName() throws MalformedObjectNameException;

  /**
   * getLocalObjectName
   * @return ObjectName
   * @throws MalformedObjectNameException
   */
  public ObjectName getLocalObjectName() throws MalformedObjectNameException;

  /**
   * start
   * @throws Exception
   */
  public void start() throws Exception;

  /**
   * cancel
   * @throws Exception
   */
  public void cancel() throws Exception;

  /**
   * stop
   * @throws Exception
   */
  public void stop() throws Exception;

  /**
   * tick
   * @throws Exception
   */
  public void tick() throws Exception;

  /**
   * isStarted
   * @return boolean
   */
  public boolean isStarted();

  /**
   * isWaitingToStart
   * @return boolean
   */
  public boolean isWaitingToStart();

  /**
   * isStarting
   * @return boolean
   */
  public boolean isStarting();

  /**
   * isStopped
   * @return boolean
   */
  public boolean isStopped();

  /**
   * isStopping
   * @return boolean
   */
  public boolean isStopping();

  /**
   * isTicking
   * @return boolean
   */
  public boolean isTicking();

  /**
   * inError
   * @return boolean
   */
  public boolean inError();

  /**
   * destroy
   * @throws Exception
   */
  public void destroy() throws Exception;

  /**
   * getAgentInterface
   * 
   * @return
   */
  public Class<? extends AgentMBean> getAgentInterface();

  /**
   * addRemoteNotificationListener
   * 
   * @param listener
   * @param filter
   */
  public void addRemoteNotificationListener(
      RemoteListenerHandle listener,
      IAgentNotificationFilter filter
  );

  /**
   * addRemoteNotificationListener
   * 
   * @param listener
   */
  public void addRemoteNotificationListener(
      RemoteListenerHandle listener
  );

  /**
   * removeRMINotificationListener
   * 
   * @param listener
   */
  public void removeRMINotificationListener(
      RemoteListenerHandle listener
  );

  /**
   * printRemoteListeners
   * 
   * @return
   */
  public String printRemoteListeners();

} // end of AgentMBean.java
