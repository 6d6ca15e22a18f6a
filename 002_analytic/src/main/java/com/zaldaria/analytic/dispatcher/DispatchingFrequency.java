/*
 * Chooses which batched Segment client sends a message, and so its flush interval.
 */
package com.zaldaria.analytic.dispatcher;

public enum DispatchingFrequency {

    NOW,
    MINUTE,
    HOURLY,
    DAILY,
    WEEKLY,
    MONTHLY

}
