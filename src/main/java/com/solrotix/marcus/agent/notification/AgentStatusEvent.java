/*
 * Describes an event that carries an agent's URI, type, state code, status, message, error text
 * and creation date, with the type code fixed to TYPE_STATUS. JAXB writes the URI, message, type
 * and error text as elements and the status, state and creation date as attributes. Status is
 * stored as a Status ordinal, the same as in AgentStatus. The fields have no setters, so values
 * come only from a constructor or from unmarshalling.
 */
package com.solrotix.marcus.agent.notification;

import com.solrotix.marcus.agent.AgentState;
import com.solrotix.marcus.agent.Status;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An Agent Event carrying the State and Status of an Agent.
 */
@XmlRootElement(name = "AgentStatus")
@XmlAccessorType(XmlAccessType.NONE)
public class AgentStatusEvent extends AgentEvent implements AgentState {
	private static final long serialVersionUID = 200803101002L;
	@XmlElement(name="URI")
	private String agentURI;
    @XmlAttribute
	private int status;
    @XmlElement
	private String message;
    @XmlElement(name="type")
	private String agentType;
	@XmlAttribute
	private Date createDate;
	@XmlAttribute
	private int state;
    @XmlElement
	private String errorText;
	
	/**
	 * Used by JAXB, which then fills the annotated fields, including the inherited type attribute.
	 */
	protected AgentStatusEvent() {
		
	}

	public AgentStatusEvent(String agentURI, String type, int state, Status status, String msg, String errorText, Date createDate) {
		// Delegates first so the type code, URI, state and status are set before the two extra
		// fields.
		this(agentURI, type, state, status, msg);
		this.errorText = errorText;
		this.createDate = createDate;
	}
	
	public AgentStatusEvent(String agentURI, String type, int state, Status status, String msg) {
		super(AgentEvent.TYPE_STATUS);
		this.agentURI = agentURI;
		this.agentType = type;
		this.state = state;
		// A null status throws NullPointerException here.
		this.status = status.ordinal();
		this.message = msg;
	}
	
	public String getAgentURI() {
		return agentURI;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getAgentType() {
		return agentType;
	}
	
	public Date getCreateDate() {
		return createDate;
	}

	public int getState() {
		return state;
	}
	
	public String getErrorText() {
		return errorText;
	}
	
	public boolean isOk() {
		return status == Status.OK.ordinal();
	}
	
	public boolean isWarning() {
		return status == Status.WARNING.ordinal();
	}
	
	public boolean isError() {
		return status == Status.ERROR.ordinal();
	}
	
	/**
	 * Unlike AgentStatus, an unrecognized status leaves the brackets empty. For example, ERROR,
	 * STATE_FINISHED and "done" give "[ERROR] {FINISHED} done", while an out-of-range status with
	 * STATE_QUEUED gives "[] {QUEUED} …".
	 */
	public String toString() {
		StringBuffer textStatus = new StringBuffer();
		
		textStatus.append("[");
		if (status == Status.OK.ordinal()) {
			textStatus.append("OK");
		} else if (status == Status.WARNING.ordinal()) {
			textStatus.append("WARNING");
		} else if (status == Status.ERROR.ordinal()) {
			textStatus.append("ERROR");
		}
		textStatus.append("] ");		
		textStatus.append("{");		
		switch (state) {
			case STATE_QUEUED : {
				textStatus.append("QUEUED");
				break;
			}
			case STATE_INITIALIZED : {
				textStatus.append("INITIALIZED");
				break;
			}
			case STATE_RUNNING : {
				textStatus.append("RUNNING");
				break;
			}
			case STATE_FINISHED : {
				textStatus.append("FINISHED");
				break;
			}
			default : {
				textStatus.append("UNKNOWN");
				break;
			}
		}
		textStatus.append("} ");	
		textStatus.append(message);
		
		return textStatus.toString();
	}
}
