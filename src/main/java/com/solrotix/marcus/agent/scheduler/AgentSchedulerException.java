/*
 * Checked exception for agent scheduler failures, offering the four standard Exception
 * constructors so callers can supply a message, an underlying cause, both, or neither.
 */
package com.solrotix.marcus.agent.scheduler;

public class AgentSchedulerException extends Exception
{      
private static final long serialVersionUID = 200803101644L;

  /**
   * Creates an Agent Scheduler Exception
   */
  public
  AgentSchedulerException ()
  {
  }
  
  public
  AgentSchedulerException (String message_)
  {
    super (message_);
  }
  
  public
  AgentSchedulerException (Throwable cause_)
  {
    super (cause_);
  }
  
  public
  AgentSchedulerException (String message_, Throwable cause_)
  {
    super (message_,cause_);
  }
}
