package com.solrotix.marcus.agent.notification;

/**
 * The base Event Type used for Notification Queueing notifications.
 */
public class Event {

    /**
     * The fields are public and can be changed directly, bypassing the setters.
     */
    public int type;
    public Object[] params;
    public boolean stateMessage;

    public Event(int type, Object[] params) {
        // Builds a non-state event, which AgentNotificationQueue routes to its message queue.
        this(type, params, false);
    }

    /**
     * A new Event with an optional stateMessage parameter.
     */
    public Event(int type, Object[] params, boolean stateMessage) {
        this.type = type;
        // Keeps the caller's array, so later changes to it are visible through the event.
        this.params = params;
        this.stateMessage = stateMessage;
    }

    protected void setType(int value) {
        type = value;
    }

    public int getType() {
        return type;
    }

    protected void setParameters(Object[] value) {
        params = value;
    }

    public Object[] getParameters() {
        return params;
    }

    /**
     * @return Returns the stateMessage.
     */
    boolean isStateMessage() {
        // Package-private; AgentNotificationQueue.push reads it to choose the sub-queue.
        return stateMessage;
    }

    /**
     * @param stateMessage The stateMessage to set.
     */
    void setStateMessage(boolean stateMessage) {
        this.stateMessage = stateMessage;
    }

}
