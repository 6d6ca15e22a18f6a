/*
 * Keeps a list of listener objects and attaches them to, or detaches them from, an EventPublisher
 * as a group, following AnalyticServiceStateEvent notifications. Callers add listeners with
 * addEventListener. Nothing is registered until a running state event arrives or registerListeners
 * is called directly, and a stopped state event unregisters the whole list. The list is never
 * emptied, so listeners stay tracked across repeated enable and disable cycles.
 */
package com.zaldaria.analytic.event.listener;

import com.zaldaria.analytic.event.AnalyticServiceStateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages event listeners, registering them with the event publisher while analytics are enabled
 * and unregistering them while analytics are disabled.
 **/
public class DefaultAnalyticListenerManager {
    private static final Logger LOG = LoggerFactory.getLogger(
            DefaultAnalyticListenerManager.class);

    private EventPublisher eventPublisher;
    /**
     * Keeps duplicates as given, so a listener added twice is passed to register and unregister
     * twice per call.
     */
    private List<Object> listeners = new ArrayList<>();

    public DefaultAnalyticListenerManager(EventPublisher newEventPublisher) {
        if (newEventPublisher == null) {
            throw new IllegalArgumentException(
                    "Cannot create listener manager without valid event publisher");
        }

        eventPublisher = newEventPublisher;
    }

    @EventListener
    public void onAnalyticEvent(AnalyticServiceStateEvent analyticServiceStateEvent) {
        if (analyticServiceStateEvent.isRunning()) {
            registerListeners();
        } else {
            unregisterListeners();
        }
    }

    public void addEventListener(Object listener) throws MissingListenerException {
        if (listener == null) {
            throw new MissingListenerException();
        }

        listeners.add(listener);
        LOG.debug(
                "The listener " + listener.getClass().getSimpleName()
                        + " is now being tracked by Zaldaria analytics.");
    }

    public void registerListeners() {
        for (Object listener : listeners) {
            try {
                eventPublisher.register(listener);
                LOG.debug(
                        "The listener " + listener.getClass().getSimpleName() + " has been registered");
            } catch (NullPointerException | IllegalArgumentException e) {
                LOG.error("Unable to register listener: " + listener.getClass().getSimpleName(), e);
            }
        }
    }

    public void unregisterListeners() {
        for (Object listener : listeners) {
            try {
                eventPublisher.unregister(listener);
                LOG.debug(
                        "The listener " + listener.getClass().getSimpleName() + " has been unregistered");
            } catch (NullPointerException e) {
                // Only NullPointerException is caught here, so any other exception from unregister
                // leaves the loop and reaches the caller, skipping the listeners after it.
                LOG.error("Unable to unregister listener: " + listener.getClass().getSimpleName(), e);
            }
        }
    }
}
