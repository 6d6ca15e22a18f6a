package com.zaldaria.analytic.setting.persistence.timeout;

/**
 * The Interface TimeoutStrategy.
 */
public interface TimeoutStrategy
{

    /**
     * Calculate timeout.
     *
     * @param maxNumberOfAttempts the max number of attempts
     * @param factor the factor
     * @return the int[]
     */
    int[] calculateTimeout(int maxNumberOfAttempts, int factor);

}
