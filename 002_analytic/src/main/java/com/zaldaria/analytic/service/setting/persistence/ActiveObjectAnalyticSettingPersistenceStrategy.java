/*
 * Stores analytic settings with Active Objects: it finds rows by APP_NAME and creates, saves and
 * deletes them. initialize waits for the Active Objects module to become ready. Each timeout leads
 * to a longer wait, and it gives up with PersistenceAccessException once the last wait runs out.
 * An interrupted wait or a failed initialization also ends in that exception, with no retry.
 */
package com.zaldaria.analytic.service.setting.persistence;

import com.zaldaria.analytic.service.setting.AnalyticSetting;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveObjectAnalyticSettingPersistenceStrategy implements AnalyticSettingPersistenceStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(ActiveObjectAnalyticSettingPersistenceStrategy.class);
    /**
     * Seconds divided by the current decay give each wait, so a lower decay means a longer wait.
     */
    private static final int INITIAL_INITIALIZATION_TIMEOUT = 60;
    private final ActiveObjects activeObjects;

    public ActiveObjectAnalyticSettingPersistenceStrategy(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public void initialize() throws PersistenceAccessException {
        // Starting at 5 gives waits of 60/5=12, 15, 20, 30 and 60 seconds, up to 137 seconds in
        // all before failing.
        doInitialize(5);
    }

    private void doInitialize(int decay) throws PersistenceAccessException {

        // Returns at once when the module is already ready; each retry checks this again first.
        if (!activeObjects.moduleMetaData().isInitialized()) {

            int timeout = INITIAL_INITIALIZATION_TIMEOUT / decay;

            try {
                activeObjects.moduleMetaData().awaitInitialization(timeout, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                String msg = "The wait for Active Object start was interrupted unexpectedly, unable to determine status";
                LOG.error(msg);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("An InterruptedException occurred", e);
                }
                throw new PersistenceAccessException(msg, e);
            } catch (ExecutionException e) {
                String msg = "There was an unrecoverable error during initialization of Active Objects";
                LOG.error(msg);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("An ExecutionException occurred", e);
                }
                throw new PersistenceAccessException(msg, e);
            } catch (TimeoutException e) {

                // After the decay-1 wait of 60 seconds, nextDecay is 0, so it fails instead of
                // recursing.
                int nextDecay = decay - 1;
                if (nextDecay < 1) {
                    String msg = "Unable to detect that the Active Objects library has started";
                    LOG.error(msg);
                    throw new PersistenceAccessException(msg, e);
                }

                // Recursion depth is bounded by the starting decay, at most five calls from
                // initialize.
                doInitialize(nextDecay);
            }
        }
    }

    @Override
    public List<AnalyticSetting> getAll(String appSpecificKey) {
        // APP_NAME must equal the key exactly, and the key is passed as a bound parameter rather
        // than built into the query text.
        AnalyticSetting[] settings = activeObjects.find(AnalyticSetting.class, Query.select().where("APP_NAME = ?", appSpecificKey));
        // Arrays.asList gives a fixed-size list backed by the found array.
        return Arrays.asList(settings);
    }

    @Override
    public void delete(AnalyticSetting analyticSetting) {
        activeObjects.delete(analyticSetting);
    }

    @Override
    public void save(AnalyticSetting analyticSetting) {
        // Writes the entity's pending changes, such as a flag the manager has just set.
        analyticSetting.save();
    }

    @Override
    public AnalyticSetting create(String appSpecificKey, boolean analyticEnabledFlag) {
        // The key and flag are set and then saved once, so the returned row is already persisted.
        AnalyticSetting analyticSetting = activeObjects.create(AnalyticSetting.class);
        analyticSetting.setAppName(appSpecificKey);
        analyticSetting.setAnalyticEnabledFlag(analyticEnabledFlag);
        analyticSetting.save();
        return analyticSetting;
    }
}
