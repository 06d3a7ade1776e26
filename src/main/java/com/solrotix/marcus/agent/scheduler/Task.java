package com.solrotix.marcus.agent.scheduler;

import com.solrotix.marcus.agent.AgentState;
import com.solrotix.marcus.db.UUIDDatabaseObject;

import java.util.Comparator;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is the root / parent class of a job that can be scheduled.  The Task is
 * used by the Agent Scheduler and is the pointer between an Agent and a possible GUI
 * use case - to show the date and time a particular job was scheduled to run and how long
 * it actually took.
 */
@XmlRootElement(name="Task")
@XmlAccessorType(XmlAccessType.NONE)
@MappedSuperclass
public abstract class Task <T extends Task >
  extends UUIDDatabaseObject implements Comparator<T>
{
  private static final long serialVersionUID = 200803101002L;
  /**
   * URI of the agent that runs this Task.
   */
  @XmlAttribute(name="agent_uri")
  @Column(name="agent_uri",length = 1000)
  protected volatile String agentURI = null;
  
  /**
   * Agent type is required both in XML and in the database column, unlike agentURI, which may be
   * null.
   */
  @XmlAttribute(name="agent_type",required=true)
  @Column(name="agent_type",length = 1000, nullable = false)
  protected volatile String agentType = null;
  
  /**
   * Name of the Task.
   */
  @XmlElement(name="Name")
  @Column(name="name",length = 1000)
  protected volatile String taskName = null;
  
  /**
   * LifeCycleState of the Task.  
   */
  @XmlAttribute(name="life_cycle_state")
  @Column(name="life_cycle_state",nullable = false)
  protected volatile int lifeCycleState = AgentState.STATE_UNDEFINED;
  
  /**
   * Description of the Task, if required. 
   */
  @XmlElement(name="Message")
  @Column(name="message",length = 1000)
  protected volatile String message = null;

  /**
   * Stacktrace, if available. 
   */
  @XmlElement(name="ErrorText")
  @Column(name="error_text",length = 1000)
  protected volatile String errorText;
  
  /**
   * Date and time the Task is scheduled to run. 
   */
  @XmlAttribute(name="scheduled_start")
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name="scheduled_start")
  protected volatile Date scheduledStart = null;
  /**
   * Date and time the Task actually started. 
   */
  @XmlAttribute(name="actual_start")
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name="actual_start")
  protected volatile Date actualStart = null;
  /**
   * Date and time the Task actually finished. 
   */
  @XmlAttribute(name="actual_end")
  @Temporal(TemporalType.TIMESTAMP)
  @Column(name="actual_end")
  protected volatile Date actualEnd = null;
  /**
   * Whether the Task has been canceled. 
   */
  @XmlAttribute(name="canceled")
  @Column(name="canceled")
  protected volatile boolean canceled = false;

  
  /**
   * Default Constructor
   */
  public 
  Task ()
  {
  }
  /**
   * Returns the full qualified agent URI
   * 
   * @return the agent URI
   */
  public String 
  getAgentURI ()
  {
    return agentURI;
  }
  public void 
  setAgentURI (String name)
  {
    this.agentURI = name;
  }
  
  public String
  getAgentType ()
  {
    return agentType;
  }
  public void 
  setAgentType (String name)
  {
    this.agentType = name;
  }
  
  /**
   * Returns the name of this task
   * 
   * @return the name of this task
   */
  public String 
  getTaskName ()
  {
    return taskName;
  }
  public void 
  setTaskName (String name)
  {
    this.taskName = name;
  }
  
  public boolean 
  isCanceled ()
  {
    return canceled;
  }
  public void
  setCanceled (boolean canceled)
  {
    this.canceled = canceled;
  }
  
  public Date 
  getActualEnd ()
  {
    return actualEnd;
  }
  public void
  setActualEnd (Date actualEnd)
  {
    this.actualEnd = actualEnd;
  }

  public Date 
  getActualStart()
  {
    return actualStart;
  }
  public void
  setActualStart (Date actualStart)
  {
    this.actualStart = actualStart;
  }

  public Date 
  getScheduledStart ()
  {
    return scheduledStart;
  }
  public void
  setScheduledStart (Date startTime)
  {
    this.scheduledStart = startTime;
  }
  
  public int 
  getLifeCycleState ()
  {
    return lifeCycleState;
  }
  /**
   * Any int is accepted; no range check is made.
   */
  public void 
  setLifeCycleState (int lifeCycleState_)
  {
    lifeCycleState = lifeCycleState_;
  }
    
  public String 
  getMessage ()
  {
    return message;
  }
  public void 
  setMessage (String message)
  {
    this.message = message;
  }
  
  public String 
  getErrorText ()
  {
    return errorText;
  }
  public void 
  setErrorText (String error)
  {
    this.errorText = error;
  }
  
  
  /**
   * Copies every field of clonee into this task, ID, created and modified included, and returns
   * this. A null clonee leaves this unchanged. Date fields are assigned, not copied, so both tasks
   * share the same actualStart, actualEnd and scheduledStart objects.
   */
  @SuppressWarnings("unchecked")
  public T 
  clone(T clonee)
  {
    if (clonee != null)
    {
      setActualEnd(clonee.getActualEnd());
      setActualStart(clonee.getActualStart());
      setAgentType(clonee.getAgentType());
      setAgentURI(clonee.getAgentURI());
      setCanceled(clonee.isCanceled());
      setCreated(clonee.getCreated());
      setErrorText(clonee.getErrorText());
      setID(clonee.getID());
      setLifeCycleState(clonee.getLifeCycleState());
      setMessage(clonee.getMessage());
      setModified(clonee.getModified());
      setScheduledStart(clonee.getScheduledStart());
      setTaskName(clonee.getTaskName());
    }
    
    return (T)this;
  }
  
  /**
   * Casts the superclass result to T without a check; CloneNotSupportedException passes through
   * from the superclass.
   */
  public T 
  clone()
    throws CloneNotSupportedException
  {
    return (T)super.clone();
  }

  /**
   * Orders tasks by scheduledStart.  A null scheduledStart sorts before any
   * date; two null scheduledStart values compare as equal.
   */
  @Override public int 
  compare(T priorityObject1, T priorityObject2)
  {
    // Reads scheduledStart directly, so a null task argument throws NullPointerException. Ties
    // return 0 whatever the IDs, so a TreeSet or TreeMap ordered by this comparator keeps only one
    // task per start time.
    if ( 
         (priorityObject1.scheduledStart == null && priorityObject2.scheduledStart != null) ||
         (priorityObject1.scheduledStart != null && priorityObject2.scheduledStart != null &&
          priorityObject1.scheduledStart.before(priorityObject2.scheduledStart))
       )
    {
      return -1;
    }
    else if ( 
        (priorityObject1.scheduledStart != null && priorityObject2.scheduledStart == null) ||
        (priorityObject1.scheduledStart != null && priorityObject2.scheduledStart != null &&
         priorityObject1.scheduledStart.after(priorityObject2.scheduledStart))
       )
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }
  /**
   * Tasks are equal only when this ID is non-null and both IDs match. A task with a null ID is
   * unequal to every task, itself included. Non-Task objects are left to the superclass.
   */
  @Override public boolean 
  equals (Object object) 
  {
    
    if (object instanceof Task)
    {
      if (getID() != null)
      {
        return getID().equals(((Task)object).getID());
      }
    
      return false;
    }
    
    return super.equals(object);
  }

  /**
   * Name "Load" and ID 42 give Task "Load" [42,  start: <date>, ]. A null name or start prints as
   * null.
   */
  @Override public String 
  toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Task \"").append(getTaskName()).append("\" ").append("[").append(getID()).append(", ").
    append(" start: ").append(getScheduledStart()).append(", ").append("]");
    return sb.toString();
  }  
}
