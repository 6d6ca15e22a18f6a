package com.zaldaria.analytic.service;

import com.zaldaria.analytic.DuplicateAppAnalyticsSettingsException;
import com.zaldaria.analytic.model.Analytic;
import com.atlassian.event.api.EventPublisher;

/**
 * In DefaultAnalyticService, track drops an analytic without error when canTrack is false. enable
 * and disable persist the setting and then publish an AnalyticServiceStateEvent carrying the new
 * state.
 */
public interface AnalyticService
{

    /**
     * Track an analytic use a appropriate {@link com.zaldaria.analytic.dispatcher.AnalyticDispatcher}
     *
     * @param analytic Encapsulates the information tracked
     */
    public void track(Analytic analytic);

    /**
     * Allows any dispatcher to subscribe to plugin events.
     * @return The {@link EventPublisher} available for publishing plugin level events.
     */
    public EventPublisher getEventPublisher();

    /**
     * Enable analytics for the app
     */
    void enable();

    /**
     * Disable analytics for the app
     */
    void disable();

    /**
     * Query if the Zaldaria analytic has been enable
     * @return true if Zaldaria analytic has been enabled
     * @throws DuplicateAppAnalyticsSettingsException if two or more settings were enabled
     */
    boolean isZaldariaAnalyticsEnabled() throws DuplicateAppAnalyticsSettingsException;

    /**
     * Query if the Atlassian analytic has been enabled
     * @return true if Atlassian has been enabled
     */
    boolean isAtlassianAnalyticsEnabled();

    /**
     * Query if analytics collection are currently enabled for the application logic
     * @return true if this analytics can be tracked
     */
    boolean canTrack();

}
