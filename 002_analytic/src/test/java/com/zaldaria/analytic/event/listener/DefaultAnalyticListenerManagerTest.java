package com.zaldaria.analytic.event.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaldaria.analytic.event.AnalyticServiceStateEvent;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import stubs.host.StandInEventPublisher;

class DefaultAnalyticListenerManagerTest {

    static class HostEvent {
    }

    static class CountingListener implements AnalyticEventListener {
        final AtomicInteger handled = new AtomicInteger();

        @Override
        public Set<Class<?>> getSupportedEventTypes() {
            return Set.of(HostEvent.class);
        }

        @Override
        public void invoke(Object event) {
            handleEvent(event);
        }

        @Override
        public boolean supportAsynchronousEvents() {
            return false;
        }

        @Override
        public void handleEvent(Object event) {
            handled.incrementAndGet();
        }
    }

    @Test
    void stateEventsRegisterEachListenerOnceAndUnregisterIt() {
        StandInEventPublisher publisher = new StandInEventPublisher();
        CountingListener first = new CountingListener();
        CountingListener second = new CountingListener();
        publisher.register(new DefaultAnalyticListenerManager(publisher, List.of(first, second)));

        publisher.publish(new AnalyticServiceStateEvent(true));
        publisher.publish(new AnalyticServiceStateEvent(true));
        publisher.publish(new HostEvent());
        assertEquals(List.of(1, 1), List.of(first.handled.get(), second.handled.get()));

        publisher.publish(new AnalyticServiceStateEvent(false));
        publisher.publish(new HostEvent());
        assertEquals(List.of(1, 1), List.of(first.handled.get(), second.handled.get()));
    }
}
