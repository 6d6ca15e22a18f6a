/*
 * Polls the Active Objects module metadata until a data source is reported, sleeping between
 * checks for the seconds in a doubling schedule. It returns as soon as a data source is seen. It
 * throws PersistenceAccessException if a sleep is interrupted or if the source is still absent
 * after the final wait.
 */
package com.zaldaria.analytic.setting.persistence.validation;

import com.zaldaria.analytic.setting.persistence.PersistenceAccessException;
import com.zaldaria.analytic.setting.persistence.timeout.LinearExpansionTimeoutStrategy;
import com.zaldaria.analytic.setting.persistence.timeout.TimeoutStrategy;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The Class ActiveObjectDatasourceValidator.
 */
public class ActiveObjectDatasourceValidator extends ActiveObjectValidator
{

    /** The Constant TIMEOUT_STRATEGY. */
    private static final TimeoutStrategy TIMEOUT_STRATEGY = new LinearExpansionTimeoutStrategy();

    /** The Constant TIMEOUT_VALUES. */
    private static final int[] TIMEOUT_VALUES = TIMEOUT_STRATEGY.calculateTimeout(7, 2);

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zaldaria.analytic.setting.persistence.validation.ActiveObjectValidator#
     * doValidation(com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData)
     */
    @Override
    public void doValidation(ActiveObjectsModuleMetaData aoModuleMetadata) throws PersistenceAccessException
    {
        // Seven passes with waits of 1, 2, 4, 8, 16, 32 and 64 seconds, or at most 127 seconds of
        // sleeping in total.
        for (int i = 0; i < TIMEOUT_VALUES.length; i++)
        {
            int timeout = TIMEOUT_VALUES[i];

            try
            {
                // if the data source is already present we are done.
                // If not, wait and check again.
                if (aoModuleMetadata.isDataSourcePresent())
                {
                    return;
                }

                // A timeout value of seconds is slept in full even if the data source appears
                // during the wait.
                TimeUnit.SECONDS.sleep(timeout);

                if (!aoModuleMetadata.isDataSourcePresent())
                {
                    // The TimeoutException is only a signal to the catch below. On passes before
                    // the last it is swallowed, and the next pass checks again before its longer
                    // sleep.
                    throw new TimeoutException();
                }

            } catch (InterruptedException e)
            {
                throw new PersistenceAccessException(
                    "The wait for Active Object start was interrupted unexpectedly, unable to determine status", e);
            } catch (TimeoutException e)
            {
                // Only the last index, 6 for seven entries, turns the timeout into a failure.
                if (i == TIMEOUT_VALUES.length - 1)
                {
                    // if this is the last time, throw a
                    // PersistenceAccessException
                    throw new PersistenceAccessException("Unable to detect that the Active Objects library has started",
                        e);
                }
            }
        }
    }
}
