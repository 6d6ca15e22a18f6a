package com.zaldaria.analytic.dispatcher.key;

/**
 * Provides the logic to distinguish which key is used during event collection.
 */
public interface AnalyticKeyProvider {
    /**
     * Gets the analytic write key for the current deployed application.
     * @return String representation of the analytic write key.
     * @throws WriteKeyResolutionException Indicates the write key could not
     * be resolved.
     */
    String getKey() throws WriteKeyResolutionException;
}
