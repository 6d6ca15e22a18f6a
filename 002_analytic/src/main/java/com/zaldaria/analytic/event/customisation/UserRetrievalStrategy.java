package com.zaldaria.analytic.event.customisation;

/**
 * A user retrieval strategy for identifying who is signed in and compiling an identifier as a string for use as the user ID
 * in the analytics data
 */
@FunctionalInterface
public interface UserRetrievalStrategy {
    /**
     * Retrieves the user identifier
     */
    String getUserId();
}
