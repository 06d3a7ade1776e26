package com.solrotix.marcus.agentmanager;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBean;

/**
 * Restarts a JBoss service: stops it, waits for it to stop and starts it again.
 */
public class ServiceRestarter
    implements Runnable
{

    // ---------------------------------------------------------
    // Fields
    // ---------------------------------------------------------

    protected ServiceMBean service;
    protected long waitFor;
    protected Logger       log = Logger.getLogger( getClass().getName() );


    // ---------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------

    public ServiceRestarter( ServiceMBean service, long waitFor )
    {
        this.service = service;
        this.waitFor = waitFor;
    }

    // ---------------------------------------------------------
    // Methods
    // ---------------------------------------------------------

    /**
     * Stops the service, then starts it again once it has stopped.
     */
    @Override
    public void run()
    {
        try {
            service.stop();

            // Start time of the wait. With waitFor = 3000 the loop ends on the first check made
            // more than 3000 ms after this point.
            long now = System.currentTimeMillis();
            boolean waiting = true;

            // wait up to waitFor milliseconds for the service to stop.
            while( waiting ) {

                // An interrupt is swallowed and polling goes on. Catching it clears the thread's
                // interrupt flag.
                try { Thread.sleep( 100 ); } catch( InterruptedException e ) {}

                // The timeout only sets the flag; the state check below still runs once on this
                // pass.
                if( now < System.currentTimeMillis() - waitFor ) {
                    waiting = false;
                }

                switch ( service.getState() )
                {
                    case ServiceMBean.STOPPED:
                    case ServiceMBean.FAILED:
                    case ServiceMBean.DESTROYED:
                        waiting = false;
                        break;
                }
            }

            // The service is started only from a terminal state. If it is still stopping when the
            // wait ends, it is left as it is.
            switch ( service.getState() )
            {
                case ServiceMBean.STOPPED:
                case ServiceMBean.FAILED:
                case ServiceMBean.DESTROYED:
                    service.start();
                    break;
                default:
                    break;// service has not yet stopped, can't start

            }

        }
        catch( Exception e )
        {
            // run() cannot throw checked exceptions, so a failed stop or start is only logged,
            // without the exception itself.
            log.error( "Error restarting service " + service.getName() );
        }



    }
}
