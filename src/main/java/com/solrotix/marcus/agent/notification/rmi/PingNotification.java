/*
 * A notification with no URI whose agent type is the fixed com.solrotix:type=PING name. It is
 * stamped with its creation time in milliseconds since the epoch. If building the name fails, the
 * error is logged and pingName stays null.
 */
package com.solrotix.marcus.agent.notification.rmi;

import com.solrotix.marcus.agent.notification.AgentNotification;

import java.util.Date;

import javax.management.ObjectName;

import org.jboss.logging.Logger;

public class PingNotification extends AgentNotification
{
    private static Logger log = Logger.getLogger(PingNotification.class);
    
    public static ObjectName pingName;

	static {
		try{
			pingName = new ObjectName("com.solrotix","type","PING");
		} catch(Throwable t) {
            log.error(t.getMessage(), t);
        }
	}
	
	public PingNotification()
	{
		super((ObjectName)null);
		setAgentType(pingName);
        setTimeStamp(new Date().getTime());
	}

}
