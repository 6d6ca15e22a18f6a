/*
 * Loads the stored analytics flag for one plugin key and serves as the loader for the cached
 * reference. No stored entries, or more than one, give the configured default; exactly one entry
 * gives that entry's flag.
 */
package com.zaldaria.analytic.setting.zaldaria;

import com.zaldaria.analytic.service.setting.AnalyticSetting;
import com.zaldaria.analytic.setting.persistence.AnalyticSettingPersistenceStrategy;
import com.atlassian.cache.Supplier;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZaldariaAnalyticSettingSupplier implements Supplier<Boolean> {
    private static final Logger LOG = LoggerFactory.getLogger(ZaldariaAnalyticSettingSupplier.class);
    private final String zaldariaPluginAnalyticSettingKey;
    /**
     * Returned whenever the store does not hold exactly one entry. The setting manager passes
     * true.
     */
    private final boolean defaultAnalyticSetting;
    private AnalyticSettingPersistenceStrategy persistenceStrategy;

    public ZaldariaAnalyticSettingSupplier(String zaldariaPluginAnalyticSettingKey,
                                             boolean defaultAnalyticSetting,
                                             AnalyticSettingPersistenceStrategy persistenceStrategy) {
        this.zaldariaPluginAnalyticSettingKey = zaldariaPluginAnalyticSettingKey;
        this.defaultAnalyticSetting = defaultAnalyticSetting;
        this.persistenceStrategy = persistenceStrategy;
    }

    @Override
    public Boolean get() {
        List<AnalyticSetting> pluginAnalyticSettings = persistenceStrategy.getAll(zaldariaPluginAnalyticSettingKey);
        boolean setting = defaultAnalyticSetting;

        // Duplicate entries are ambiguous, so they are only logged and the default stands. Example
        // with a default of true: no entries gives true, one entry holding false gives false, and
        // two entries of any value give true.
        if (pluginAnalyticSettings.size() > 1) {
            LOG.warn("Reverting to default analytic setting - there are too many analytic settings for the plugin " + zaldariaPluginAnalyticSettingKey);
            LOG.trace("pluginAnalyticSettings size = " + pluginAnalyticSettings.size());
        }

        if (pluginAnalyticSettings.size() == 1) {
            setting = pluginAnalyticSettings.get(0).getAnalyticEnabledFlag();
        }

        return setting;
    }
}
