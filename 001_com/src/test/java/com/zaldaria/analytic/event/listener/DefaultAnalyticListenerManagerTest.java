/*
 * Checks that DefaultAnalyticListenerManager, once registered with the publisher, forwards host
 * events to its tracked listeners only between a running and a stopped AnalyticServiceStateEvent.
 * A null listener is refused with MissingListenerException, while a plain Object with no
 * @EventListener methods is accepted and skipped without error.
 */
package com.zaldaria.analytic.event.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.event.api.EventListener;
import com.zaldaria.analytic.event.AnalyticServiceStateEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import stubs.host.StandInEventPublisher;

class DefaultAnalyticListenerManagerTest {

    public static class PluginListener {
        final List<String> seen = new CopyOnWriteArrayList<>();

        @EventListener
        public void onEvent(String event) {
            seen.add(event);
        }
    }

    @Test
    void trackedListenersFollowTheServiceStateAndOneWithoutMethodsIsSkipped() throws Exception {
        StandInEventPublisher publisher = new StandInEventPublisher();
        DefaultAnalyticListenerManager manager = new DefaultAnalyticListenerManager(publisher);
        PluginListener listener = new PluginListener();
        assertThrows(MissingListenerException.class, () -> manager.addEventListener(null));
        // An Object has no annotated methods, so adding it must neither throw nor block the real
        // listener added next.
        manager.addEventListener(new Object());
        manager.addEventListener(listener);
        publisher.register(manager);

        publisher.publish("before");
        publisher.publish(new AnalyticServiceStateEvent(true));
        publisher.publish("running");
        publisher.publish(new AnalyticServiceStateEvent(false));
        publisher.publish("stopped");
        // "before" comes ahead of the running state and "stopped" after the stopped state, so only
        // "running" reaches the listener.
        assertEquals(List.of("running"), listener.seen);
    }
}
