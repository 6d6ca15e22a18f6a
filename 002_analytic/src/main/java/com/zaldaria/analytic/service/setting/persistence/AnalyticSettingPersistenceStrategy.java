/*
 * Storage operations the settings manager relies on, with rows looked up by an app-specific string
 * key. @Transactional asks Active Objects to run each method in a transaction.
 */
package com.zaldaria.analytic.service.setting.persistence;

import com.zaldaria.analytic.service.setting.AnalyticSetting;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface AnalyticSettingPersistenceStrategy {

    void initialize() throws PersistenceAccessException;

    List<AnalyticSetting> getAll(String appSpecificKey);

    void delete(AnalyticSetting analyticSetting);

    void save(AnalyticSetting analyticSetting);

    AnalyticSetting create(String appSpecificKey, boolean analyticEnabledFlag);
}
