package com.zaldaria.analytic.service;

import static com.zaldaria.analytic.TestHost.PLUGIN_KEY;
import static com.zaldaria.analytic.TestHost.atlassianAnalytics;
import static com.zaldaria.analytic.TestHost.plugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.license.LicenseHandler;
import com.zaldaria.analytic.TestHost;
import com.zaldaria.analytic.TestHost.RecordingDispatcher;
import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.dispatcher.DispatchingFrequency;
import com.zaldaria.analytic.dispatcher.SegmentAnalyticDispatcher;
import com.zaldaria.analytic.dispatcher.key.AnalyticKey;
import com.zaldaria.analytic.dispatcher.key.LicenseTypeKeyProvider;
import com.zaldaria.analytic.model.SegmentTrackAnalytic;
import com.zaldaria.analytic.setting.persistence.ActiveObjectAnalyticSettingPersistenceStrategy;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

import stubs.host.StandInCacheManager;
import stubs.host.StandInExecutorFactory;
import stubs.segment.SegmentApiStandIn;
import stubs.segment.SegmentApiStandIn.Received;

/**
 * Tests DefaultAnalyticService wired to a TestHost publisher and Active Objects, a BundleContext
 * that answers for Atlassian Analytics, and a single dispatcher. Start-up waits for the
 * PluginEnabledEvent of PLUGIN_KEY, resolves the dispatcher's key and publishes one running state.
 * Stopping the service lets its dispatcher send what it holds. When the persistence validators
 * fail, the Atlassian setting decides the state, and a key that cannot be resolved halts the chain
 * with no state published. Opting out and in replaces the stored row and publishes a state each
 * time. track reaches a dispatcher only when that dispatcher is valid, Atlassian Analytics is
 * enabled and the app is not opted out.
 */
class DefaultAnalyticServiceTest {

    private final TestHost host = new TestHost();

    /**
     * Every service in a test shares the test's host, so its states and rows are what the
     * assertions see. Only the Active Objects, the bundle context and the dispatcher vary.
     */
    private DefaultAnalyticService service(ActiveObjects activeObjects, BundleContext context, AnalyticDispatcher dispatcher) {
        return new DefaultAnalyticService(host.publisher, Set.of(dispatcher),
                new ActiveObjectAnalyticSettingPersistenceStrategy(activeObjects), context, new StandInCacheManager(),
                PLUGIN_KEY, new StandInExecutorFactory());
    }

    /**
     * The anonymous AnalyticKey returns fixed keys, so the write key of a received message shows
     * which one LicenseTypeKeyProvider chose.
     */
    private SegmentAnalyticDispatcher keyedDispatcher(LicenseHandler licenses) {
        return new SegmentAnalyticDispatcher(new LicenseTypeKeyProvider(licenses, new AnalyticKey() {
            public String getProductionKey() {
                return "production-key";
            }

            public String getDevelopmentKey() {
                return "development-key";
            }
        }));
    }

