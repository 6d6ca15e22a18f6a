package com.zaldaria.analytic.dispatcher;

import com.zaldaria.analytic.model.Analytic;

/**
 * Callers should check isValid before dispatch, because dispatch throws for rejected analytics.
 */
public interface AnalyticDispatcher {

    boolean isValid(Analytic analytic);

    void dispatch(Analytic analytic);

    /**
     * Makes the dispatcher ready to dispatch; a failure halts the service's start-up chain.
     */
    void initialise() throws AnalyticDispatcherInitialisationException;

    /**
     * Sends what the dispatcher still holds and releases its resources.
     */
    void shutdown();
}
