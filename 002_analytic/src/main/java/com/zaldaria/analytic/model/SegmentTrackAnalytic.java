/*
 * Segment track call payload naming an event, with string properties and a user id. The frequency
 * defaults to NOW when the three-argument constructor is used. The properties map is held by
 * reference, so later changes by the caller show through getProperties.
 */
package com.zaldaria.analytic.model;

import com.zaldaria.analytic.dispatcher.DispatchingFrequency;

import java.util.Map;

/**
 * This represents segment analytics objects that are intended to identify an event (track)
 * for Segment analytics.
 *
 */
public class SegmentTrackAnalytic extends SegmentAnalytic
{
    private String eventName;
    private Map<String, String> properties;

    /**
     * Leaves the frequency at the superclass default, NOW.
     */
    public SegmentTrackAnalytic(final String userId, final String eventName, final Map<String, String> properties)
    {
        super(userId);
        this.eventName = eventName;
        this.properties = properties;
    }

    public SegmentTrackAnalytic(final String userId, final String eventName, final Map<String, String> properties, final DispatchingFrequency frequency) {
        super(userId, frequency);
        this.eventName = eventName;
        this.properties = properties;
    }

    public String getEventName()
    {
        return eventName;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }
}
