package com.solrotix.marcus.agent.notification.jms;

import com.solrotix.marcus.agent.notification.AgentNotification;

import java.util.Iterator;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.jboss.logging.Logger;

/**
 * Sends agent notifications as JMS object messages to the destination bound in JNDI under a
 * name, through the connection factory bound as {@link #CONNECTION_FACTORY}. The connection is
 * opened on the first notification and opened again after a failure.
 */
public class JMSNotificationEmitter
{
    /** Where the JMS connection factory is bound. */
    public static final String CONNECTION_FACTORY = "ConnectionFactory";

    protected static Logger log = Logger.getLogger(JMSNotificationEmitter.class);

    private final String jndiName;

    private Connection connection;

    private Session session;

    private MessageProducer producer;

    /** @param jndiName where the destination is bound */
    public JMSNotificationEmitter(String jndiName)
    {
        this.jndiName = jndiName;
    }

    /**
     * Puts the notification in the message, and its properties as string properties.
     * @throws JMSException when the message refuses them
     */
    public void prepareMessage(ObjectMessage msg, AgentNotification notification) throws JMSException
    {
        msg.setObject(notification);
        for (Iterator i = notification.getProperties().entrySet().iterator(); i.hasNext();)
        {
            Map.Entry property = (Map.Entry) i.next();
            msg.setStringProperty((String) property.getKey(), (String) property.getValue());
        }
    }

    /** Sends the notification; a failure is logged and the connection closed. */
    public synchronized void sendNotification(AgentNotification notification)
    {
        try
        {
            if (producer == null)
            {
                InitialContext context = new InitialContext();
                connection = ((ConnectionFactory) context.lookup(CONNECTION_FACTORY)).createConnection();
                session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                producer = session.createProducer((Destination) context.lookup(jndiName));
            }
            ObjectMessage msg = session.createObjectMessage();
            prepareMessage(msg, notification);
            producer.send(msg);
        }
        catch (Exception e)
        {
            log.error("Could not send notification to " + jndiName + " - " + e.getMessage(), e);
            close();
        }
    }

    /** Closes the connection; the next notification opens it again. */
    public synchronized void close()
    {
        try
        {
            if (connection != null)
            {
                connection.close();
            }
        }
        catch (JMSException e)
        {
            log.debug("Could not close the connection to " + jndiName, e);
        }
        connection = null;
        session = null;
        producer = null;
    }
}
