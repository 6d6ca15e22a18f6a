package com.zaldaria.analytic.setting.persistence;

/**
 * The Class PersistenceAccessException.
 */
public class PersistenceAccessException extends Exception
{

    /**
     * Instantiates a new persistence access exception.
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public PersistenceAccessException(String message, Throwable cause)
    {
        // The cause is kept so the underlying wait or initialisation failure stays in the stack
        // trace. The exception is checked, so callers must handle or declare it.
        super(message, cause);
    }

}
