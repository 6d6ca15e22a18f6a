package com.zaldaria.analytic.dispatcher;

import com.zaldaria.analytic.model.Analytic;

/**
 * Callers should check isValid before dispatch, because dispatch throws for rejected analytics.
 */
public interface AnalyticDispatcher {

    boolean isValid(Analytic segmentAnalytic);

    void dispatch(Analytic segmentAnalytic);
}
