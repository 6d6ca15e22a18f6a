/*
 * Checks that DefaultAnalyticListenerManager, given two synchronous listeners for HostEvent,
 * registers them with the publisher when a running state arrives and unregisters them on a stopped
 * one. Two running events in a row still give one call per listener for a HostEvent, so no
 * listener is registered twice.
 */
package com.zaldaria.analytic.event.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaldaria.analytic.event.AnalyticServiceStateEvent;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import stubs.host.StandInEventPublisher;

class DefaultAnalyticListenerManagerTest {

    /**
     * An empty type whose only job is to match the listeners' withTypeOfEvent.
     */
    static class HostEvent {
    }

    @Test
    void stateEventsRegisterEachListenerOnceAndUnregisterIt() {
        StandInEventPublisher publisher = new StandInEventPublisher();
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        publisher.register(new DefaultAnalyticListenerManager(publisher, List.of(
                SynchronousAnalyticEventListener.builder().withTypeOfEvent(HostEvent.class)
                        .withListenerAnalyticStrategy(data -> first.incrementAndGet()).build(),
                SynchronousAnalyticEventListener.builder().withTypeOfEvent(HostEvent.class)
                        .withListenerAnalyticStrategy(data -> second.incrementAndGet()).build())));

        publisher.publish(new AnalyticServiceStateEvent(true));
        // The repeated running event is the one that must not add a second registration.
        publisher.publish(new AnalyticServiceStateEvent(true));
        publisher.publish(new HostEvent());
        assertEquals(List.of(1, 1), List.of(first.get(), second.get()));

        publisher.publish(new AnalyticServiceStateEvent(false));
        publisher.publish(new HostEvent());
        // After the stopped state the counts stay at one, so both listeners were removed.
        assertEquals(List.of(1, 1), List.of(first.get(), second.get()));
    }
}
