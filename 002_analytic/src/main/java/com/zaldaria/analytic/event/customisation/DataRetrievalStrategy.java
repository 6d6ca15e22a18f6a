/*
 * Supplies extra key-value analytic data derived from an event.
 */
package com.zaldaria.analytic.event.customisation;

import java.util.Map;

@FunctionalInterface
public interface DataRetrievalStrategy {
    Map<String, String> getData(Object event);
}
