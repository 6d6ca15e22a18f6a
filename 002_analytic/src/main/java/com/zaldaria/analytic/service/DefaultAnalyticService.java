/*
 * Routes analytics objects to dispatchers, but only when both the host-wide Atlassian analytics
 * setting and this app's own setting are on. It registers with the event publisher on lifecycle
 * start. When the plugin enabled event for its own key arrives, it initializes setting persistence
 * and publishes the resulting state. enable and disable write the app setting and publish the new
 * state, so AnalyticServiceStateEvent listeners follow each change.
 */
package com.zaldaria.analytic.service;

import com.zaldaria.analytic.DuplicateAppAnalyticsSettingsException;
import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.event.AnalyticServiceStateEvent;
import com.zaldaria.analytic.model.Analytic;
import com.zaldaria.analytic.service.setting.AnalyticSettingManager;
import com.zaldaria.analytic.service.setting.AtlassianAnalyticSettingManager;
import com.zaldaria.analytic.service.setting.persistence.AnalyticSettingPersistenceStrategy;
import com.zaldaria.analytic.service.setting.persistence.PersistenceAccessException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.util.Set;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAnalyticService implements AnalyticService, LifecycleAware
{

    private static final Logger log = LoggerFactory.getLogger(DefaultAnalyticService.class);

    private final String pluginKey;
    private final EventPublisher eventPublisher;
    /**
     * Each tracked analytic is offered to every dispatcher in this set; the set is used as passed.
     */
    private Set<AnalyticDispatcher> analyticDispatchers;
    private final AnalyticSettingManager settingManager;
    private final AtlassianAnalyticSettingManager atlassianAnalyticSetting;

    public DefaultAnalyticService(final EventPublisher eventPublisher,
                                  final Set<AnalyticDispatcher> analyticDispatchers,
                                  final AnalyticSettingPersistenceStrategy analyticSettingPersistenceStrategy,
                                  final BundleContext bundleContext,
                                  final String pluginKey)
    {
        this.eventPublisher = eventPublisher;
        this.analyticDispatchers = analyticDispatchers;
        this.pluginKey = pluginKey;

        settingManager = new AnalyticSettingManager(analyticSettingPersistenceStrategy, pluginKey);
        atlassianAnalyticSetting = new AtlassianAnalyticSettingManager(bundleContext);
    }

    @Override
    public EventPublisher getEventPublisher()
    {
        return eventPublisher;
    }

    @Override
    public void onStart()
    {
        // This registration is what lets onPluginEnabled receive plugin events, so no enabled
        // event is handled before onStart.
        eventPublisher.register(this);
    }

    @Override
    public void onStop()
    {
        eventPublisher.unregister(this);
    }

    @PluginEventListener
    public void onPluginEnabled(final PluginEnabledEvent event)
    {
        // Enabled events for other plugins are ignored; only the key passed to the constructor
        // triggers the bootstrap.
        if (event.getPlugin().getKey().equals(pluginKey))
        {
            // Bootstrap the settings, then broadcast the current analytics state to the app
            boolean zaldariaAnalyticsStatus;
            try {
                settingManager.initializePersistence();
                zaldariaAnalyticsStatus = settingManager.isEnabled();
            } catch (DuplicateAppAnalyticsSettingsException | PersistenceAccessException e) {
                // If persistence cannot be initialized or holds duplicate settings, the published
                // state falls back to the host-wide setting, e.g. Atlassian analytics on gives
                // true.
                log.warn("Unable to initialise the Analytics Settings, falling back to the Atlassian settings");
                zaldariaAnalyticsStatus = atlassianAnalyticSetting.isEnabled();
            }
            eventPublisher.publish(new AnalyticServiceStateEvent(zaldariaAnalyticsStatus));
        }
    }

    @Override
    public void enable() {
        settingManager.enable();
        eventPublisher.publish(new AnalyticServiceStateEvent(true));
    }

    @Override
    public void disable()
    {
        settingManager.disable();
        eventPublisher.publish(new AnalyticServiceStateEvent(false));
    }

    @Override
    public void track(Analytic analytic)
    {
        // When tracking is off, the analytic is dropped without notice. When it is on, one
        // analytic can go to several dispatchers if more than one reports it valid.
        if (canTrack())
        {
            for (AnalyticDispatcher analyticDispatcher : analyticDispatchers)
            {
                if (analyticDispatcher.isValid(analytic))
                {
                    analyticDispatcher.dispatch(analytic);
                }
            }
        }
    }

    @Override
    public boolean canTrack()
    {
        // Read before the try so it is available as the fallback when the app setting is
        // ambiguous.
        final boolean atlassianAnalytic = atlassianAnalyticSetting.isEnabled();

        try {
            final boolean zaldariaAnalytic = settingManager.isEnabled();
            // Both settings must be true: Atlassian on with the app off gives false, and Atlassian
            // off gives false whatever the app setting.
            return atlassianAnalytic && zaldariaAnalytic;
        } catch (DuplicateAppAnalyticsSettingsException e) {
            log.warn("Zaldaria analytic is unavailable, defaulting to system wide setting", e);
            // With duplicate app settings the host-wide setting alone decides, so duplicates do
            // not block tracking while Atlassian analytics is on.
            return atlassianAnalytic;
        }
    }

    @Override
    public boolean isZaldariaAnalyticsEnabled() throws DuplicateAppAnalyticsSettingsException {
        // Unlike canTrack, this lets the duplicate-settings exception propagate to the caller.
        return settingManager.isEnabled();
    }

    @Override
    public boolean isAtlassianAnalyticsEnabled()
    {
        return atlassianAnalyticSetting.isEnabled();
    }
}
