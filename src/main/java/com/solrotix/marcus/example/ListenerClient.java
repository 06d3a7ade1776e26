/*
 * Connects to the server's JMX adaptor through JNDI and exports a local callback as a remote
 * notification listener. It registers that listener with the agent manager, then asks the manager
 * to execute the countdown factory. The callback prints each event and releases a latch on the
 * agent's finishing message, which ends main's wait. Registration comes before execution so that
 * the agent's first status events already have a listener. The filter is built from the agent's
 * object name for this run's ID and from the factory.
 */
package com.solrotix.marcus.example;

import com.solrotix.marcus.agent.AgentState;
import com.solrotix.marcus.agent.notification.AgentNotification;
import com.solrotix.marcus.agent.notification.AgentNotificationFilter;
import com.solrotix.marcus.agent.notification.IAgentNotificationFilter;
import com.solrotix.marcus.agent.notification.rmi.IRMINotificationListener;
import com.solrotix.marcus.agent.notification.rmi.RMINotificationListenerInvoker;
import com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.jboss.jmx.adaptor.rmi.RMIAdaptor;
import org.omg.CORBA.ORB;

/**
 * Example client of the agent manager's notifications: exports a listener over RMI, registers it
 * for one countdown agent, runs that agent and prints the agent's status events until it
 * finishes, then unregisters the listener.
 *
 *   ListenerClient [-s host:port] [--iiop] [--stay] [ID]
 *
 * --iiop exports the listener over RMI-IIOP instead of JRMP; --stay leaves the listener
 * registered and the process running after the agent finished.
 */
public class ListenerClient
{
    private static final String MANAGER = "marcus:service=AgentManager";

    private static final String FACTORY = "example:type=factory,task=Countdown";

    public static void main(String[] args) throws Exception
    {
        String server = "127.0.0.1:1099";
        boolean iiop = false;
        boolean stay = false;
        // The default ID includes the current time, so repeated runs name different agents. A bare
        // argument replaces it, and the last one given wins.
        String id = "listener-" + System.currentTimeMillis();
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-s"))
            {
                // -s takes the next argument as host:port; given as the last argument it has no
                // value, and the array index fails.
                server = args[++i];
            }
            else if (args[i].equals("--iiop"))
            {
                iiop = true;
            }
            else if (args[i].equals("--stay"))
            {
                stay = true;
            }
            else
            {
                id = args[i];
            }
        }
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.PROVIDER_URL, "jnp://" + server);
        // PROVIDER_URL points JNDI at the naming service with the jnp scheme.
        RMIAdaptor mbeans = (RMIAdaptor) new InitialContext(env).lookup("jmx/rmi/RMIAdaptor");

        final CountDownLatch finished = new CountDownLatch(1);
        IRMINotificationListener listener = export(iiop, notification -> {
            Object event = notification.getUserData();
            System.out.println(event);
            // Only an AgentState with exactly this message counts as the end; every other event is
            // just printed.
            if (event instanceof AgentState && "Count down finished.".equals(((AgentState) event).getMessage()))
            {
                finished.countDown();
            }
        });
        ObjectName manager = new ObjectName(MANAGER);
        ObjectName factory = new ObjectName(FACTORY);
        // The agent's object name carries the same ID that is passed to execute below as its id
        // property.
        ObjectName uri = new ObjectName("example.agent:task=Countdown,id=" + id);
        RemoteListenerHandle handle = new RemoteListenerHandle(listener);
        mbeans.invoke(manager, "addRemoteNotificationListener",
            new Object[] {handle, new AgentNotificationFilter(uri, factory)},
            new String[] {RemoteListenerHandle.class.getName(), IAgentNotificationFilter.class.getName()});
        Map<String, String> props = Collections.singletonMap("id", id);
        mbeans.invoke(manager, "execute", new Object[] {factory, props},
            new String[] {ObjectName.class.getName(), Map.class.getName()});
        // Waits at most sixty seconds. On timeout a note is printed and the run goes on as if the
        // agent had finished.
        if (!finished.await(60, TimeUnit.SECONDS))
        {
            System.out.println("No end of the agent came.");
        }
        if (!stay)
        {
            mbeans.invoke(manager, "removeRemoteNotificationListener", new Object[] {handle},
                new String[] {RemoteListenerHandle.class.getName()});
            // Ends the process, exported listener included. With --stay the listener stays
            // registered and the process keeps running.
            System.exit(0);
        }
    }

    /** @return the stub of a listener exported over JRMP or RMI-IIOP */
    private static IRMINotificationListener export(boolean iiop, final LocalListener listener) throws Exception
    {
        if (!iiop)
        {
            // Both export paths drop notifications without user data before the callback sees
            // them.
            return new RMINotificationListenerInvoker(notification -> {
                if (notification.getUserData() != null)
                {
                    listener.handle(notification);
                }
            }).toStub();
        }
        IiopListener target = new IiopListener(listener);
        // For RMI-IIOP the listener object is exported, its tie is bound to a new ORB, and the
        // stub is narrowed to the listener interface.
        ORB orb = ORB.init(new String[0], null);
        PortableRemoteObject.exportObject(target);
        Util.getTie(target).orb(orb);
        return (IRMINotificationListener) PortableRemoteObject.narrow(PortableRemoteObject.toStub(target),
            IRMINotificationListener.class);
    }

    /** The listener that is exported over RMI-IIOP. */
    public static class IiopListener implements IRMINotificationListener
    {
        private final LocalListener listener;

        IiopListener(LocalListener listener)
        {
            this.listener = listener;
        }

        public void handleNotification(AgentNotification notification) throws Exception
        {
            if (notification.getUserData() != null)
            {
                listener.handle(notification);
            }
        }
    }

    private interface LocalListener
    {
        void handle(AgentNotification notification) throws Exception;
    }
}
