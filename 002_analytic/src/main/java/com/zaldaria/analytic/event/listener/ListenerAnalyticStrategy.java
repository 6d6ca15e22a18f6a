package com.zaldaria.analytic.event.listener;

import java.util.Map;

public interface ListenerAnalyticStrategy {

    /**
     * A method to build and then report the analytic data
     * @param eventData The base data to be reported
     */
    void buildAnalytic(Map<String, String> eventData);
}
