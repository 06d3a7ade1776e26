package com.solrotix.marcus.agentmanager;

/**
 * Signals that a job should be rescheduled and retried later.
 */
public class RescheduleException
    extends Exception
{
    private static final long serialVersionUID = 200803101644L;

    /**
     * Value to reschedule retry to when using default constructor.
     */
    private static final int DEFAULT_RETRY_IN = 5000;


    // ---------------------------------------------------------
    // Fields
    // ---------------------------------------------------------

    /**
     * Interval in which to retry job execution again.
     * <p/>
     * <p>Time is in milliseconds.
     */
    protected int retryIn;


    // ---------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------

    /**
     * Constructor.
     */
    public RescheduleException() {
        // The default asks for a retry after 5000 ms, that is five seconds.
        this(DEFAULT_RETRY_IN);
    }


    /**
     * Constructor.
     *
     * @param retryAgainIn Reschedule retry time.
     */
    public RescheduleException( int retryAgainIn )
    {
        // No range check: zero or a negative value is kept as given.
        this.retryIn = retryAgainIn;
    }


    // ---------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------

    /**
     * Gets reschedule retry time.
     *
     * @return Reschedule retry time.
     */
    public int getRetryIn()
    {
        return retryIn;
    }
}
