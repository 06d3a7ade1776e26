package com.solrotix.marcus.agent.notification;

/**
 * Callback interface for failed event notifications.
 */
public interface EventFailureListener {
    
	/**
	 * Callback method to notify registered Listeners of a failed notification.
	 * 
	 * @param source the source of the failed notification.
	 * @param cause the cause of the failure.
	 */
	public void eventFailed(Object source, Throwable cause);
   
}
