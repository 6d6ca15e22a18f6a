/*
 * Sends Segment track, identify and group messages through the Segment client library. It keeps
 * one lazily built client per dispatching frequency, so each frequency batches and flushes on its
 * own interval. The write key comes from the constructor or, when a key provider is given, from
 * initialise(). initialise() must run before the first dispatch, because clients are built with
 * whatever key is set at that moment. dispatch checks the analytic's subtype, builds the matching
 * message and enqueues it on that frequency's client. shutdown closes every client and empties the
 * map, so a later dispatch builds fresh clients.
 */
package com.zaldaria.analytic.dispatcher;

import com.zaldaria.analytic.dispatcher.key.AnalyticKeyProvider;
import com.zaldaria.analytic.dispatcher.key.WriteKeyResolutionException;
import com.zaldaria.analytic.model.Analytic;
import com.zaldaria.analytic.model.SegmentAnalytic;
import com.zaldaria.analytic.model.SegmentGroupAnalytic;
import com.zaldaria.analytic.model.SegmentIdentifyAnalytic;
import com.zaldaria.analytic.model.SegmentTrackAnalytic;
import com.segment.analytics.Analytics;
import com.segment.analytics.messages.GroupMessage;
import com.segment.analytics.messages.IdentifyMessage;
import com.segment.analytics.messages.TrackMessage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SegmentAnalyticDispatcher implements AnalyticDispatcher {

    /**
     * System property naming the Segment API address the clients post to; Segment's own host
     * when unset.
     */
    public static final String ENDPOINT_PROPERTY = "zaldaria.analytic.segment.endpoint";

    /**
     * Holds at most one client per frequency. Insertion order is kept, so shutdown closes clients
     * in the order they were first used.
     */
    private Map<DispatchingFrequency, Analytics> clients = new LinkedHashMap<>();
    private String writeKey;
    private AnalyticKeyProvider analyticKeyProvider;

    public SegmentAnalyticDispatcher(String newWriteKey) {
        this.writeKey = newWriteKey;
    }

    /**
     * The write key is resolved from the provider in initialise().
     */
    public SegmentAnalyticDispatcher(AnalyticKeyProvider newAnalyticKeyProvider) {
        this.analyticKeyProvider = newAnalyticKeyProvider;
    }

    @Override
    public void initialise() throws AnalyticDispatcherInitialisationException {
        // A dispatcher built on a String key keeps that key.
        if (analyticKeyProvider != null) {
            try {
                // A provider failure is wrapped, so callers see only the dispatcher's own
                // initialisation exception.
                writeKey = analyticKeyProvider.getKey();
            } catch (WriteKeyResolutionException e) {
                throw new AnalyticDispatcherInitialisationException(e);
            }
        }
    }

    /**
     * Shuts down every client built so far, which sends what each still holds.
     */
    @Override
    public void shutdown() {
        for (Analytics client : clients.values()) {
            client.shutdown();
        }
        // Emptying the map lets getAnalyticsClient build new clients if dispatch is called again
        // after shutdown.
        clients.clear();
    }

    @Override
    public void dispatch(Analytic analytic) {

        // Non-Segment analytics are rejected here. A SegmentAnalytic of some other subtype passes
        // this check, matches none of the branches below and is not sent.
        if (!(analytic instanceof SegmentAnalytic)) {
            throw new IllegalArgumentException("the provided analytic is not a SegmentAnalytic, please use the appropriate dispatcher.");
        }

        if (analytic instanceof SegmentTrackAnalytic) {
            track((SegmentTrackAnalytic) analytic);
        } else if(analytic instanceof SegmentIdentifyAnalytic) {
            identify((SegmentIdentifyAnalytic) analytic);
        } else if(analytic instanceof SegmentGroupAnalytic) {
            group((SegmentGroupAnalytic) analytic);
        }
    }

    private void group(SegmentGroupAnalytic analytic) {
        DispatchingFrequency frequency = analytic.getFrequency();

        Analytics analyticsClient = getAnalyticsClient(frequency);
        GroupMessage.Builder builder = GroupMessage.builder(analytic.getGroupId())
                .userId(analytic.getUserId())
                .traits(analytic.getTraits());

        // This call only queues the message on the client; the client sends it on a later flush.
        analyticsClient.enqueue(builder);
    }

    private void track(SegmentTrackAnalytic analytic) {
        DispatchingFrequency frequency = analytic.getFrequency();

        Analytics analyticsClient = getAnalyticsClient(frequency);
        TrackMessage.Builder builder = TrackMessage.builder(analytic.getEventName())
                .userId(analytic.getUserId())
                .properties(analytic.getProperties());

        analyticsClient.enqueue(builder);
    }

    private void identify(SegmentIdentifyAnalytic analytic) {
        DispatchingFrequency frequency = analytic.getFrequency();

        Analytics analyticsClient = getAnalyticsClient(frequency);
        IdentifyMessage.Builder builder = IdentifyMessage.builder()
                .userId(analytic.getUserId())
                .traits(analytic.getTraits());

        analyticsClient.enqueue(builder);
    }

    @Override
    public boolean isValid(Analytic analytic) {
        // This only checks the type, so a SegmentAnalytic subtype that dispatch does not branch on
        // still counts as valid.
        return analytic instanceof SegmentAnalytic;
    }

    /**
     * The first analytic of a frequency creates that frequency's client; every later one reuses
     * it. For example, the first HOURLY analytic builds a client that flushes hourly.
     */
    private Analytics getAnalyticsClient(DispatchingFrequency frequency) {
        Analytics client = clients.get(frequency);

        // create a client if not created yet
        if(client == null) {

            // The client captures the write key current at its first use, so a key set later does
            // not reach clients already built.
            Analytics.Builder builder = Analytics.builder(writeKey);
            setFlushInterval(frequency, builder);
            // The property is read each time a client is built, so changing it affects only
            // clients built afterwards.
            String endpoint = System.getProperty(ENDPOINT_PROPERTY);
            if (endpoint != null) {
                builder.endpoint(endpoint);
            }

            client = builder.build();

            clients.put(frequency, client);

        }

        return client;
    }

    /**
     * The intervals are 1 second for NOW, 60 seconds for MINUTE, 1 hour for HOURLY, 1 day for
     * DAILY, 7 days for WEEKLY and 28 days for MONTHLY.
     */
    private void setFlushInterval(DispatchingFrequency frequency, Analytics.Builder builder) {
        // A null frequency makes this switch throw NullPointerException before any client is
        // built.
        switch(frequency) {
            case NOW:
                builder.flushInterval(1, TimeUnit.SECONDS);
                break;
            case MINUTE:
                builder.flushInterval(60, TimeUnit.SECONDS);
                break;
            case HOURLY:
                builder.flushInterval(1, TimeUnit.HOURS);
                break;
            case DAILY:
                builder.flushInterval(1, TimeUnit.DAYS);
                break;
            case WEEKLY:
                builder.flushInterval(7, TimeUnit.DAYS);
                break;
            case MONTHLY:
                builder.flushInterval(28, TimeUnit.DAYS);
                break;
            default:
                // Gives any frequency not listed above the same one-second flush as NOW.
                builder.flushInterval(1, TimeUnit.SECONDS);
                break;
        }
    }
}
