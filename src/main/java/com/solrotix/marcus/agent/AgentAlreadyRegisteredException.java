package com.solrotix.marcus.agent;

/**
 *  Shows that an agent had already been registered.
 */
public class AgentAlreadyRegisteredException extends AgentException
{
    /**
     * A fixed serialVersionUID keeps serialized instances readable across recompiles. Change it
     * only when the serialized form changes on purpose.
     */
    private static final long serialVersionUID = 200803101644L;

    /**
     * C'tor.
     */
    public AgentAlreadyRegisteredException()
    {
        super();
    }

    /**
     * C'tor.
     * @param message the message
     */
    public AgentAlreadyRegisteredException(String message)
    {
        super(message);
    }

    /**
     * C'tor.
     * @param cause the cause
     */
    public AgentAlreadyRegisteredException(Throwable cause)
    {
        super(cause);
    }

    /**
     * C'tor.
     * @param message the message
     * @param cause the cause
     */
    public AgentAlreadyRegisteredException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
