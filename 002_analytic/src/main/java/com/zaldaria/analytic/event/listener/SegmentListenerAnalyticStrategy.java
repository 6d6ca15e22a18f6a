package com.zaldaria.analytic.event.listener;

import com.zaldaria.analytic.dispatcher.DispatchingFrequency;
import com.zaldaria.analytic.model.SegmentTrackAnalytic;
import com.zaldaria.analytic.model.UserId;
import com.zaldaria.analytic.service.AnalyticService;

import java.util.Map;

/**
 * Reports every event as a Segment track call with a fixed event name and frequency.
 */
public class SegmentListenerAnalyticStrategy implements ListenerAnalyticStrategy {

    private AnalyticService analyticService;
    private DispatchingFrequency dispatchingFrequency;
    private String userId;
    private String eventName;

    /**
     * A strategy for building and dispatch the remaining analytic data from the base and any optional analytic data
     * gathered from the event
     * @param dispatchingFrequency The required reporting frequency
     * @param analyticService The segment service used to report the data
     * @param userIdRetriever The strategy for retrieving the userId from the user
     * @param eventName The name for the data set being reported
     */
    public SegmentListenerAnalyticStrategy(DispatchingFrequency dispatchingFrequency, AnalyticService analyticService, UserId userIdRetriever, String eventName) {
        this.dispatchingFrequency = dispatchingFrequency;
        this.analyticService = analyticService;
        // Read once here, so every analytic from this strategy carries the user ID that was
        // current when it was constructed, not the one current at event time.
        this.userId = userIdRetriever.getUserId();
        this.eventName = eventName;
    }

    @Override
    public void buildAnalytic(Map<String, String> eventData) {

        // The whole map becomes the track properties, with no filtering here.
        SegmentTrackAnalytic segmentTrackAnalytic = new SegmentTrackAnalytic(userId, eventName, eventData, dispatchingFrequency);

        analyticService.track(segmentTrackAnalytic);
    }
}
