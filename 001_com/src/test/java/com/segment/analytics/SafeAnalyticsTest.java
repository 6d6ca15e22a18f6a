/*
 * Exercises SafeAnalytics against a local SegmentApiStandIn server. With a queue capacity of two,
 * the third offer is refused, and shutdown must deliver the two held messages and leave no thread
 * from the gated factory alive. A transformer that returns false, or an interceptor that returns
 * null, makes offerToQueue return false. The builder rejects a capacity of zero, and
 * PlatformFacade's default thread factory names its threads "Analytics". Every thread waits on a
 * latch, so nothing runs until the test opens it.
 */
package com.segment.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.segment.analytics.messages.TrackMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.junit.jupiter.api.Test;

import stubs.segment.SegmentApiStandIn;

class SafeAnalyticsTest {

    /**
     * Stays closed until the test counts it down. Until then every thread made by gatedThreads
     * blocks, so no flush can drain the queue while the test fills it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Records every thread the factory creates, so the first test can join and check each of them.
     * It is copy-on-write because the factory may be called from any thread.
     */
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    // Every thread of both clients starts its work only once the gate opens.
    private final ThreadFactory gatedThreads = runnable -> {
        // Wraps the task so that the wait on the gate always comes first.
        Thread thread = new Thread(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // An interrupted wait ends the thread without running its task.
                return;
            }
            runnable.run();
        });
        threads.add(thread);
        return thread;
    };

    private SafeAnalytics.Builder builder(SegmentApiStandIn segment) {
        // A capacity of 2 is what makes the third offer in the first test return false.
        SafeAnalytics.Builder builder = SafeAnalytics.builder("safe-key").messageQueueCapacity(2);
        builder.endpoint(segment.endpoint()).threadFactory(gatedThreads)
                .networkExecutor(Executors.newSingleThreadExecutor(gatedThreads));
        return builder;
    }

    @Test
    void offeredMessagesAreBoundedAndSentAtShutdownWhichStopsEveryThread() throws Exception {
        try (SegmentApiStandIn segment = SegmentApiStandIn.start(0)) {
            SafeAnalytics analytics = builder(segment).build();
            assertTrue(analytics.offerToQueue(TrackMessage.builder("First").userId("user")));
            assertTrue(analytics.offerToQueue(TrackMessage.builder("Second").userId("user")));
            // The queue already holds two messages, so this offer is refused and "Third" is never
            // sent.
            assertFalse(analytics.offerToQueue(TrackMessage.builder("Third").userId("user")));

            // The gate opens before shutdown so that the clients' threads can run and send what is
            // held.
            gate.countDown();
            analytics.shutdown();
            // Waits up to ten seconds for the two messages and expects them in the order they were
            // offered.
            List<SegmentApiStandIn.Received> messages = segment.awaitMessages(2, 10_000);
            assertEquals(List.of("First", "Second"), List.of(messages.get(0).event, messages.get(1).event));
            assertEquals("safe-key", messages.get(0).writeKey);
            // Each join waits at most five seconds. A thread still alive after that fails the
            // test, and its name is the failure message.
            for (Thread thread : threads) {
                thread.join(5_000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }

    @Test
    void aRefusingTransformerOrInterceptorDropsTheMessage() throws Exception {
        try (SegmentApiStandIn segment = SegmentApiStandIn.start(0)) {
            SafeAnalytics.Builder refusing = builder(segment);
            // Each builder gets its own client, so the refusing transformer and the null-returning
            // interceptor are tested apart.
            refusing.messageTransformer(message -> false);
            SafeAnalytics transformed = refusing.build();
            SafeAnalytics.Builder intercepting = builder(segment);
            intercepting.messageInterceptor(message -> null);
            SafeAnalytics intercepted = intercepting.build();

            assertFalse(transformed.offerToQueue(TrackMessage.builder("Dropped").userId("user")));
            assertFalse(intercepted.offerToQueue(TrackMessage.builder("Dropped").userId("user")));
            gate.countDown();
            transformed.shutdown();
            intercepted.shutdown();
        }
    }

    @Test
    void capacityMustBePositive() {
        assertThrows(IllegalArgumentException.class, () -> SafeAnalytics.builder("safe-key").messageQueueCapacity(0));
    }

    @Test
    void platformFacadeGivesSegmentsThreadFactory() {
        assertEquals("Analytics", PlatformFacade.defaultThreadFactory().newThread(() -> { }).getName());
    }
}
