/*
 * Watches for analytic service state events. On each one it registers every configured listener
 * with the event publisher when the service is running, or unregisters them all when it is not.
 * Registration calls a non-public registerListenerInvoker method on the publisher's concrete class
 * through reflection, keyed by the listener's identity string. The SAL lifecycle callbacks do
 * nothing; only state events drive registration.
 */
package com.zaldaria.analytic.event.listener;

import com.zaldaria.analytic.event.AnalyticServiceStateEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.event.spi.ListenerInvoker;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener manager that registers or unregisters the analytic listeners on the event publisher when the analytic
 * service state changes.
 */
public class DefaultAnalyticListenerManager implements LifecycleAware {

    private static final Logger log = LoggerFactory.getLogger(DefaultAnalyticListenerManager.class);

    private EventPublisher eventPublisher;
    private List<AnalyticEventListener> listeners;

    /**
     * Only the publisher is validated. The listener list is used as given on every later state
     * event.
     */
    public DefaultAnalyticListenerManager(EventPublisher newEventPublisher, List<AnalyticEventListener> listeners) {

        if (newEventPublisher == null) {
            throw new IllegalArgumentException("Cannot create listener manager without valid event publisher");
        }

        this.eventPublisher = newEventPublisher;
        this.listeners = listeners;
    }

    @Override
    public void onStart() {
        // Do nothing
    }

    @Override
    public void onStop() {
        // Do nothing
    }

    /**
     * Each event re-applies the whole list, and registration unregisters each listener first, so
     * repeated running events do not stack registrations.
     */
    @EventListener
    public void onAnalyticEvent(AnalyticServiceStateEvent analyticServiceStateEvent) {
        if (analyticServiceStateEvent.isRunning()) {
            registerListeners();
        } else {
            unregisterListeners();
        }
    }

    private void registerListeners() {

        for (AnalyticEventListener listener : listeners) {

            try {

                // Removing any earlier registration first keeps a listener from being registered
                // twice when several running events arrive in a row.
                eventPublisher.unregister(listener);
                registerListenerInvoker(listener);

                log.debug("The listener " + listener.getClass().getSimpleName() + " has been registered");

            } catch (NullPointerException | IllegalArgumentException e) {

                log.error("Unable to register listener: " + listener.getClass().getSimpleName(), e);
            }
        }
    }

    private void registerListenerInvoker(ListenerInvoker listenerInvoker) {

        try {

            // getDeclaredMethod searches only the publisher's own class. A publisher whose method
            // lives in a superclass, or has a different signature, raises NoSuchMethodException,
            // which is only logged.
            Method registerListenerInvoker = eventPublisher.getClass().getDeclaredMethod("registerListenerInvoker",
                    String.class, Optional.class, ListenerInvoker.class);
            registerListenerInvoker.setAccessible(true);
            // The key is the listener's identity string: its fully qualified class name, '@', then
            // its identity hash in hex. An empty Optional is passed for the second argument.
            registerListenerInvoker.invoke(eventPublisher,
                    ObjectUtils.identityToString(listenerInvoker), Optional.empty(), listenerInvoker);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            // Failures are logged, not rethrown, so registerListeners still logs the listener as
            // registered.
            log.error("Potential incompatibility detected. Unable to register listener [listenerId]", e);
        } catch (InvocationTargetException e) {
            log.error("An unexpected error occurred whilst attempting to register a listener", e);
        }
    }

    private void unregisterListeners() {

        for (AnalyticEventListener listener : listeners) {

            try {
                // Only NullPointerException is caught here. Any other exception ends the loop and
                // leaves the remaining listeners registered.
                eventPublisher.unregister(listener);
                log.debug("The listener " + listener.getClass().getSimpleName() + " has been unregistered");

            } catch (NullPointerException e) {
                log.error("Unable to unregister listener: " + listener.getClass().getSimpleName(), e);
            }
        }

    }

}
