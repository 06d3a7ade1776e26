package com.solrotix.marcus.agent.notification;

/**
 * The base interface for the notification queuing mechanisms.
 */
public interface NotificationQueue {

    /**
     * Pops an Event off the queue..
     *
     * @return the Event popped of the queue
     */
    public Event pop();

    /**
     * Pushes the supplied Event onto the queue..
     *
     * @param data the Event to be pushed on the queue
     * @return the result of the push request
     */
    public boolean push(Event data);

    /**
     * Returns the Event at the top of the queue..
     *
     * @return the Event at the top of the queue
     */
    public Event peek();

    /**
     * Indicates whether the queue is empty
     *
     * @return true if the queue is empty otherwise false
     */
    public boolean isEmpty();

    /**
     * Removes all the elements of the queue
     */
    public void clear();

    /**
     * Returns the size of the queue
     *
     * @return the queue's size
     */
    public int size();

}
