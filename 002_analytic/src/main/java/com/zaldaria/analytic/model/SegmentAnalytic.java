package com.zaldaria.analytic.model;

import com.zaldaria.analytic.dispatcher.DispatchingFrequency;

/**
 * This represents the abstract high-level topic that can be used by Segment Analytics
 * it's expected that all Segment analytics share a {@link DispatchingFrequency} along with
 * and UserId
 *
 */
public abstract class SegmentAnalytic implements Analytic
{
    private String userId;
    /**
     * Used when the single-argument constructor is called.
     */
    private DispatchingFrequency frequency = DispatchingFrequency.NOW;

    protected SegmentAnalytic(final String userId)
    {
        this.userId = userId;
    }

    /**
     * The frequency is stored as given; passing null replaces the NOW default with null.
     */
    protected SegmentAnalytic(final String userId, final DispatchingFrequency frequency)
    {
        this.userId = userId;
        this.frequency = frequency;
    }

    public String getUserId()
    {
        return userId;
    }

    public DispatchingFrequency getFrequency()
    {
        return frequency;
    }
}
