package com.zaldaria.analytic.event.listener;

import com.zaldaria.analytic.dispatcher.OverrideBehaviour;
import com.zaldaria.analytic.event.customisation.DataRetrievalStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * The field and strategy lists are handed to the built listener by reference. Calling a setter
 * again after build changes that listener too.
 */
public class SynchronousAnalyticEventListenerBuilder {

    private Class<?> eventType;
    private List<String> fieldNames;
    private OverrideBehaviour overrideBehaviour;
    private List<DataRetrievalStrategy> strategies;
    private ListenerAnalyticStrategy listenerAnalyticStrategy;


    public SynchronousAnalyticEventListenerBuilder() {
        this.fieldNames = new ArrayList<>();
        this.overrideBehaviour = OverrideBehaviour.INCLUDE;
        this.strategies = new ArrayList<>();
    }

    /**
     * Mandatory, defaults to nothing. Adds the eventType type that the listener is to register itself with on the event publisher
     * @param newEventType The eventType for the listener (e.g. PageCreateEvent.class)
     * @return The builder for chaining
     */
    public SynchronousAnalyticEventListenerBuilder withTypeOfEvent(Class<?> newEventType) {
        this.eventType = newEventType;

        return this;
    }

    /**
     * Optional, defaults to nothing. Adds data field / properties to retrieve to the analytic from the event being listened to
     * @param newFieldNames The list of fields to be retrieved, if absent will not report any field if the behaviour is include
     * @return The builder for chaining
     */
    public SynchronousAnalyticEventListenerBuilder withFieldsFromEvent(List<String> newFieldNames) {
        // Replaces, not appends: only the last call's names are kept. A null list throws
        // NullPointerException.
        this.fieldNames.clear();
        this.fieldNames.addAll(newFieldNames);

        return this;
    }

    /**
     * Optional, defaults to INCLUDE. Defines the behaviour of whether certain fields should be included or excluded from the
     * analytics being reported.
     * @param newOverrideBehaviour The override behaviour (INCLUDE / EXCLUDE)
     * @return The builder for chaining
     */
    public SynchronousAnalyticEventListenerBuilder withOverrideBehaviour(OverrideBehaviour newOverrideBehaviour) {
        this.overrideBehaviour = newOverrideBehaviour;

        return this;
    }

    /**
     * Optional, defaults to nothing. Provides any additional data to the analytics that is not available in the base data from the event
     * @param newStrategies The list of strategies to be used to retrieve additional data from the event
     * @return The builder for chaining
     */
    public SynchronousAnalyticEventListenerBuilder withOptionalDataRetrievalStrategies(List<DataRetrievalStrategy> newStrategies) {
        // Replaces, not appends. Strategies are applied in list order, so later ones win on
        // duplicate keys.
        this.strategies.clear();
        this.strategies.addAll(newStrategies);

        return this;
    }

    /**
     * Mandatory, defaults to nothing. Gives the service strategy to report the data
     * @param newListenerAnalyticStrategy The service used to report the data
     * @return The builder for chaining
     */
    public SynchronousAnalyticEventListenerBuilder withListenerAnalyticStrategy(ListenerAnalyticStrategy newListenerAnalyticStrategy) {
        this.listenerAnalyticStrategy = newListenerAnalyticStrategy;

        return this;
    }

    /**
     * Builds the synchronous analytic listener, validates the data, or throws an illegal state exception
     * @return The newly created customised listener
     */
    public SynchronousAnalyticEventListener build() {

        // Only these three are required. With empty field and strategy lists, the listener reports
        // nothing under INCLUDE.
        if(eventType == null || overrideBehaviour == null || listenerAnalyticStrategy == null) {
            throw new IllegalStateException("Unable to create a listener without eventType, overrideBehaviour or listenerAnalyticStrategy");
        }

        return new SynchronousAnalyticEventListener(eventType, fieldNames, overrideBehaviour, strategies, listenerAnalyticStrategy);
    }
}
