/*
 * Serves as the base agent event, identified by an integer type code such as TYPE_STATUS or
 * TYPE_DESTROYED. JAXB binds only annotated members (XmlAccessType.NONE), so type is written as an
 * XML attribute.
 */
package com.solrotix.marcus.agent.notification;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Base Agent Event.
 */
@XmlRootElement(name = "AgentEvent")
@XmlAccessorType(XmlAccessType.NONE)
public class AgentEvent implements Serializable {
	private static final long serialVersionUID = 200803101644L;
	public static final int TYPE_DESTROYED = -1;
	public static final int TYPE_STATUS = 1;

	@XmlAttribute
	private int type;

	/**
	 * JAXB needs a no-argument constructor to create instances when unmarshalling.
	 */
	protected AgentEvent() {
	}

	public AgentEvent(int type) {
		this.type = type;
	}

	protected void setType(int value) {
		type = value;
	}

	public int getType() {
		return type;
	}

}
