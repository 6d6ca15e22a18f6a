/*
 * Builds a schedule of waits that starts at one and doubles at each step, with one entry per
 * attempt.
 */
package com.zaldaria.analytic.setting.persistence.timeout;

/**
 * The Class LinearExpansionTimeoutStrategy.
 */
public class LinearExpansionTimeoutStrategy implements TimeoutStrategy
{

    /* (non-Javadoc)
     * @see com.zaldaria.analytic.setting.persistence.timeout.TimeoutStrategy#calculateTimeout(int, int)
     */
    @Override
    public int[] calculateTimeout(final int maxNumberOfAttempts, final int factor)
    {
        // The length equals maxNumberOfAttempts: zero gives an empty array, and a negative value
        // throws NegativeArraySizeException.
        int[] result = new int[maxNumberOfAttempts];
        int timeout = 1;
        for (int i = 0; i < maxNumberOfAttempts; i++)
        {
            result[i] = timeout;
            // For example, seven attempts give 1, 2, 4, 8, 16, 32, 64; from the 32nd entry on, the
            // int overflows.
            timeout *= 2;
        }
        return result;
    }
}
