/*
 * Coordinates analytics for one plugin: it decides whether an analytic may be sent, hands accepted
 * analytics to a set of dispatchers, and switches collection on or off. It must be registered with
 * the event publisher (onStart) to receive plugin-enabled events. When its own plugin is enabled,
 * a chain of start-up actions built by DefaultAnalyticServiceInitialiser runs on a one-thread
 * executor. Enabling or disabling writes the Zaldaria setting and then publishes an
 * AnalyticServiceStateEvent. The setting managers created here are shared with the initialiser, so
 * both see the same setting state.
 */
package com.zaldaria.analytic.service;

import com.zaldaria.analytic.concurrent.ExecutorServiceManager;
import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.event.AnalyticServiceStateEvent;
import com.zaldaria.analytic.model.Analytic;
import com.zaldaria.analytic.service.action.PluginEnabledAction;
import com.zaldaria.analytic.service.action.PluginEnabledActionException;
import com.zaldaria.analytic.service.action.PluginEnabledContext;
import com.zaldaria.analytic.setting.zaldaria.ZaldariaAnalyticSettingManager;
import com.zaldaria.analytic.setting.atlassian.AtlassianAnalyticSettingManager;
import com.zaldaria.analytic.setting.persistence.AnalyticSettingPersistenceStrategy;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;

import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link AnalyticService}.
 */
public class DefaultAnalyticService implements AnalyticService {
    private static final Logger LOG = LoggerFactory.getLogger(
            DefaultAnalyticService.class);

    private final String pluginKey;
    private final EventPublisher eventPublisher;
    /**
     * The same dispatcher instances are set up at start-up, used by track and shut down in onStop.
     */
    private final Set<AnalyticDispatcher> analyticDispatchers;
    private final ZaldariaAnalyticSettingManager zaldariaAnalyticSettingManager;
    private final AtlassianAnalyticSettingManager atlassianAnalyticSettingManager;
    private final ExecutorServiceManager executorServiceManager;
    private final DefaultAnalyticServiceInitialiser defaultAnalyticServiceInitialiser;

    /**
     * pluginKey scopes the Zaldaria setting manager and filters plugin-enabled events, so it must
     * match the key the plugin system reports for this plugin.
     */
    public DefaultAnalyticService(EventPublisher eventPublisher,
                                  Set<AnalyticDispatcher> analyticDispatchers,
                                  AnalyticSettingPersistenceStrategy analyticSettingPersistenceStrategy,
                                  BundleContext bundleContext,
                                  CacheManager cacheManager,
                                  String pluginKey,
                                  @ComponentImport ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory){
        this.eventPublisher = eventPublisher;
        this.analyticDispatchers = analyticDispatchers;
        this.pluginKey = pluginKey;

        // single-threaded executor that runs the plugin enabled actions
        this.executorServiceManager = new ExecutorServiceManager(threadLocalDelegateExecutorFactory, 1);
        this.zaldariaAnalyticSettingManager = new ZaldariaAnalyticSettingManager(
                cacheManager, analyticSettingPersistenceStrategy, pluginKey);
        this.atlassianAnalyticSettingManager = new AtlassianAnalyticSettingManager(bundleContext);
        this.defaultAnalyticServiceInitialiser = new DefaultAnalyticServiceInitialiser(analyticSettingPersistenceStrategy,
                this.zaldariaAnalyticSettingManager,
                this.atlassianAnalyticSettingManager,
                this.eventPublisher,
                this.analyticDispatchers);
    }

    @Override
    public EventPublisher getEventPublisher() {
        return eventPublisher;
    }

    @PostConstruct
    public void onStart() {
        // Registration is what lets onPluginEnabled receive events; without it the start-up
        // actions never run.
        this.eventPublisher.register(this);
    }

    @PreDestroy
    public void onStop() {
        // Unregistering before shutting the executor down stops new plugin-enabled events from
        // submitting work to a closing executor.
        this.eventPublisher.unregister(this);
        this.executorServiceManager.shutdown();
        //calls shutdown on all dispatchers.
        for (AnalyticDispatcher analyticDispatcher : analyticDispatchers) {
            analyticDispatcher.shutdown();
        }
    }

    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        // Plugin-enabled events fire for every plugin in the host, so only the event carrying this
        // plugin's key triggers set-up.
        if (event.getPlugin().getKey().equals(this.pluginKey)) {
            // With one worker thread, set-up runs off the event thread, and repeated enable events
            // run one after another.
            this.executorServiceManager.getExecutorService().submit(() -> {
                PluginEnabledContext context = new PluginEnabledContext();
                try {
                    // A new action chain and context are built for each run, so no state carries
                    // over from an earlier enable.
                    PluginEnabledAction actions = this.defaultAnalyticServiceInitialiser.setupPluginEnabledActions();
                    actions.runAction(context);
                } catch (PluginEnabledActionException e) {
                    LOG.warn(
                        "Unable to enable Zaldaria analytics service" + e);
                }
                // Returning a value makes the lambda a Callable for submit.
                return null;
            });
        }
    }

    @Override
    public void enable() {
        // The setting is changed before the state event is published, so handlers of the event can
        // read the new setting.
        zaldariaAnalyticSettingManager.enableAnalyticCollection();
        eventPublisher.publish(new AnalyticServiceStateEvent(true));
        LOG.info("Analytics were successfully enabled for app {}", pluginKey);
    }

    @Override
    public void disable() {
        zaldariaAnalyticSettingManager.disableAnalyticCollection();
        eventPublisher.publish(new AnalyticServiceStateEvent(false));
        LOG.info("Analytics were successfully disabled for app {}", pluginKey);
    }

    @Override
    public void track(Analytic analytic) {
        // The analytic is dropped unless both the Zaldaria and the Atlassian settings allow
        // collection. Otherwise every dispatcher that accepts it receives it, so one analytic may
        // go to several dispatchers.
        if (canTrack()) {
            for (AnalyticDispatcher analyticDispatcher : analyticDispatchers) {
                if (analyticDispatcher.isValid(analytic)) {
                    analyticDispatcher.dispatch(analytic);
                }
            }
        }
    }

    @Override
    public boolean canTrack() {
        // Both flags must be true: for example, Zaldaria enabled but Atlassian disabled gives
        // false, and track then drops every analytic.
        return isZaldariaAnalyticsEnabled() && isAtlassianAnalyticsEnabled();
    }

    @Override
    public boolean isZaldariaAnalyticsEnabled() {
        return zaldariaAnalyticSettingManager.isAllowedToCollectAnalytics();
    }

    @Override
    public boolean isAtlassianAnalyticsEnabled() {
        return atlassianAnalyticSettingManager.isAllowedToCollectAnalytics();
    }
}
