/*
 * Carries one agent notification: a JMX ObjectName for the agent URI, an optional ObjectName for
 * the agent type, and a message. It also holds a sequence number, a timestamp, serializable user
 * data, and a map of header properties. Filters compare getUri and getAgentType against their own
 * ObjectNames to decide whether to deliver the notification.
 */
package com.solrotix.marcus.agent.notification;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

/**
 * The base Notification type containing the optional Agent Type in addition to the URI.
 * An optional Header initialized as an empty HashMap is also supported.
 */
public class AgentNotification implements Serializable {

    private static final long serialVersionUID = 200803101644L;
    protected ObjectName uri;
    protected ObjectName type;
    protected String message;
    /**
     * sequenceNumber and timeStamp stay 0 until their setters are called.
     */
    protected long sequenceNumber;
    protected long timeStamp;
    protected Serializable userData;
    /**
     * The map is created here so the property methods never see null.
     */
    protected HashMap headerFields = new HashMap();

    public AgentNotification(ObjectName uri) {
        // Leaves the agent type null.
        this(uri, null);
    }

    public AgentNotification(ObjectName uri, ObjectName type) {
        this.uri = uri;
        this.type = type;
    }

    public ObjectName getUri() {
        return uri;
    }

    public void setUri(ObjectName uri) {
        this.uri = uri;
    }

    public String getMessage() {
        return message;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public ObjectName getAgentType() {
        return type;
    }

    public void setAgentType(ObjectName type) {
        this.type = type;
    }

    public Serializable getUserData() {
        return userData;
    }

    public void setUserData(Serializable userData) {
        this.userData = userData;
    }

    public String getProperty(String property) {
        // Returns null for an absent key. A non-String value stored through setProperty(Map) makes
        // this cast throw ClassCastException.
        return (String) headerFields.get(property);
    }

    public void setProperty(String property, String value) {
        headerFields.put(property, value);
    }

    public void setProperty(Map map) {
        // Entries of map overwrite existing properties that share a key.
        headerFields.putAll(map);
    }

    public HashMap getProperties() {
        // Returns the live map, so changes made through it change this notification's headers.
        return headerFields;
    }
}
