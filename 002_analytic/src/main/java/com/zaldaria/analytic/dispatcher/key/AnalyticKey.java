package com.zaldaria.analytic.dispatcher.key;

/**
 * Provides the methods for getting production and development analytic keys
 * based on some application deployment parameter.
 */
public interface AnalyticKey {
    /**
     * Gets the production analytic key.
     * @return production analytic key
     */
    String getProductionKey();

    /**
     * Gets the development analytic key.
     * @return development analytic key
     */
    String getDevelopmentKey();
}
