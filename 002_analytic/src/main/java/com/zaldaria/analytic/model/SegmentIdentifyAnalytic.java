package com.zaldaria.analytic.model;

import com.zaldaria.analytic.dispatcher.DispatchingFrequency;

import java.util.Map;

/**
 * This represents segment analytics objects that are intended to identify a users
 * for Segment analytics.
 *
 */
public class SegmentIdentifyAnalytic extends SegmentAnalytic
{
    private Map<String, String> traits;


    /**
     * Dispatches with the default DispatchingFrequency.NOW.
     */
    public SegmentIdentifyAnalytic(final String userId, final Map<String, String> traits)
    {
        super(userId);
        // Stored by reference, so the caller's later changes to the map are visible.
        this.traits = traits;
    }

    public SegmentIdentifyAnalytic(final String userId, final Map<String, String> traits, final DispatchingFrequency frequency) {
        super(userId, frequency);
        this.traits = traits;
    }

    public Map<String, String> getTraits()
    {
        return traits;
    }
}
