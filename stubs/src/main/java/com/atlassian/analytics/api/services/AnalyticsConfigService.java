// Stand-in for the host's Atlassian Analytics configuration service (no registry serves it). The
// project looks it up in OSGi by this class name and calls these two methods by reflection.
package com.atlassian.analytics.api.services;

public class AnalyticsConfigService {
    private final boolean enabled;

    public AnalyticsConfigService(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAnalyticsEnabled() {
        return enabled;
    }

    public boolean canCollectAnalytics() {
        return enabled;
    }
}
