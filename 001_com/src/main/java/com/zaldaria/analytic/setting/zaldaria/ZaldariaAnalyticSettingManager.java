/*
 * Keeps one plugin's own analytics opt-in flag, both readable and writable, behind a cluster
 * cache. Reads come from a cached Boolean that ZaldariaAnalyticSettingSupplier fills from the
 * persistence store, defaulting to enabled. Writes go to the store and then reset the cached
 * value, so the next read reloads it.
 */
package com.zaldaria.analytic.setting.zaldaria;

import com.zaldaria.analytic.setting.ReadableAnalyticSettingManager;
import com.zaldaria.analytic.setting.WriteableAnalyticSettingManager;
import com.zaldaria.analytic.setting.persistence.AnalyticSettingPersistenceStrategy;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.CachedReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZaldariaAnalyticSettingManager implements WriteableAnalyticSettingManager, ReadableAnalyticSettingManager {
    private static final Logger LOG = LoggerFactory.getLogger(ZaldariaAnalyticSettingManager.class);
    private static final String ZALDARIA_ANALYTIC_APP_PREFIX = "zaldaria.analytic_";
    private final String pluginKey;
    private final String zaldariaPluginAnalyticFlagKey;
    private AnalyticSettingPersistenceStrategy analyticSettingPersistenceStrategy;
    /**
     * Built once in the constructor. get() loads through the supplier whenever the cache holds no
     * value.
     */
    private CachedReference<Boolean> zaldariaAnalyticSetting;


    public ZaldariaAnalyticSettingManager(CacheManager cacheManager,
                                            AnalyticSettingPersistenceStrategy analyticSettingPersistenceStrategy,
                                            String pluginKey) {

        this.analyticSettingPersistenceStrategy = analyticSettingPersistenceStrategy;
        this.pluginKey = pluginKey;
        // The key is per plugin: pluginKey "foo" gives "zaldaria.analytic_foo". It is used both
        // as the cache name and as the storage key.
        zaldariaPluginAnalyticFlagKey = ZALDARIA_ANALYTIC_APP_PREFIX + pluginKey;

        // The settings ask for a remote cache replicated by invalidation, so a reset spreads as an
        // invalidation rather than as a copied value.
        CacheSettings cacheSettings = new CacheSettingsBuilder().remote().replicateViaInvalidation().build();
        // The true passed to the supplier means collection counts as enabled when nothing is
        // stored for this key.
        zaldariaAnalyticSetting = cacheManager.getCachedReference(getClass(),
                zaldariaPluginAnalyticFlagKey,
                new ZaldariaAnalyticSettingSupplier(zaldariaPluginAnalyticFlagKey, true, analyticSettingPersistenceStrategy),
                cacheSettings);
    }

    @Override
    public boolean isAllowedToCollectAnalytics() {
        return zaldariaAnalyticSetting.get();
    }

    @Override
    public void enableAnalyticCollection() {
        LOG.info("User is enabling analytics for " + pluginKey);
        setAnalyticCollectionSetting(true);
    }

    @Override
    public void disableAnalyticCollection() {
        LOG.info("User is disabling analytics for " + pluginKey);
        setAnalyticCollectionSetting(false);
    }

    private void setAnalyticCollectionSetting(final boolean isAnalyticCollectionEnabled) {
        // Write first, then reset: resetting first could let a read refill the cache with the old
        // stored value. Example: disableAnalyticCollection stores false under the key, and the
        // reset drops the cached true. The next isAllowedToCollectAnalytics then reloads false,
        // provided the store holds exactly one entry for the key.
        analyticSettingPersistenceStrategy.create(zaldariaPluginAnalyticFlagKey, isAnalyticCollectionEnabled);
        zaldariaAnalyticSetting.reset();
    }

}
