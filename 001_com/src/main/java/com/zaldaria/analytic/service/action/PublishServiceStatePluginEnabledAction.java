/*
 * Announces at plugin start whether analytics is on. It publishes an AnalyticServiceStateEvent
 * carrying the context's flag and then logs the outcome.
 */
package com.zaldaria.analytic.service.action;

import com.zaldaria.analytic.event.AnalyticServiceStateEvent;
import com.atlassian.event.api.EventPublisher;

import org.apache.log4j.Logger;

public class PublishServiceStatePluginEnabledAction extends PluginEnabledAction {
    private static final Logger LOG = Logger.getLogger(PublishServiceStatePluginEnabledAction.class);
    private final EventPublisher eventPublisher;

    public PublishServiceStatePluginEnabledAction(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void doAction(PluginEnabledContext pluginEnabledContext) {
        // The flag comes from an earlier step in the chain. If no earlier step set it, the
        // context's default of false is published, so this step must be chained after the one that
        // decides the flag.
        boolean analyticsEnabled = pluginEnabledContext.isAnalyticsEnabled();
        eventPublisher.publish(new AnalyticServiceStateEvent(analyticsEnabled));

        String message = analyticsEnabled ?
                "Zaldaria analytics has been enabled"
                : "Zaldaria analytics has not been enabled";
        LOG.warn(message);
    }
}
