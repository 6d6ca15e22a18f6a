/*
 * Read side of the analytics opt-in setting, answering whether collection is allowed.
 */
package com.zaldaria.analytic.setting;

public interface ReadableAnalyticSettingManager {
    boolean isAllowedToCollectAnalytics();
}
