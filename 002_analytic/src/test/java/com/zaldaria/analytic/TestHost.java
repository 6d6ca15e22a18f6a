/*
 * Gives tests a shared host. Each instance holds a StandInEventPublisher, Active Objects for
 * AnalyticSetting rows and the list of published service states. Static helpers use Mockito to
 * build Active Objects whose initialisation fails, a BundleContext with or without the Atlassian
 * Analytics service, a plugin with a key and version, and a licence handler keyed by product.
 * Another helper starts a SegmentApiStandIn server and points Segment clients at it through a
 * system property. RecordingDispatcher keeps whatever it is handed, so tests can check what a
 * service passed on.
 */
package com.zaldaria.analytic;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsModuleMetaData;

import com.atlassian.analytics.api.services.AnalyticsConfigService;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;
import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.dispatcher.SegmentAnalyticDispatcher;
import com.zaldaria.analytic.event.AnalyticServiceStateEvent;
import com.zaldaria.analytic.model.Analytic;
import com.zaldaria.analytic.service.setting.AnalyticSetting;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import net.java.ao.Query;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import stubs.host.StandInActiveObjects;
import stubs.host.StandInEventPublisher;
import stubs.segment.SegmentApiStandIn;

/** The host's side for tests: stand-in publisher and Active Objects, and what was published. */
public class TestHost {
    public static final String PLUGIN_KEY = "com.example.plugin";
    /**
     * rows and addRow both use this app name, so they see only the setting stored for PLUGIN_KEY.
     */
    public static final String SETTING_KEY = "zaldaria.analytic_" + PLUGIN_KEY;

    public final StandInEventPublisher publisher = new StandInEventPublisher();
    public final StandInActiveObjects activeObjects = new StandInActiveObjects(AnalyticSetting.class);
    /**
     * Copy-on-write, so a test can read the list while events may be added from another thread.
     */
    public final List<Boolean> states = new CopyOnWriteArrayList<>();

    public TestHost() {
        // Registering in the constructor means states records events from before any service is
        // built with this publisher.
        publisher.register(this);
    }

    @EventListener
    public void onState(AnalyticServiceStateEvent event) {
        // Appends in publish order, so tests compare whole lists such as [false, true].
        states.add(event.isRunning());
    }

    public AnalyticSetting[] rows() {
        // Filters on APP_NAME, so only rows stored under SETTING_KEY are counted.
        return activeObjects.find(AnalyticSetting.class, Query.select().where("APP_NAME = ?", SETTING_KEY));
    }

    public void addRow(boolean enabled) {
        AnalyticSetting row = activeObjects.create(AnalyticSetting.class);
        row.setAppName(SETTING_KEY);
        row.setAnalyticEnabledFlag(enabled);
        // save stores the name and flag set just above.
        row.save();
    }

    /** Active Objects whose data source is present but whose initialisation fails. */
    public static ActiveObjects failingActiveObjects() throws Exception {
        ActiveObjects activeObjects = mock(ActiveObjects.class);
        ActiveObjectsModuleMetaData metaData = mock(ActiveObjectsModuleMetaData.class);
        doReturn(metaData).when(activeObjects).moduleMetaData();
        // The data source is reported present, so the failure comes from awaitInitialization,
        // which throws ExecutionException for any timeout and unit.
        doReturn(true).when(metaData).isDataSourcePresent();
        doThrow(new ExecutionException(new IllegalStateException("no database")))
                .when(metaData).awaitInitialization(anyLong(), any());
        return activeObjects;
    }

    /** A bundle context whose Atlassian Analytics service answers enabled; null means no service. */
    public static BundleContext atlassianAnalytics(Boolean enabled) {
        BundleContext context = mock(BundleContext.class);
        if (enabled != null) {
            ServiceReference<?> reference = mock(ServiceReference.class);
            // Only this exact class name is answered; Mockito returns null for any other lookup.
            doReturn(reference).when(context).getServiceReference("com.atlassian.analytics.api.services.AnalyticsConfigService");
            // enabled is unboxed only here, after the null check, and becomes the answer of the
            // AnalyticsConfigService.
            doReturn(new AnalyticsConfigService(enabled)).when(context).getService(reference);
        }
        return context;
    }

    public static Plugin plugin(String key, String version) {
        PluginInformation information = new PluginInformation();
        // The version reaches the plugin through its PluginInformation, which is what the metadata
        // test expects as "3.0.1".
        information.setVersion(version);
        Plugin plugin = mock(Plugin.class);
        doReturn(key).when(plugin).getKey();
        doReturn(information).when(plugin).getPluginInformation();
        return plugin;
    }

    /** A licence handler giving each product's licence type; a null type means no licence details. */
    public static LicenseHandler licenses(Map<String, String> typeByProduct) {
        LicenseHandler licenses = mock(LicenseHandler.class);
        // keySet keeps the map's iteration order, so a LinkedHashMap fixes the order in which
        // products are listed.
        doReturn(typeByProduct.keySet()).when(licenses).getProductKeys();
        typeByProduct.forEach((product, type) -> {
            // A null type leaves details null, so getProductLicenseDetails returns null for that
            // product.
            SingleProductLicenseDetailsView details = null;
            if (type != null) {
                details = mock(SingleProductLicenseDetailsView.class);
                doReturn(type).when(details).getLicenseTypeName();
            }
            doReturn(details).when(licenses).getProductLicenseDetails(product);
        });
        return licenses;
    }

    /** Starts the Segment API stand-in and points Segment clients at it. */
    public static SegmentApiStandIn segment() throws IOException {
        // Port 0 starts the server on a free port, so tests do not collide on a fixed one.
        SegmentApiStandIn server = SegmentApiStandIn.start(0);
        // The property is JVM-wide and is not cleared here; each call overwrites it with the new
        // server's endpoint.
        System.setProperty(SegmentAnalyticDispatcher.ENDPOINT_PROPERTY, server.endpoint());
        return server;
    }

    /** A dispatcher that keeps what it is handed, accepting only what valid says. */
    public static class RecordingDispatcher implements AnalyticDispatcher {
        public final List<Analytic> dispatched = new CopyOnWriteArrayList<>();
        private final boolean valid;

        public RecordingDispatcher(boolean valid) {
            this.valid = valid;
        }

        @Override
        public boolean isValid(Analytic analytic) {
            // isValid ignores the analytic and returns the constructor's flag.
            return valid;
        }

        @Override
        public void dispatch(Analytic analytic) {
            // dispatch records every analytic it is handed, whatever valid says, so tests can
            // check whether the service called it.
            dispatched.add(analytic);
        }

        @Override
        public void initialise() {
        }

        @Override
        public void shutdown() {
        }
    }
}
