/*
 * Sends track, identify and group analytics through a SegmentAnalyticDispatcher with a literal
 * write key to the server started by TestHost.segment. Each must arrive with its type, ids and
 * properties or traits. A DAILY track is still unsent after 1.5 seconds and arrives only once
 * shutdown is called. An analytic of any other type fails isValid and makes dispatch throw
 * IllegalArgumentException.
 */
package com.zaldaria.analytic.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaldaria.analytic.TestHost;
import com.zaldaria.analytic.model.Analytic;
import com.zaldaria.analytic.model.SegmentGroupAnalytic;
import com.zaldaria.analytic.model.SegmentIdentifyAnalytic;
import com.zaldaria.analytic.model.SegmentTrackAnalytic;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.segment.SegmentApiStandIn;
import stubs.segment.SegmentApiStandIn.Received;

class SegmentAnalyticDispatcherTest {

    @Test
    void trackIdentifyAndGroupArriveUnderTheWriteKey() throws Exception {
        try (SegmentApiStandIn segment = TestHost.segment()) {
            // The key is passed directly, so no licence lookup is involved.
            SegmentAnalyticDispatcher dispatcher = new SegmentAnalyticDispatcher("write-key");
            dispatcher.dispatch(new SegmentTrackAnalytic("user-1", "Page Viewed", Map.of("page", "home")));
            dispatcher.dispatch(new SegmentIdentifyAnalytic("user-2", Map.of("plan", "free")));
            dispatcher.dispatch(new SegmentGroupAnalytic("group-1", "user-3", Map.of("size", "10")));

            // Waits up to ten seconds for three messages; the indexes below assume they arrive in
            // dispatch order.
            List<Received> messages = segment.awaitMessages(3, 10_000);
            assertEquals(3, messages.size());
            Received track = messages.get(0);
            // A track message carries properties, while identify and group carry traits, and group
            // also carries its groupId.
            assertEquals(List.of("write-key", "track", "user-1", "Page Viewed", Map.of("page", "home")),
                    List.of(track.writeKey, track.type, track.userId, track.event, track.properties));
            Received identify = messages.get(1);
            assertEquals(List.of("identify", "user-2", Map.of("plan", "free")),
                    List.of(identify.type, identify.userId, identify.traits));
            Received group = messages.get(2);
            assertEquals(List.of("group", "user-3", "group-1", Map.of("size", "10")),
                    List.of(group.type, group.userId, group.groupId, group.traits));
            // Shutting down inside the try ends the client before the server is closed.
            dispatcher.shutdown();
        }
    }

    @Test
    void shutdownSendsWhatASlowerClientHolds() throws Exception {
        try (SegmentApiStandIn segment = TestHost.segment()) {
            SegmentAnalyticDispatcher dispatcher = new SegmentAnalyticDispatcher("write-key");
            dispatcher.dispatch(new SegmentTrackAnalytic("user", "Daily", Map.of(), DispatchingFrequency.DAILY));
            // No message after 1.5 seconds shows that a DAILY analytic is held rather than sent at
            // once.
            Thread.sleep(1500);
            assertEquals(0, segment.messages().size());

            dispatcher.shutdown();
            assertEquals("Daily", segment.awaitMessages(1, 10_000).get(0).event);
        }
    }

    @Test
    void otherAnalyticsAreRefused() {
        // An anonymous Analytic matches none of the Segment types.
        Analytic other = new Analytic() {
        };
        SegmentAnalyticDispatcher dispatcher = new SegmentAnalyticDispatcher("write-key");
        assertFalse(dispatcher.isValid(other));
        assertThrows(IllegalArgumentException.class, () -> dispatcher.dispatch(other));
    }
}
