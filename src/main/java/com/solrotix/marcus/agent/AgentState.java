package com.solrotix.marcus.agent;

import java.io.Serializable;

/**
 * Serializable, so an agent's state can be sent between nodes. The STATE_ codes run from -1
 * (undefined) through 3 (finished), with queued 0, initialized 1 and running 2 in lifecycle order.
 * getStatus is a separate code.
 */
public interface AgentState extends Serializable {

  /**
   * Could not determine agent state
   */
  public static final int STATE_UNDEFINED = -1;
  /**
   * Agent is queued waiting for initialization
   */
  public static final int STATE_QUEUED = 0;
  /**
   * Agent has been initialized and is not yet running
   */
  public static final int STATE_INITIALIZED = 1;
  /**
   * Agent is currently running
   */
  public static final int STATE_RUNNING = 2;
  /**
   * Agent has completed
   */
  public static final int STATE_FINISHED = 3;

  /**
   * isOk
   * @return boolean
   */
  public boolean isOk();

  /**
   * isWarning
   * @return boolean
   */
  public boolean isWarning();

  /**
   * isError
   * @return boolean
   */
  public boolean isError();

  /**
   * getStatus
   * @return int
   */
  public int getStatus();

  /**
   * getState
   * @return int
   */
  public int getState();

  /**
   * getMessage
   * @return String
   */
  public String getMessage();

  /**
   * getErrorText
   * @return String
   */
  public String getErrorText();

  /**
   * getAgentURI
   * @return String
   */
  public String getAgentURI();

  /**
   * getAgentType
   * @return String
   */
  public String getAgentType();

} // end of AgentState.java
