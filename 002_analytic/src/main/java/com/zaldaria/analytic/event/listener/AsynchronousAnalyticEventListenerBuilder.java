/*
 * Collects the wrapped synchronous listener and the executor manager, rejecting null as each is
 * set, then creates the asynchronous listener. The two setters may be called in either order, but
 * both must be called before build.
 */
package com.zaldaria.analytic.event.listener;

import com.zaldaria.analytic.concurrent.ExecutorServiceManager;

public class AsynchronousAnalyticEventListenerBuilder {

    private SynchronousAnalyticEventListener eventListener;
    private ExecutorServiceManager executorServiceManager;


    public AsynchronousAnalyticEventListenerBuilder withExecutorServiceManager(ExecutorServiceManager newExecutorServiceManager) {

        if(newExecutorServiceManager == null) {
            throw new IllegalArgumentException("Unable to create the asynchronous listener with a null delegate executor factory");
        }

        this.executorServiceManager = newExecutorServiceManager;

        return this;
    }

    public AsynchronousAnalyticEventListenerBuilder withBaseEventListener (SynchronousAnalyticEventListener newEventListener) {

        if(newEventListener == null) {
            throw new IllegalArgumentException("Unable to create the asynchronous listener with a null event listener");
        }

        this.eventListener = newEventListener;

        return this;
    }

    public AsynchronousAnalyticEventListener build() {

        // This catches a builder on which a setter was never called, since each setter already
        // refuses null.
        if(eventListener == null || executorServiceManager == null) {
            throw new IllegalStateException("Unable to build Asynchronous event listener, required members are missing!");
        }

        return new AsynchronousAnalyticEventListener(eventListener, executorServiceManager);
    }
}
