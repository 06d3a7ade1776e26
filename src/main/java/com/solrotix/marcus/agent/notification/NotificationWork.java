/*
 * Delivers queued events to a single listener on a worker thread. push adds an event under the
 * queue's lock unless the work is stopped. run drains the queue and hands each event to the
 * subclass's sendEvent. Any exception from a delivery goes to handleEventException, which logs a
 * shortened stack summary and tells the failure listener. The stopped flag is shared by push and
 * run, and processing is true only while a run is active.
 */
package com.solrotix.marcus.agent.notification;

import com.solrotix.marcus.agent.notification.rmi.IRMINotificationListener;
import com.solrotix.marcus.agent.notification.rmi.RMINotificationListenerProxy;
import com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle;

import org.jboss.logging.Logger;

public abstract class NotificationWork implements Runnable
{
   // -------------------------------------------------------------- Fields
   protected static Logger log = Logger.getLogger(NotificationWork.class);
   
   /**
    * Set by stop and read by both push and run; volatile so a stop from another thread is seen
    * without locking.
    */
   protected volatile boolean stopped = false;
   /**
    * True from the start of run until its finally block, including the early return when already
    * stopped.
    */
   protected volatile boolean processing = false;
      
   protected EventFailureListener failureListener;
   /**
    * The delivery target; handleEventException uses it to look up a remote listener and passes it
    * to the failure listener.
    */
   protected Object listener = null;
   
   protected NotificationQueue queue = new AgentNotificationQueue();
   
   // -------------------------------------------------------------- Methods
   public NotificationWork(Object listener, EventFailureListener failureListener)
   {
	   this.listener = listener;
	   this.failureListener = failureListener;
   }
   
   public EventFailureListener getFailureListener()
   {
	   return failureListener;
   }

   boolean isProcessing() 
   {
      return this.processing;
   }

   boolean isStopped() 
   {
      return this.stopped;
   }
   
   public void stop()
   {
      this.stopped = true;
   }
   
   /**
    * The base class accepts every event; subclasses can override this to filter.
    */
   public boolean interested(Event event)
   {
	   return true;
   }
   
   public boolean push(Event event)
   {
		// Locking the queue makes the stopped check and the push one step against run's pop, which
		// takes the same lock. After stop, nothing new is queued.
		synchronized(_queue()) {
			if (!this.stopped) {
				if (log.isTraceEnabled()) {
					log.trace("Queueing Message. Current queue size: " + _queue().size());
				}
				return _queue().push(event);
			} else {
				return false;
			}
		}
   }
   
   protected abstract void sendEvent(Event event) throws Exception;
   
   protected void handleEventException(Exception e)
   {
   		try {
   			// For a remote listener the failure is logged with its host; either way the failure
   			// listener is called below.
   			IRMINotificationListener remoteListener = RMINotificationListenerProxy.getRemoteListener(listener);
   			if (remoteListener != null) {			
   				String hostString = RemoteListenerHandle.hostString(remoteListener);
   				StringBuffer message = new StringBuffer();
   				message.append("Exception caught sending event to remote listener of type " + remoteListener.getClass().getName());
   				message.append("\n");
   				message.append("  Host: " + hostString).append("\n");
   				message.append("  Exception Chain: ").append("\n");
   				StackTraceElement[] trace = e.getStackTrace();
   				if(trace != null && trace.length > 0)
   				{
   					int count = 0;
   					for(StackTraceElement element : trace)
   					{
   						if(count++ < 5)
   							message.append("        ").append(element.toString());
   						else
   						{
   							// After the first five frames, only frames whose class name matches
   							// this pattern are kept, which keeps the log short.
   							if(element.getClassName().matches(".*\\.?[Ee]spn\\..*"))
   								message.append("        ").append(element.toString());
   						}
   					}
   				}
   				
   				Throwable cause = e;
   				// Walks the cause chain, printing each throwable's class, message and trimmed
   				// frames.
   				do {
   					message.append("    Exception: " + cause.getClass().getName()).append("\n");
   					message.append("    Message: " + cause.getMessage()).append("\n");
   					trace = cause.getStackTrace();
   					if(trace != null && trace.length > 0)
   					{
   						int count = 0;
   						for(StackTraceElement element : trace)
   						{
   							if(count++ < 5)
   								message.append("        ").append(element.toString());
   							else
   							{
   								if(element.getClassName().matches(".*\\.?[Ee]spn\\..*"))
   									message.append("        ").append(element.toString());
   							}
   						}
   					}
   				} while( (cause = cause.getCause()) != null);
   				log.info(message.toString());
   			}
   			
	   		if(failureListener != null)
	   			failureListener.eventFailed(listener, e);
	   } catch (IllegalArgumentException iae) {
		   StringBuffer message = new StringBuffer();
		   message.append("Exception caught sending event to local listener of type " + listener.getClass().getName());
		   message.append("\n");
		   message.append("  Exception Chain: ").append("\n");
		   StackTraceElement[] trace = e.getStackTrace();
		   if(trace != null && trace.length > 0)
		   {
			   int count = 0;
			   for(StackTraceElement element : trace)
			   {
				   if(count++ < 5)
					   message.append("        ").append(element.toString());
				   else
				   {
					   if(element.getClassName().matches(".*\\.?[Ee]spn\\..*"))
						   message.append("        ").append(element.toString());
				   }
			   }
		   }
				
		   Throwable cause = e;
		   do {
			   message.append("    Exception: " + cause.getClass().getName()).append("\n");
			   message.append("    Message: " + cause.getMessage()).append("\n");
			   trace = cause.getStackTrace();
			   if(trace != null && trace.length > 0)
			   {
				   int count = 0;
				   for(StackTraceElement element : trace)
				   {
					   if(count++ < 5)
						   message.append("        ").append(element.toString());
					   else
					   {
						   if(element.getClassName().matches(".*\\.?[Ee]spn\\..*"))
							   message.append("        ").append(element.toString());
					   }
				   }
			   }
		   } while( (cause = cause.getCause()) != null);
		   log.info(message.toString());
	   }
   }
   
   /**
    * Drains the queue until it is empty or stop is called; an event already popped is always
    * delivered first. A push may hand this work to the pool again before a run has started, so
    * runs are synchronized: one delivers at a time, in the queue's order.
    */
   public synchronized void run()
   {
      this.processing = true;
      Event event = null;
      
      if (this.stopped)
      {
         this.processing = false;
         return;
      }

      try
      {
    	 if (log.isTraceEnabled()) {
    		 log.trace("Removing Message. Current queue size: " + _queue().size());
    	 }
         while (true)
         {
        	 // Only the pop happens under the queue lock, so push is not blocked while an event is
        	 // being sent.
        	 synchronized(_queue()) {
            // Remove message from our queue
	            event = _queue().pop();
	            if ((event == null))
	            {
	               break;
	            }
	         }
            
            try
            {
               // A failure in one event is handled and the loop moves on to the next.
               sendEvent(event);
            }
            catch (Exception e)
            {
               handleEventException(e);
            }
            
            try
            {
               // Pauses briefly between deliveries; an interrupt is ignored and does not end the
               // loop.
               Thread.sleep(0);
            }
            catch (InterruptedException e)
            {
            }
            // A stop takes effect once the current event has been delivered, and any events still
            // queued stay where they are.
            if (this.stopped || event == null)
            {
               break;
            }
         }

      }
      finally
      {
         this.processing = false;
      }
   }
   
   /**
    * Both push and run reach the queue only through here, so a subclass that overrides this
    * changes the queue for both.
    */
   protected NotificationQueue _queue()
   {
	   return queue;
   }
}
