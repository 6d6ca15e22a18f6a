package com.zaldaria.analytic.dispatcher;

/**
 * Thrown when a dispatcher cannot be made ready to dispatch.
 */
public class AnalyticDispatcherInitialisationException extends Exception {

    public AnalyticDispatcherInitialisationException(Throwable cause) {
        super(cause);
    }
}
