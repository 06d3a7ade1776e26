package com.solrotix.marcus.agent.notification;

/**
 * Composite Notification Queue implementation to support polling and optimizing the
 * emission of inbound State and Message Event types.
 * The polling mechanism produces a round robin queue extraction of inbound events.
 * The polling rule is as follows: one type of state is polled before one message
 * event is polled.
 */
public class AgentNotificationQueue implements NotificationQueue{
    
	/**
	 * Flips on every pop, including pops that return null, so turns alternate by call rather than
	 * by delivered event.
	 */
	protected boolean stateFirst = true;
	
	// Notification Message Queue
	protected NotificationQueue messageQueue = new MessageNotificationQueue();
	// Notification State Queue
	protected NotificationQueue stateQueue = new StateNotificationQueue();

    public AgentNotificationQueue() {
        super();
    }

    public Event pop() {
    	Event event = null;
    	
    	// Example: with states S1 and S2 and message M1 queued, three pops give S1, M1, S2. An
    	// empty preferred queue falls through to the other one.
    	if (stateFirst) {
        	event = stateQueue.pop();
        	if (event == null) {
        		event = messageQueue.pop();
        	}
    	} else {
    		event = messageQueue.pop();
        	if (event == null) {
        		event = stateQueue.pop();
        	}    		
    	}
    	stateFirst = !stateFirst;
    	
        return event;
    }

    public boolean push(Event mq) {
    	// Events flagged as state messages go to the state queue; all others go to the message
    	// queue.
    	if (mq.isStateMessage()) {
    		return stateQueue.push(mq);
    	}
    	// default to message queue 
        return messageQueue.push(mq);
    }

    /**
     * Does not flip stateFirst, so it predicts the next pop only if no other pop runs in between.
     */
    public Event peek() {
    	Event event = null;
    	
    	if (stateFirst) {
        	event = stateQueue.peek();
        	if (event == null) {
        		event = messageQueue.peek();
        	}
    	} else {
    		event = messageQueue.peek();
        	if (event == null) {
        		event = stateQueue.peek();
        	}    		
    	}
    	
        return event;
    }

    public void clear() {
    	stateQueue.clear();
    	messageQueue.clear();
    }

    /**
     * The two sub-queues are read one after the other, so the result is not atomic across both.
     */
    public boolean isEmpty() {
        return stateQueue.isEmpty() && messageQueue.isEmpty();
    }

    public int size() {
        return stateQueue.size() + messageQueue.size();
    }
    
    
}
