package com.zaldaria.analytic.event.listener;

import java.util.Map;

/**
 * Functional interface whose implementations build a {@code Map} of event data for tracking.
 */
@FunctionalInterface
public interface EventData {
    /**
     * Processes an event.
     * @return raw {@code Map} event data
     */
    Map<String, String> processEvent();
}
