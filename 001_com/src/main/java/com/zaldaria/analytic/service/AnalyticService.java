package com.zaldaria.analytic.service;

import com.zaldaria.analytic.model.Analytic;
import com.atlassian.event.api.EventPublisher;

/**
 * Interface representing a contract for tracking and support.
 */
public interface AnalyticService {
    /**
     * Handle internal mechanics for tracking by delegating to analytic
     * dispatcher.
     * @param analytic event to be dispatched to analytic backend
     */
    void track(Analytic analytic);

    /**
     * Provides access to the event publisher used by the {@link AnalyticService}, e.g. event
     * listeners can be registered here.
     */
    EventPublisher getEventPublisher();

    /**
     * Enables support. (user opts in to support).
     */
    void enable();

    /**
     * Disables support (user opts out of support). Events will no longer
     * be dispatched to the back end.
     */
    void disable();

    /**
     * Returns status of the analytics support
     * @return flag indicating if zaldaria analytics is enabled
     */
    boolean isZaldariaAnalyticsEnabled();

    /**
     * Returns Atlassian analytics status
     * @return flag indicating if atlassian analytics is enabled
     */
    boolean isAtlassianAnalyticsEnabled();

    /**
     * Determines if Analytics can be tracked
     * @return Returns boolean if analytics are enabled for both Zaldaria and Atlassian Analytics
     */
    boolean canTrack();
}
