/*
 * Write side of the analytics opt-in setting, turning collection on or off.
 */
package com.zaldaria.analytic.setting;

public interface WriteableAnalyticSettingManager {
    void enableAnalyticCollection();

    void disableAnalyticCollection();
}
