/*
 * Initialises each injected analytic dispatcher when the plugin is enabled, as one step in a chain
 * of PluginEnabledAction steps. It neither reads nor changes the shared context.
 */
package com.zaldaria.analytic.service.action;

import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.dispatcher.AnalyticDispatcherInitialisationException;

import java.util.Set;

import org.apache.log4j.Logger;

public class AnalyticDispatcherPluginEnabledAction extends PluginEnabledAction {
    private static final Logger LOG = Logger.getLogger(AnalyticDispatcherPluginEnabledAction.class);
    private Set<AnalyticDispatcher> analyticDispatchers;

    public AnalyticDispatcherPluginEnabledAction(Set<AnalyticDispatcher> analyticDispatchers) {
        this.analyticDispatchers = analyticDispatchers;
    }

    @Override
    public void doAction(PluginEnabledContext pluginEnabledContext) throws PluginEnabledActionException {
        // Dispatchers are initialised in the set's iteration order. The first failure is logged
        // and rethrown, so later dispatchers stay uninitialised and runAction skips every
        // following action. An empty set does nothing.
        for (AnalyticDispatcher dispatcher : analyticDispatchers) {
            try {
                dispatcher.initialise();
            } catch (AnalyticDispatcherInitialisationException e) {
                LOG.warn("Unable to initialise " + dispatcher + " Caused by " + e);
                throw new PluginEnabledActionException(e);
            }
        }
    }
}
