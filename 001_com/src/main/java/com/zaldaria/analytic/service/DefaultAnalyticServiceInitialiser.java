/*
 * Assembles the start-up sequence run when the plugin is enabled, as a chain of three actions
 * linked through setNextAction and returned by its head. The order is fixed: setting
 * initialisation, then dispatcher set-up, then publishing of the service state, so publishing
 * comes last in the chain. It holds the same setting managers, publisher and dispatcher set that
 * DefaultAnalyticService uses, so the actions work on the service's own objects rather than
 * copies.
 */
package com.zaldaria.analytic.service;

import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.service.action.AnalyticDispatcherPluginEnabledAction;
import com.zaldaria.analytic.service.action.InitialiseSettingPluginEnabledAction;
import com.zaldaria.analytic.service.action.PluginEnabledAction;
import com.zaldaria.analytic.service.action.PublishServiceStatePluginEnabledAction;
import com.zaldaria.analytic.setting.zaldaria.ZaldariaAnalyticSettingManager;
import com.zaldaria.analytic.setting.atlassian.AtlassianAnalyticSettingManager;
import com.zaldaria.analytic.setting.persistence.AnalyticSettingPersistenceStrategy;
import com.atlassian.event.api.EventPublisher;

import java.util.Set;

class DefaultAnalyticServiceInitialiser {

    private final AnalyticSettingPersistenceStrategy persistenceStrategy;
    private final ZaldariaAnalyticSettingManager zaldariaAnalyticSettingManager;
    private final AtlassianAnalyticSettingManager atlassianAnalyticSetting;
    private final EventPublisher eventPublisher;
    /**
     * This is the same set instance the service passed in, so the dispatchers set up here are the
     * ones track later uses.
     */
    private Set<AnalyticDispatcher> analyticDispatchers;


    DefaultAnalyticServiceInitialiser(AnalyticSettingPersistenceStrategy persistenceStrategy,
                                             ZaldariaAnalyticSettingManager zaldariaAnalyticSettingManager,
                                             AtlassianAnalyticSettingManager atlassianAnalyticSetting,
                                             EventPublisher eventPublisher,
                                             Set<AnalyticDispatcher> analyticDispatchers) {
        this.persistenceStrategy = persistenceStrategy;
        this.zaldariaAnalyticSettingManager = zaldariaAnalyticSettingManager;
        this.atlassianAnalyticSetting = atlassianAnalyticSetting;
        this.eventPublisher = eventPublisher;
        this.analyticDispatchers = analyticDispatchers;
    }

    /**
     * Builds a new chain on every call, and the caller runs it by calling runAction on the
     * returned head.
     */
    PluginEnabledAction setupPluginEnabledActions(){
        PluginEnabledAction initialiseSettings = new InitialiseSettingPluginEnabledAction(persistenceStrategy,
                zaldariaAnalyticSettingManager,
                atlassianAnalyticSetting);
        PluginEnabledAction dispatcherSetup = new AnalyticDispatcherPluginEnabledAction(analyticDispatchers);
        PluginEnabledAction publishServiceState = new PublishServiceStatePluginEnabledAction(eventPublisher);

        initialiseSettings.setNextAction(dispatcherSetup);
        dispatcherSetup.setNextAction(publishServiceState);
        return initialiseSettings;
    }
}
