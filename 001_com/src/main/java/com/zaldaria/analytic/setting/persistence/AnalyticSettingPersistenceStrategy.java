package com.zaldaria.analytic.setting.persistence;

import com.zaldaria.analytic.service.setting.AnalyticSetting;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

/**
 * The Interface AnalyticSettingPersistenceStrategy.
 */
@Transactional
public interface AnalyticSettingPersistenceStrategy {
 
    /**
     * Initialize.
     *
     * @throws PersistenceAccessException
     *             the persistence access exception
     */
    void initialize() throws PersistenceAccessException;

    /**
     * Gets all settings for the given app.
     *
     * @param appSpecificKey
     *            the app specific key
     * @return the settings
     */
    List<AnalyticSetting> getAll(String appSpecificKey);

    /**
     * Delete.
     *
     * @param analyticSetting
     *            the analytic setting
     */
    void delete(AnalyticSetting analyticSetting);

    /**
     * Save.
     *
     * @param analyticSetting
     *            the analytic setting
     */
    void save(AnalyticSetting analyticSetting);

    /**
     * Creates the setting, replacing any existing ones for the app.
     *
     * @param appSpecificKey
     *            the app specific key
     * @param analyticEnabledFlag
     *            the analytic enabled flag
     * @return the analytic setting
     */
    AnalyticSetting create(String appSpecificKey, boolean analyticEnabledFlag);

}
