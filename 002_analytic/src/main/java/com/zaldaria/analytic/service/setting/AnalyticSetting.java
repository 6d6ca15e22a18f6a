/*
 * Active Objects entity for table ADAPTA_ANALYTIC: one row holds an app key and whether analytics
 * is enabled.
 */
package com.zaldaria.analytic.service.setting;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("ADAPTA_ANALYTIC")
public interface AnalyticSetting extends Entity {
    String getAppName();

    void setAppName(String appName);

    boolean getAnalyticEnabledFlag();

    void setAnalyticEnabledFlag(boolean analyticEnabledFlag);
}
