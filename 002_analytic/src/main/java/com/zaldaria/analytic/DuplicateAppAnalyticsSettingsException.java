package com.zaldaria.analytic;

/**
 * Thrown when more than one analytic setting row is stored for the same app key.
 */
public class DuplicateAppAnalyticsSettingsException extends Exception {

    public DuplicateAppAnalyticsSettingsException(String appKey) {
        super("Duplicate analytic settings found for " + appKey);
    }
}
