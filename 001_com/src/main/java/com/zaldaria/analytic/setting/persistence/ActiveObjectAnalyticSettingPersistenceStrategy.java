/*
 * Reads and writes AnalyticSetting entities keyed by the APP_NAME column through Active Objects,
 * running every data operation inside executeInTransaction. The constructor chains two validators:
 * a check that a data source is present, then a wait for initialisation. initialize runs that
 * chain against the module metadata, which can block for a long time or throw
 * PersistenceAccessException. create removes every existing row for the key before inserting a new
 * one, so after a successful create the key has one setting.
 */
package com.zaldaria.analytic.setting.persistence;

import com.zaldaria.analytic.service.setting.AnalyticSetting;
import com.zaldaria.analytic.setting.persistence.validation.ActiveObjectDatasourceValidator;
import com.zaldaria.analytic.setting.persistence.validation.ActiveObjectInitialisationValidator;
import com.zaldaria.analytic.setting.persistence.validation.ActiveObjectValidator;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

/**
 * The Class ActiveObjectAnalyticSettingPersistenceStrategy.
 */
public class ActiveObjectAnalyticSettingPersistenceStrategy implements AnalyticSettingPersistenceStrategy
{

    /** The active objects. */
    private final ActiveObjects activeObjects;

    /** The validator. */
    private ActiveObjectValidator validator;

    /**
     * Instantiates a new active object analytic setting persistence strategy.
     *
     * @param activeObjects the active objects
     */
    public ActiveObjectAnalyticSettingPersistenceStrategy(ActiveObjects activeObjects)
    {
        this.activeObjects = activeObjects;
        // Chain order matters: validate runs this validator's doValidation and then the next one,
        // so the data-source check finishes before the initialisation wait starts.
        this.validator = new ActiveObjectDatasourceValidator();
        validator.setNext(new ActiveObjectInitialisationValidator());
    }

    /* (non-Javadoc)
     * @see com.zaldaria.analytic.setting.persistence.AnalyticSettingPersistenceStrategy#initialize()
     */
    @Override
    public void initialize() throws PersistenceAccessException
    {
        // Blocks while the validators sleep or wait; a PersistenceAccessException from either one
        // propagates to the caller.
        validator.validate(activeObjects.moduleMetaData());
    }

    /* (non-Javadoc)
     * @see com.zaldaria.analytic.setting.persistence.AnalyticSettingPersistenceStrategy#getAll(java.lang.String)
     */
    @Override
    public List<AnalyticSetting> getAll(String appSpecificKey)
    {
        // The key is bound as a query parameter rather than concatenated into the where clause.
        AnalyticSetting[] settings = activeObjects.executeInTransaction(() -> activeObjects.find(AnalyticSetting.class,
                Query.select().where("APP_NAME = ?", appSpecificKey)));

        // Arrays.asList returns a fixed-size list backed by the array, so add or remove on the
        // result throws UnsupportedOperationException.
        return Arrays.asList(settings);
    }

    /* (non-Javadoc)
     * @see com.zaldaria.analytic.setting.persistence.AnalyticSettingPersistenceStrategy#delete(com.zaldaria.analytic.service.setting.AnalyticSetting)
     */
    @Override
    public void delete(final AnalyticSetting analyticSetting)
    {
        // The callback must return a value, hence the null; the delete runs inside its own
        // transaction.
        activeObjects.executeInTransaction(() -> {
            activeObjects.delete(analyticSetting);
            return null;
        });
    }

    /* (non-Javadoc)
     * @see com.zaldaria.analytic.setting.persistence.AnalyticSettingPersistenceStrategy#save(com.zaldaria.analytic.service.setting.AnalyticSetting)
     */
    @Override
    public void save(final AnalyticSetting analyticSetting)
    {
        activeObjects.executeInTransaction(() -> {
            // save writes the entity's pending setter changes to the database.
            analyticSetting.save();
            return null;
        });
    }

    /* (non-Javadoc)
     * @see com.zaldaria.analytic.setting.persistence.AnalyticSettingPersistenceStrategy#create(java.lang.String, boolean)
     */
    @Override
    public AnalyticSetting create(final String appSpecificKey, final boolean analyticEnabledFlag)
    {
        // The lookup, the deletes and the insert share one transaction, so the replacement is
        // carried out as a single unit.
        return activeObjects.executeInTransaction(() -> {
            // delete any existing entries for that app name.
            AnalyticSetting[] analyticSettings = activeObjects.find(AnalyticSetting.class,
                Query.select().where("APP_NAME = ?", appSpecificKey));
            // Duplicates are removed as well; for example, two existing rows for the key are both
            // deleted.
            for (AnalyticSetting analyticSetting : analyticSettings)
            {
                activeObjects.delete(analyticSetting);
            }
            // now create a new one
            final AnalyticSetting analyticSetting = activeObjects.create(AnalyticSetting.class);
            analyticSetting.setAppName(appSpecificKey);
            analyticSetting.setAnalyticEnabledFlag(analyticEnabledFlag);
            // Setters on the new entity are not stored until save is called.
            analyticSetting.save();
            return analyticSetting;
        });
    }
}
