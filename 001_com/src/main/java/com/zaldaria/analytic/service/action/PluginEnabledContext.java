/*
 * Mutable state passed along the action chain. analyticsEnabled stays false until some step sets
 * it.
 */
package com.zaldaria.analytic.service.action;

public class PluginEnabledContext {
    private boolean analyticsEnabled;

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }
}
