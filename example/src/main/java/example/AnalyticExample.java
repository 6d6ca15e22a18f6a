package example;

import com.atlassian.analytics.api.services.AnalyticsConfigService;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;
import com.zaldaria.analytic.dispatcher.SegmentAnalyticDispatcher;
import com.zaldaria.analytic.dispatcher.key.AnalyticKey;
import com.zaldaria.analytic.dispatcher.key.LicenseTypeKeyProvider;
import com.zaldaria.analytic.event.AnalyticServiceStateEvent;
import com.zaldaria.analytic.event.listener.DefaultAnalyticListenerManager;
import com.zaldaria.analytic.model.SegmentTrackAnalytic;
import com.zaldaria.analytic.service.AnalyticService;
import com.zaldaria.analytic.service.DefaultAnalyticService;
import com.zaldaria.analytic.service.setting.AnalyticSetting;
import com.zaldaria.analytic.setting.persistence.ActiveObjectAnalyticSettingPersistenceStrategy;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import stubs.host.StandInActiveObjects;
import stubs.host.StandInCacheManager;
import stubs.host.StandInEventPublisher;
import stubs.host.StandInExecutorFactory;
import stubs.segment.SegmentApiStandIn;

/**
 * Does the host's part with the stand-ins, then uses the library as a host plugin would: two page
 * views are tracked, a third one after opting out is not.
 */
public class AnalyticExample {

    private static final String PLUGIN_KEY = "com.example.plugin";

    /** A host event. */
    public record PageViewed(String user, String page) {
    }

    /** The plugin's own listener: tracks each page view. */
    public static class PagePluginListener {
        private final AnalyticService analyticService;

        PagePluginListener(AnalyticService analyticService) {
            this.analyticService = analyticService;
        }

        @EventListener
        public void onPageViewed(PageViewed event) {
            analyticService.track(new SegmentTrackAnalytic(event.user(), "Page Viewed", Map.of("page", event.page())));
        }
    }

    public static void main(String[] args) throws Exception {
        // 1. The Segment API stand-in on a free local port, and the setting that points Segment clients at it.
        SegmentApiStandIn segment = SegmentApiStandIn.start(0);
        System.setProperty(SegmentAnalyticDispatcher.ENDPOINT_PROPERTY, segment.endpoint());

        // 2. The host's side: services, an OSGi framework with Atlassian Analytics allowing collection, licences.
        StandInEventPublisher publisher = new StandInEventPublisher();
        File felixCache = Files.createTempDirectory("felix-cache").toFile();
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, felixCache.getPath(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        BundleContext bundleContext = felix.getBundleContext();
        bundleContext.registerService(AnalyticsConfigService.class.getName(), new AnalyticsConfigService(true), null);
        LicenseHandler licenseHandler = new LicenseHandler() {
            public Set<String> getProductKeys() {
                return Set.of("host.product");
            }

            public SingleProductLicenseDetailsView getProductLicenseDetails(String productKey) {
                return () -> "EVALUATION";
            }
        };
        AnalyticKey analyticKey = new AnalyticKey() {
            public String getProductionKey() {
                return "production-write-key";
            }

            public String getDevelopmentKey() {
                return "development-write-key";
            }
        };

        // 3. The service, with a Segment dispatcher whose write key comes from the licence type.
        DefaultAnalyticService service = new DefaultAnalyticService(publisher,
                Set.of(new SegmentAnalyticDispatcher(new LicenseTypeKeyProvider(licenseHandler, analyticKey))),
                new ActiveObjectAnalyticSettingPersistenceStrategy(new StandInActiveObjects(AnalyticSetting.class)),
                bundleContext, new StandInCacheManager(), PLUGIN_KEY, new StandInExecutorFactory());
        service.onStart();

        // 4. The listener manager with the plugin's listener; it follows the service's state events.
        DefaultAnalyticListenerManager listenerManager = new DefaultAnalyticListenerManager(publisher);
        listenerManager.addEventListener(new PagePluginListener(service));
        publisher.register(listenerManager);

        CountDownLatch started = new CountDownLatch(1);
        publisher.register(new Object() {
            @EventListener
            public void onState(AnalyticServiceStateEvent event) {
                started.countDown();
            }
        });
        PluginInformation information = new PluginInformation();
        information.setVersion("1.0.0");
        publisher.publish(new PluginEnabledEvent(new Plugin() {
            public String getKey() {
                return PLUGIN_KEY;
            }

            public PluginInformation getPluginInformation() {
                return information;
            }
        }));
        if (!started.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The analytic service did not start");
        }

        // 5. Two tracked page views, then one after opting out, which is not sent.
        publisher.publish(new PageViewed("alice", "home"));
        publisher.publish(new PageViewed("bob", "settings"));
        service.disable();
        publisher.publish(new PageViewed("carol", "private"));
        service.enable();

        // 6. Stopping the service sends what its dispatcher holds.
        service.onStop();
        System.out.println("The Segment API stand-in received:");
        for (SegmentApiStandIn.Received message : segment.awaitMessages(2, 10_000)) {
            System.out.println("  " + message);
        }
        felix.stop();
        felix.waitForStop(10_000);
        segment.close();
        try (var files = Files.walk(felixCache.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
