/*
 * Holds one agent's status record as a mutable bean: its URI, type, id, message, error text,
 * creation date, a state code and a status code. The status code is kept as the ordinal of the
 * Status enum, and isOk, isWarning, isError and toString compare it against those ordinals. So
 * reordering the Status constants changes what stored values mean. The STATE_ constants used in
 * toString are inherited from AgentState, since the class has no other supertype.
 */
package com.solrotix.marcus.agent.db;

import com.solrotix.marcus.agent.AgentState;
import com.solrotix.marcus.agent.Status;

import java.util.Date;

/**
 * Agent Status Bean
 * This bean represents Agent related data.
 */
public class AgentStatus implements AgentState {
	
	private static final long serialVersionUID = 200803101644L;
	
	private String id;
	private String agentURI;
	/**
	 * A bean built with the no-argument constructor reports isOk() as true until setStatus is
	 * called.
	 */
	private int status = Status.OK.ordinal();
	/**
	 * -1 marks a state not yet set; toString prints UNKNOWN for any value that matches none of the
	 * STATE_ constants.
	 */
	private int state = -1;
	private String message;
	private String type;
	private String errorText;
	private Date createDate;
	
	public AgentStatus() {
		
	}

	public AgentStatus(String agentURI, int state, Status status, String message) {
		this.agentURI = agentURI;
		// Calling ordinal() on a null status throws NullPointerException.
		this.status = status.ordinal();
		this.state = state;
		this.message = message;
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
		return type;
	}
	
	public void setAgentURI(String value) {
		this.agentURI = value;
	}
	
	public void setStatus(int value) {
		this.status = value;
	}
	
	public void setMessage(String value) {
		this.message = value;
	}
	
	public void setAgentType(String value) {
		this.type = value;
	}
	
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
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
	
	public String getID() {
		return id;
	}
	public void setID(String id) {
		this.id = id;
	}

	public Date getCreateDate() { 
		return createDate;
	} 
	
	public int getState() {
		return state;
	}
	
	public void setState(int value) {
		state = value;
	}
	
	public String getErrorText() {
		return errorText;
	}
	
	public void setErrorText(String value) {
		errorText = value;
	}
	
	/**
	 * Builds "[status] {state} message", for example WARNING, STATE_RUNNING and "disk low" give
	 * "[WARNING] {RUNNING} disk low". A null message is appended as the text "null".
	 */
	public String toString() {
		StringBuffer text = new StringBuffer();
		
		text.append("[");
		if (status == Status.OK.ordinal()) {
			text.append("OK");
		} else if (status == Status.WARNING.ordinal()) {
			text.append("WARNING");
		} else if (status == Status.ERROR.ordinal()) {
			text.append("ERROR");
		} else {
			// Reached when setStatus stored an int that is none of the three ordinals.
			text.append("UNKNOWN");
		}
		text.append("] ");		
		text.append("{");		
		switch (state) {
			case STATE_QUEUED : {
				text.append("QUEUED");
				break;
			}
			case STATE_INITIALIZED : {
				text.append("INITIALIZED");
				break;
			}
			case STATE_RUNNING : {
				text.append("RUNNING");
				break;
			}
			case STATE_FINISHED : {
				text.append("FINISHED");
				break;
			}
			default : {
				text.append("UNKNOWN");
				break;
			}
		}
		text.append("} ");	
		text.append(message);
		
		return text.toString();
	}
	
}
