/*
 * Queues ordinary events in arrival order and holds at most one state event, which each later
 * state push replaces. pop returns the queued events before the held state event. For example,
 * pushing A, state S1, B and state S2 pops as A, B, S2, then null.
 */
package com.solrotix.marcus.agent.notification;

import java.util.concurrent.ConcurrentLinkedQueue;

public class StateNotificationQueue implements NotificationQueue
{
	private ConcurrentLinkedQueue<Event> queue = new ConcurrentLinkedQueue<Event>();     
	
	/**
	 * The latest state event, replaced rather than queued.
	 */
	volatile Event event = null;
	
	public synchronized Event pop() 
	{
		Event nextEvent = null;
		if(queue.size() > 0) {
			nextEvent = queue.poll();
		}
		else {
			nextEvent = event;
			event = null;
		}

		return nextEvent;
	}
	
	public synchronized boolean push(Event event)
	{			
		if(event != null) {
			// Override any previous state change messages
			if(event.stateMessage == true) {
				this.event = event;
				return true;
			}
			
			return queue.add(event);
		} else {
			return false;
		}
	}
	
	public synchronized int size()
	{
		// The held state event counts as one.
		return ( (event != null) ? 1 : 0) + queue.size();
	}

	public boolean isEmpty() {
		return (event == null && queue.isEmpty());
	}

	public synchronized Event peek() 
	{
		Event nextEvent = null;
		if(queue.size() > 0) {
			nextEvent = queue.peek();
		} else {
			nextEvent = event;
		}
		
		return nextEvent;
	}

	public synchronized void clear() 
	{	
		event = null;
		queue.clear();
	}
}
