/*
 * Decides at plugin start whether analytics is enabled and stores the answer in the shared context
 * for later steps in the chain. It prepares the persistence store, then reads the plugin's own
 * stored flag. If the store fails with a PersistenceAccessException, the Atlassian analytics
 * preference is used instead, so the context always gets a value from this step.
 */
package com.zaldaria.analytic.service.action;

import com.zaldaria.analytic.setting.zaldaria.ZaldariaAnalyticSettingManager;
import com.zaldaria.analytic.setting.atlassian.AtlassianAnalyticSettingManager;
import com.zaldaria.analytic.setting.persistence.AnalyticSettingPersistenceStrategy;
import com.zaldaria.analytic.setting.persistence.PersistenceAccessException;

import org.apache.log4j.Logger;

public class InitialiseSettingPluginEnabledAction extends PluginEnabledAction {
    private static final Logger LOG = Logger.getLogger(InitialiseSettingPluginEnabledAction.class);
    private AnalyticSettingPersistenceStrategy persistenceStrategy;
    private ZaldariaAnalyticSettingManager zaldariaAnalyticSettingManager;
    /**
     * Read only as the fallback when the persistence store cannot be used.
     */
    private AtlassianAnalyticSettingManager atlassianAnalyticSetting;

    public InitialiseSettingPluginEnabledAction(AnalyticSettingPersistenceStrategy persistenceStrategy,
                                                ZaldariaAnalyticSettingManager zaldariaAnalyticSettingManager,
                                                AtlassianAnalyticSettingManager atlassianAnalyticSettingManager) {
        this.persistenceStrategy = persistenceStrategy;
        this.zaldariaAnalyticSettingManager = zaldariaAnalyticSettingManager;
        this.atlassianAnalyticSetting = atlassianAnalyticSettingManager;
    }

    @Override
    public void doAction(PluginEnabledContext pluginEnabledContext) {
        try {
            // The store is initialised before the flag is read. If initialise throws, the read is
            // skipped and the catch below sets the context from the fallback.
            persistenceStrategy.initialize();
            pluginEnabledContext.setAnalyticsEnabled(zaldariaAnalyticSettingManager.isAllowedToCollectAnalytics());
        } catch (PersistenceAccessException e) {
            LOG.warn("Unable to initialise the Analytics Settings, falling back to the Atlassian analytics preferences");
            pluginEnabledContext.setAnalyticsEnabled(atlassianAnalyticSetting.isAllowedToCollectAnalytics());
        }
    }
}
