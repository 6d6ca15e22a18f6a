package com.zaldaria.analytic.setting.persistence.validation;

import com.zaldaria.analytic.setting.persistence.PersistenceAccessException;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;

/**
 * The Class ActiveObjectValidator.
 */
public abstract class ActiveObjectValidator
{

    /** The next validator in the chain. */
    private ActiveObjectValidator next;

    /**
     * Sets the next.
     *
     * @param validator
     *            the new next
     */
    public void setNext(final ActiveObjectValidator validator)
    {
        // This replaces any existing successor rather than appending to it. To build a longer
        // chain, call setNext on the last link.
        next = validator;
    }

    /**
     * Do validation.
     *
     * @param aoModuleMetadata
     *            the ao module metadata
     * @throws PersistenceAccessException
     *             the persistence access exception
     */
    public abstract void doValidation(ActiveObjectsModuleMetaData aoModuleMetadata)
        throws PersistenceAccessException;

    /**
     * Validate.
     *
     * @param aoModuleMetadata
     *            the ao module metadata
     * @throws PersistenceAccessException
     *             the persistence access exception
     */
    public final void validate(final ActiveObjectsModuleMetaData aoModuleMetadata) throws PersistenceAccessException
    {
        // If this throws, validate() stops here and the next link never runs. A null next ends the
        // chain after this link.
        doValidation(aoModuleMetadata);

        if (next != null)
        {
            // Recursing through validate() rather than doValidation() makes each later link also
            // continue the chain.
            next.validate(aoModuleMetadata);
        }
    }

}
