package com.zaldaria.analytic.setting.persistence.validation;

import com.zaldaria.analytic.setting.persistence.PersistenceAccessException;
import com.zaldaria.analytic.setting.persistence.timeout.LinearExpansionTimeoutStrategy;
import com.zaldaria.analytic.setting.persistence.timeout.TimeoutStrategy;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The Class ActiveObjectInitialisationValidator.
 */
public class ActiveObjectInitialisationValidator extends ActiveObjectValidator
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
        // Seven waits of 1, 2, 4 … 64 seconds give a total of about 127 seconds before giving up.
        for (int i = 0; i < TIMEOUT_VALUES.length; i++)
        {
            int timeout = TIMEOUT_VALUES[i];

            try
            {
                // wait up to the current timeout for initialization to
                // complete; on timeout, retry with the next, longer one.
                aoModuleMetadata.awaitInitialization(timeout, TimeUnit.SECONDS);
                // Initialisation has completed, so the method returns without trying the remaining
                // timeouts.
                return;
            } catch (InterruptedException e)
            {
                // An interrupt stops the retries at once and is reported as
                // PersistenceAccessException.
                throw new PersistenceAccessException(
                    "The wait for Active Object start was interrupted unexpectedly, unable to determine status", e);
            } catch (ExecutionException e)
            {
                // this is likely an unrecoverable problem at this
                // stage. Throw that.
                throw new PersistenceAccessException(
                    "There was an unrecoverable error during initialization of Active Objects", e);
            } catch (TimeoutException e)
            {
                // Only the final timeout is raised. Earlier ones fall through to the next
                // iteration with a doubled wait.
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
