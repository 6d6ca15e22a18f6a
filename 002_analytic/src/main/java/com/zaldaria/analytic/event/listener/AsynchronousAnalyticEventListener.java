/*
 * Wraps a synchronous analytic listener so that its event handling runs on the shared executor
 * instead of the publishing thread. Supported event types come from the wrapped listener. invoke
 * from the event system goes through handleEvent, which only queues a task and returns at once.
 */
package com.zaldaria.analytic.event.listener;

import com.zaldaria.analytic.concurrent.ExecutorServiceManager;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsynchronousAnalyticEventListener implements AnalyticEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(AsynchronousAnalyticEventListener.class);
    private SynchronousAnalyticEventListener eventListener;
    private ExecutorServiceManager executorServiceManager;

    public AsynchronousAnalyticEventListener(SynchronousAnalyticEventListener newEventListener, ExecutorServiceManager newExecutorServiceManager) {

        // Both collaborators are checked here as well as in the builder, so direct construction
        // cannot produce a listener that fails later with a NullPointerException.
        if (newEventListener == null) {
            throw new IllegalArgumentException("Required event listener is null!");
        }

        if (newExecutorServiceManager == null) {
            throw new IllegalArgumentException("Required executor service manager is null!");
        }

        this.eventListener = newEventListener;
        this.executorServiceManager = newExecutorServiceManager;
    }

    public static AsynchronousAnalyticEventListenerBuilder builder() {
        return new AsynchronousAnalyticEventListenerBuilder();
    }

    @Override
    public Set<Class<?>> getSupportedEventTypes() {
        return eventListener.getSupportedEventTypes();
    }

    @Override
    public void invoke(Object event) {
        handleEvent(event);
    }

    @Override
    public boolean supportAsynchronousEvents() {
        return true;
    }

    @Override
    public void handleEvent(Object event) {

        LOG.trace("Registering event to report analytic service");

        // The returned Future is discarded, so task failures show up only through the logging
        // below.
        executorServiceManager.getExecutorService().submit(() -> {

            LOG.trace("Reporting event to analytic service");

            // A RuntimeException is logged and ends the task without the final trace line. Other
            // throwables are left to the executor.
            try {
                eventListener.handleEvent(event);
            } catch (RuntimeException e) {
                LOG.error("An error occurred whilst reporting an event to analytics.", e);
                return;
            }

            LOG.trace("Event reported to analytic service");
        });

    }

}
