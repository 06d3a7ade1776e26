/*
 * Keeps message events in first-in, first-out order on a ConcurrentLinkedQueue. Every method is
 * synchronized on the instance, and pop and peek return null when the queue is empty.
 */
package com.solrotix.marcus.agent.notification;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Message Notification Event Queue.
 */
public class MessageNotificationQueue implements NotificationQueue {

    private ConcurrentLinkedQueue<Event> queue = new ConcurrentLinkedQueue<Event>();

    public MessageNotificationQueue() {
        super();
    }

    public synchronized Event pop() {
        return queue.poll();
    }

    public synchronized boolean push(Event event) {
        // The queue is unbounded, so offer returns true; a null event throws NullPointerException.
        return queue.offer(event);
    }

    public synchronized void clear() {
        queue.clear();
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    public synchronized Event peek() {
        return queue.peek();
    }

    /**
     * ConcurrentLinkedQueue counts elements by traversal, so the cost grows with length.
     */
    public synchronized int size() {
        return queue.size();
    }

}
