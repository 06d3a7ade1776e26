/*
 * Sends agent notifications over JMS asynchronously: sendNotification only appends to a queue, and
 * a daemon thread started in the constructor drains it in arrival order, handing each notification
 * to the inherited JMS send. Before sending, prepareMessage stamps every registered property field
 * onto the outgoing message as a string property.
 */
package com.solrotix.marcus.agentmanager;

import com.solrotix.marcus.agent.notification.AgentNotification;
import com.solrotix.marcus.agent.notification.jms.JMSNotificationEmitter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import org.jboss.logging.Logger;

public class AgentManagerJMSNotificationEmitter
    extends JMSNotificationEmitter
{
    protected Vector outgoingMessages = new Vector();

    protected Thread disAssociationThread;

    protected HashMap propertyFields = new HashMap();

    public AgentManagerJMSNotificationEmitter(String jndiName)
    {
        super(jndiName);

        disAssociationThread = new Thread(new Runnable()
        {
            public void run()
            {
                // Polls forever, taking at most one notification per pass and sleeping one
                // millisecond between passes; being a daemon, it does not keep the JVM alive.
                while(true)
                {
                    if(outgoingMessages.size() > 0)
                    {
                        AgentNotification note = (AgentNotification)outgoingMessages.remove(0);
                        sendToSuper(note);
                    }

                    try
                    {
                        Thread.sleep(1);
                    }
                    catch(InterruptedException ie)
                    {
                        // An interrupt is only printed; the loop carries on.
                        ie.printStackTrace();
                    }
                }
            }
        }, "MARCuS Thread - JMS Notification disAssociation");
        disAssociationThread.setDaemon(true);
        disAssociationThread.start();
    }

    public void prepareMessage(ObjectMessage msg, AgentNotification aNotify)
        throws JMSException
    {
        // Runs the inherited preparation first, then adds the custom properties on top.
        super.prepareMessage(msg, aNotify);

        Iterator i = propertyFields.keySet().iterator();
        while(i.hasNext())
        {
            String key = (String)i.next();

            String value = (String)propertyFields.get(key);
            msg.setStringProperty(key, value);
        }
        Logger.getLogger(getClass().getName()).debug("Prepared Message As: " + msg);
    }

    public void setPropertyField(String field, String value)
    {
        // Null fields or values are ignored; repeating a field replaces its earlier value.
        if(field != null && value != null)
        {
            propertyFields.put(field, value);
        }
    }

    /**
     * Causes an Agent Notification to occur
     * @param notification - Notification to send
     */
    public void sendNotification(AgentNotification notification)
    {
        outgoingMessages.add(notification);
    }

    /**
     * This method is used internally to call the base notification method.
     * 
     * @param n The AgentNotification to be passed through the thread
     */
    private void sendToSuper(AgentNotification n)
    {
        // Calls the inherited send directly, because the overridden sendNotification here would
        // just put the notification back on the queue.
        super.sendNotification(n);
    }
}
