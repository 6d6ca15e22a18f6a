/*
 * Builds analytic event listeners for PageCreatedEvent that track "Page Created" through
 * DefaultAnalyticService and a SegmentAnalyticDispatcher, and checks the received properties.
 * Event fields are named by their declaring class, an underscore and the field name, inherited
 * fields included, and values arrive as strings. Without an override only the listed fields are
 * kept, and data from retrieval strategies is added, replacing a field of the same name. EXCLUDE
 * sends every field except the listed ones. The user id is either fixed or retrieved. An
 * asynchronous wrapper runs the same listener on an ExecutorServiceManager pool, and builders
 * refuse missing members.
 */
package com.zaldaria.analytic.event.listener;

import static com.zaldaria.analytic.TestHost.PLUGIN_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaldaria.analytic.TestHost;
import com.zaldaria.analytic.concurrent.ExecutorServiceManager;
import com.zaldaria.analytic.dispatcher.DispatchingFrequency;
import com.zaldaria.analytic.dispatcher.OverrideBehaviour;
import com.zaldaria.analytic.dispatcher.SegmentAnalyticDispatcher;
import com.zaldaria.analytic.model.UserId;
import com.zaldaria.analytic.service.DefaultAnalyticService;
import com.zaldaria.analytic.service.setting.persistence.ActiveObjectAnalyticSettingPersistenceStrategy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.host.StandInExecutorFactory;
import stubs.segment.SegmentApiStandIn;
import stubs.segment.SegmentApiStandIn.Received;

class SynchronousAnalyticEventListenerTest {

    static class PageEvent {
        /**
         * Inherited by PageCreatedEvent, so its name in properties carries PageEvent's class name.
         */
        private final String space = "DOCS";
        /**
         * The null field shows, in the EXCLUDE test, that a null value arrives as the text "null".
         */
        private final String parent = null;
    }

    static class PageCreatedEvent extends PageEvent {
        private final String title = "Home";
        /**
         * The int shows non-string values arriving as strings: 3 becomes "3".
         */
        private final int version = 3;
    }

    /**
     * Property names join the declaring class name, "_" and the field name, as SPACE and PARENT do
     * for PageEvent's fields.
     */
    private static final String PREFIX = PageCreatedEvent.class.getName() + "_";
    private static final String SPACE = PageEvent.class.getName() + "_space";
    private static final String PARENT = PageEvent.class.getName() + "_parent";

    private final TestHost host = new TestHost();
    private final SegmentAnalyticDispatcher dispatcher = new SegmentAnalyticDispatcher("write-key");
    private SegmentApiStandIn segment;
    private DefaultAnalyticService service;

    @BeforeEach
    void start() throws Exception {
        // Runs before each test, so each one gets a new server and an endpoint property pointing
        // at it before the service is built.
        segment = TestHost.segment();
        service = new DefaultAnalyticService(host.publisher, Set.of(dispatcher),
                new ActiveObjectAnalyticSettingPersistenceStrategy(host.activeObjects),
                TestHost.atlassianAnalytics(true), PLUGIN_KEY);
    }

    @AfterEach
    void stop() {
        // The dispatcher is shut down before the server closes, so anything still held can be sent
        // while the server listens.
        dispatcher.shutdown();
        segment.close();
    }

    private SynchronousAnalyticEventListenerBuilder builder(UserId userId) {
        return SynchronousAnalyticEventListener.builder()
                .withTypeOfEvent(PageCreatedEvent.class)
                .withListenerAnalyticStrategy(new SegmentListenerAnalyticStrategy(DispatchingFrequency.NOW, service,
                        userId, "Page Created"));
    }

    private Received sent(AnalyticEventListener listener) throws InterruptedException {
        // Each call sends a new event and waits up to ten seconds for exactly one message.
        listener.invoke(new PageCreatedEvent());
        List<Received> messages = segment.awaitMessages(1, 10_000);
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    @Test
    void includedFieldsAndRetrievedDataAreTrackedForAFixedUser() throws Exception {
        // The retrieval strategy's "ALL" replaces the event's "DOCS" for SPACE, and its "extra"
        // key is added even though it is not listed.
        Received message = sent(builder(UserId.createWithUserId("admin"))
                .withFieldsFromEvent(List.of(PREFIX + "title", SPACE))
                .withOptionalDataRetrievalStrategies(List.of(event -> Map.of("extra", "1", SPACE, "ALL")))
                .build());
        assertEquals(List.of("write-key", "track", "admin", "Page Created"),
                List.of(message.writeKey, message.type, message.userId, message.event));
        assertEquals(Map.of(PREFIX + "title", "Home", SPACE, "ALL", "extra", "1"), message.properties);
    }

    @Test
    void excludedFieldsAreLeftOutForARetrievedUser() throws Exception {
        Received message = sent(builder(UserId.createWithUserRetrievalStrategy(() -> "retrieved"))
                .withFieldsFromEvent(List.of(PREFIX + "title"))
                .withOverrideBehaviour(OverrideBehaviour.EXCLUDE)
                .build());
        assertEquals("retrieved", message.userId);
        // Only title is excluded, so version, space and parent remain, with parent as "null".
        assertEquals(Map.of(PREFIX + "version", "3", SPACE, "DOCS", PARENT, "null"), message.properties);
    }

    @Test
    void asynchronousListenerTracksOnThePool() throws Exception {
        ExecutorServiceManager pool = new ExecutorServiceManager(new StandInExecutorFactory());
        Received message = sent(AsynchronousAnalyticEventListener.builder()
                .withBaseEventListener(builder(UserId.createWithUserId("admin")).build())
                .withExecutorServiceManager(pool)
                .build());
        // No fields were listed and no strategy adds data, so the properties are empty.
        assertEquals(Map.of(), message.properties);
        pool.shutdown();
    }

    @Test
    void buildersRefuseMissingMembers() {
        // No listener strategy is given, so build throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> SynchronousAnalyticEventListener.builder()
                .withTypeOfEvent(PageCreatedEvent.class).build());
        assertThrows(IllegalStateException.class, () -> builder(UserId.createWithUserId("admin"))
                .withOverrideBehaviour(null).build());
        // The executor manager is missing here, while the next case shows a null one refused at
        // once by the setter with IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> AsynchronousAnalyticEventListener.builder()
                .withBaseEventListener(builder(UserId.createWithUserId("admin")).build()).build());
        assertThrows(IllegalArgumentException.class, () -> AsynchronousAnalyticEventListener.builder()
                .withExecutorServiceManager(null));
    }
}