    private void enablePlugin(String key) {
        host.publisher.publish(new PluginEnabledEvent(plugin(key, "1")));
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, because the state may be published after
     * enablePlugin returns. It stops early once any state is recorded.
     */
    private void awaitState() throws InterruptedException {
        for (int i = 0; i < 100 && host.states.isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void startUpChainResolvesTheKeyPublishesTheStateAndStopSendsWhatIsHeld() throws Exception {
        try (SegmentApiStandIn segment = TestHost.segment()) {
            DefaultAnalyticService service = service(host.activeObjects, atlassianAnalytics(true),
                    keyedDispatcher(TestHost.licenses(Map.of("host", "EVALUATION"))));
            service.onStart();
            // Enabling another plugin comes first, and after both events the list holds a single
            // true.
            enablePlugin("another.plugin");
            enablePlugin(PLUGIN_KEY);
            awaitState();
            assertEquals(List.of(true), host.states);

            // The WEEKLY analytic is tracked just before onStop, which is expected to deliver it;
            // the wait for one message checks that.
            service.track(new SegmentTrackAnalytic("user", "Weekly", Map.of("a", "b"), DispatchingFrequency.WEEKLY));
            service.onStop();
            Received message = segment.awaitMessages(1, 10_000).get(0);
            // "EVALUATION" is the only licence type present, so the development key is expected.
            assertEquals(List.of("development-key", "Weekly", "user"), List.of(message.writeKey, message.event, message.userId));

            // A further enable event after onStop publishes no new state.
            enablePlugin(PLUGIN_KEY);
            assertEquals(List.of(true), host.states);
        }
    }

    @Test
    void whenThePersistenceValidatorsFailTheAtlassianSettingGivesTheFlag() throws Exception {
        // The failing Active Objects makes the validators fail, so the published state follows
        // atlassianAnalytics(false).
        service(TestHost.failingActiveObjects(), atlassianAnalytics(false), new RecordingDispatcher(true)).onStart();
        enablePlugin(PLUGIN_KEY);
        awaitState();
        assertEquals(List.of(false), host.states);
    }

    @Test
    void aDispatcherWhoseKeyCannotBeResolvedHaltsTheChain() throws Exception {
        // Collections.singletonMap accepts the null that Map.of would refuse, which leaves "host"
        // without licence details.
        LicenseHandler licenses = TestHost.licenses(Collections.singletonMap("host", null));
        service(host.activeObjects, atlassianAnalytics(true), keyedDispatcher(licenses)).onStart();
        enablePlugin(PLUGIN_KEY);
        // Waits until the provider has asked for the licence details, then allows 200 ms more to
        // show that no state arrives.
        verify(licenses, timeout(5000)).getProductLicenseDetails(any());
        Thread.sleep(200);
        assertEquals(List.of(), host.states);
    }

    @Test
    void optOutAndInReplaceTheRowsResetTheCacheAndPublish() {
        // Two rows are stored under the same key. The first assertion expects the flag to read
        // true even so.
        host.addRow(false);
        host.addRow(false);
        DefaultAnalyticService service = service(host.activeObjects, atlassianAnalytics(true), new RecordingDispatcher(true));
        assertTrue(service.isZaldariaAnalyticsEnabled());

        service.disable();
        assertFalse(service.isZaldariaAnalyticsEnabled());
        // disable leaves exactly one row, and enable again leaves one.
        assertEquals(1, host.rows().length);
        service.enable();
        assertTrue(service.isZaldariaAnalyticsEnabled());
        assertEquals(1, host.rows().length);
        // Each opt-out and opt-in publishes a state, false then true, in that order.
        assertEquals(List.of(false, true), host.states);
    }

    @Test
    void flagReadsTrueWithoutARowAndTheRowsOwnFlagWithOne() {
        assertTrue(service(host.activeObjects, atlassianAnalytics(true), new RecordingDispatcher(true)).isZaldariaAnalyticsEnabled());
        host.addRow(false);
        assertFalse(service(host.activeObjects, atlassianAnalytics(true), new RecordingDispatcher(true)).isZaldariaAnalyticsEnabled());
    }

    @Test
    void trackReachesAValidDispatcherOnlyWhenBothSettingsAllowIt() {
        SegmentTrackAnalytic analytic = new SegmentTrackAnalytic("user", "event", Map.of());
        RecordingDispatcher dispatcher = new RecordingDispatcher(true);
        RecordingDispatcher refusing = new RecordingDispatcher(false);

        // Of the five calls, only this one should reach a dispatcher. The refusing dispatcher
        // fails isValid, null means no Atlassian service is found, false means Atlassian Analytics
        // is disabled, and the opted-out service has its own flag off.
        service(host.activeObjects, atlassianAnalytics(true), dispatcher).track(analytic);
        service(host.activeObjects, atlassianAnalytics(true), refusing).track(analytic);
        service(host.activeObjects, atlassianAnalytics(null), dispatcher).track(analytic);
        service(host.activeObjects, atlassianAnalytics(false), dispatcher).track(analytic);
        DefaultAnalyticService optedOut = service(host.activeObjects, atlassianAnalytics(true), dispatcher);
        optedOut.disable();
        optedOut.track(analytic);
        assertEquals(List.of(analytic), dispatcher.dispatched);
        assertEquals(List.of(), refusing.dispatched);
    }
}
