/*
 * Tests DefaultAnalyticService over one TestHost, which supplies the event publisher, Active
 * Objects storage (rows()), the recorded state events (states) and a BundleContext carrying the
 * Atlassian Analytics setting. The helpers build fresh services over the same host, so a new
 * service reads what an earlier one wrote. The tests cover plugin-enabled handling between onStart
 * and onStop, the fallback when persistence fails, opting out and in, duplicate rows, and when
 * track reaches dispatchers.
 */
package com.zaldaria.analytic.service;

import static com.zaldaria.analytic.TestHost.PLUGIN_KEY;
import static com.zaldaria.analytic.TestHost.atlassianAnalytics;
import static com.zaldaria.analytic.TestHost.plugin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.zaldaria.analytic.DuplicateAppAnalyticsSettingsException;
import com.zaldaria.analytic.TestHost;
import com.zaldaria.analytic.TestHost.RecordingDispatcher;
import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.model.SegmentTrackAnalytic;
import com.zaldaria.analytic.service.setting.persistence.ActiveObjectAnalyticSettingPersistenceStrategy;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

class DefaultAnalyticServiceTest {

    private final TestHost host = new TestHost();

    /**
     * This form takes its own ActiveObjects so a test can pass one that fails.
     */
    private DefaultAnalyticService service(ActiveObjects activeObjects, BundleContext context, Set<AnalyticDispatcher> dispatchers) {
        return new DefaultAnalyticService(host.publisher, dispatchers,
                new ActiveObjectAnalyticSettingPersistenceStrategy(activeObjects), context, PLUGIN_KEY);
    }

    /**
     * The atlassian value may be true, false or null, and each case is used. LinkedHashSet keeps
     * the dispatchers in the order given.
     */
    private DefaultAnalyticService service(Boolean atlassian, AnalyticDispatcher... dispatchers) {
        return service(host.activeObjects, atlassianAnalytics(atlassian), new LinkedHashSet<>(List.of(dispatchers)));
    }

    @Test
    void pluginEnabledForItsOwnKeyPublishesTheStoredStateAndCreatesAnEnabledRow() {
        DefaultAnalyticService service = service(false);
        service.onStart();

        // An enabled event for another key is ignored: no state is published and no row is
        // created.
        host.publisher.publish(new PluginEnabledEvent(plugin("another.plugin", "1")));
        assertEquals(List.of(), host.states);
        assertEquals(0, host.rows().length);

        // With no stored row, the service's own key publishes true and creates an enabled row,
        // even though Atlassian Analytics is false here.
        host.publisher.publish(new PluginEnabledEvent(plugin(PLUGIN_KEY, "1")));
        assertEquals(List.of(true), host.states);
        assertEquals(1, host.rows().length);
        assertTrue(host.rows()[0].getAnalyticEnabledFlag());

        // After onStop the same event adds nothing, so the states list stays [true].
        service.onStop();
        host.publisher.publish(new PluginEnabledEvent(plugin(PLUGIN_KEY, "1")));
        assertEquals(List.of(true), host.states);
    }

    @Test
    void whenPersistenceCannotStartTheAtlassianSettingDecides() throws Exception {
        // When persistence fails to start, the published state is false, matching the Atlassian
        // setting passed in.
        service(TestHost.failingActiveObjects(), atlassianAnalytics(false), Collections.emptySet()).onStart();
        host.publisher.publish(new PluginEnabledEvent(plugin(PLUGIN_KEY, "1")));
        assertEquals(List.of(false), host.states);
    }

    @Test
    void optOutAndInAreStoredAndPublished() throws Exception {
        DefaultAnalyticService service = service(true);
        // Each write is read back by a fresh service. Both writes publish states (false, then
        // true) and share a single row.
        service.disable();
        assertFalse(service(true).isZaldariaAnalyticsEnabled());
        service.enable();
        assertTrue(service(true).isZaldariaAnalyticsEnabled());
        assertEquals(List.of(false, true), host.states);
        assertEquals(1, host.rows().length);
    }

    @Test
    void duplicateRowsMakeReadsThrowUntilTheNextWriteResetsThem() throws Exception {
        // Two rows for the setting make reads throw, while canTrack still returns true.
        host.addRow(false);
        host.addRow(false);
        DefaultAnalyticService service = service(true);

        assertThrows(DuplicateAppAnalyticsSettingsException.class, service::isZaldariaAnalyticsEnabled);
        assertTrue(service.canTrack());

        // A write leaves exactly one row, holding the new false flag.
        service(true).disable();
        assertEquals(1, host.rows().length);
        assertFalse(host.rows()[0].getAnalyticEnabledFlag());
    }

    @Test
    void trackReachesValidDispatchersOnlyWhenBothSettingsAllowIt() {
        SegmentTrackAnalytic analytic = new SegmentTrackAnalytic("user", "event", Collections.emptyMap());
        RecordingDispatcher valid = new RecordingDispatcher(true);
        RecordingDispatcher refusing = new RecordingDispatcher(false);

        // A dispatcher built with false is skipped, while the valid one gets the analytic.
        service(true, valid, refusing).track(analytic);
        assertEquals(List.of(analytic), valid.dispatched);
        assertEquals(List.of(), refusing.dispatched);

        // An Atlassian setting of null or false, or a stored opt-out, each block dispatch, so the
        // count stays at 1.
        service(null, valid).track(analytic);
        service(false, valid).track(analytic);
        DefaultAnalyticService optedOut = service(true, valid);
        optedOut.disable();
        optedOut.track(analytic);
        assertEquals(1, valid.dispatched.size());
    }
}
