/*
 * Segment group call payload: a group id and string traits tied to a user. The dispatching
 * frequency defaults to NOW unless one is given. The traits map is stored as passed, not copied.
 */
package com.zaldaria.analytic.model;

import com.zaldaria.analytic.dispatcher.DispatchingFrequency;

import java.util.Map;

/**
 * This represents segment analytics objects that are intended to identify a group
 * for Segment analytics.
 *
 */
public class SegmentGroupAnalytic extends SegmentAnalytic
{
    private String groupId;
    private Map<String, String> traits;

    public SegmentGroupAnalytic(String groupId, String userId, Map<String, String> traits)
    {
        super(userId);
        this.traits = traits;
        this.groupId = groupId;
    }

    /**
     * The argument order is group id first, then user id.
     */
    public SegmentGroupAnalytic(String groupId, String userId, Map<String, String> traits, DispatchingFrequency frequency) {
        super(userId, frequency);
        this.traits = traits;
        this.groupId = groupId;
    }

    public Map<String, String> getTraits()
    {
        return traits;
    }

    public String getGroupId()
    {
        return groupId;
    }
}
