/*
 * Keeps one cached analytics setting per app key, fetching or creating it through the persistence
 * strategy on first use. Reads and writes both go through initialiseSettingsObjectIfNecessary,
 * which fills the shared analyticSetting field once; later calls reuse that object. When more than
 * one stored row matches the key, isEnabled throws the duplicate exception to its caller, while
 * enable and disable delete the matching rows and recreate one before saving the new flag.
 * initializePersistence only forwards to the strategy's initialize.
 */
package com.zaldaria.analytic.service.setting;

import com.zaldaria.analytic.DuplicateAppAnalyticsSettingsException;
import com.zaldaria.analytic.service.setting.persistence.AnalyticSettingPersistenceStrategy;
import com.zaldaria.analytic.service.setting.persistence.PersistenceAccessException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticSettingManager {

    private static final Logger LOG = LoggerFactory.getLogger(AnalyticSettingManager.class);
    private final static String ZALDARIA_ANALYTIC_APP_PREFIX = "zaldaria.analytic_";
    private final String appZaldariaAnalyticFlagKey;
    /**
     * Null until the first successful load or create; after that, every read and write uses this
     * same object.
     */
    private AnalyticSetting analyticSetting;
    private AnalyticSettingPersistenceStrategy analyticSettingPersistenceStrategy;

    public AnalyticSettingManager(AnalyticSettingPersistenceStrategy analyticSettingPersistenceStrategy, String appName) {
        // For example, appName "foo" gives "zaldaria.analytic_foo". A null appName gives
        // "zaldaria.analytic_null".
        appZaldariaAnalyticFlagKey = ZALDARIA_ANALYTIC_APP_PREFIX + appName;
        this.analyticSettingPersistenceStrategy = analyticSettingPersistenceStrategy;
    }

    public void initializePersistence() throws PersistenceAccessException {

        analyticSettingPersistenceStrategy.initialize();
    }

    public void enable() {
        setAnalyticEnabled(true);
    }

    public void disable() {
        setAnalyticEnabled(false);
    }

    /**
     * On a first call with no stored row, a row is created with the flag true, so this returns
     * true.
     */
    public boolean isEnabled() throws DuplicateAppAnalyticsSettingsException {
        initialiseSettingsObjectIfNecessary();
        return analyticSetting.getAnalyticEnabledFlag();
    }

    /**
     * Shared by enable and disable: load or recover the setting, set the flag on it, then persist
     * it.
     */
    private void setAnalyticEnabled(boolean enabledFlag) {
        try {
            initialiseSettingsObjectIfNecessary();
        } catch (DuplicateAppAnalyticsSettingsException e) {
            LOG.warn("Duplicate analytic settings were discovered for " + appZaldariaAnalyticFlagKey, e);
            // Replacing the duplicates with one fresh row leaves analyticSetting non-null, so the
            // flag update below has a row to act on.
            resetCorruptZaldariaAnalyticSettings();
        }
        analyticSetting.setAnalyticEnabledFlag(enabledFlag);
        analyticSettingPersistenceStrategy.save(analyticSetting);
    }

    /**
     * Synchronized, so two threads cannot both see a null field here and each create a row.
     */
    private synchronized void initialiseSettingsObjectIfNecessary() throws DuplicateAppAnalyticsSettingsException {
        if (analyticSetting != null) return;
        List<AnalyticSetting> allAnalyticSettingForThisApplication = analyticSettingPersistenceStrategy.getAll(appZaldariaAnalyticFlagKey);
        // Two or more rows for one key is an error; the field stays null, so a later call checks
        // the store again.
        if (allAnalyticSettingForThisApplication != null && allAnalyticSettingForThisApplication.size() > 1) {
            throw new DuplicateAppAnalyticsSettingsException(appZaldariaAnalyticFlagKey);
        }
        // A null or empty result creates the row, with analytics enabled by default.
        if (allAnalyticSettingForThisApplication == null || allAnalyticSettingForThisApplication.size() == 0) {
            analyticSetting = analyticSettingPersistenceStrategy.create(appZaldariaAnalyticFlagKey, true);
        } else {
            analyticSetting = allAnalyticSettingForThisApplication.get(0);
        }
    }

    private void resetCorruptZaldariaAnalyticSettings() {
        List<AnalyticSetting> allAnalyticSettingForThisApplication = analyticSettingPersistenceStrategy.getAll(appZaldariaAnalyticFlagKey);
        // Every matching row is removed before one new enabled row is created and cached.
        allAnalyticSettingForThisApplication.forEach((analyticSetting) -> analyticSettingPersistenceStrategy.delete(analyticSetting));
        analyticSetting = analyticSettingPersistenceStrategy.create(appZaldariaAnalyticFlagKey, true);
    }
}
