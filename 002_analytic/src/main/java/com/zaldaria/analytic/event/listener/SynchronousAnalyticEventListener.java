/*
 * Turns each event into a flat map of strings and hands it to a ListenerAnalyticStrategy on the
 * calling thread. handleEvent reads every declared field of the event's class and its
 * superclasses. It then keeps or drops each field according to whether its qualified key is in the
 * configured list, under INCLUDE or EXCLUDE. Finally it adds each data retrieval strategy's map,
 * whose keys overwrite field entries with the same name.
 */
package com.zaldaria.analytic.event.listener;

import com.zaldaria.analytic.dispatcher.OverrideBehaviour;
import com.zaldaria.analytic.event.customisation.DataRetrievalStrategy;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener that handles events synchronously, collecting the event's field values and any additional data
 * and passing them to the analytic strategy.
 */
public class SynchronousAnalyticEventListener implements AnalyticEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(SynchronousAnalyticEventListener.class);

    private Class<?> eventType;
    private List<String> fields;
    private OverrideBehaviour overrideBehaviour;
    private List<DataRetrievalStrategy> dataRetrievalStrategies;
    private ListenerAnalyticStrategy listenerAnalyticStrategy;

    public SynchronousAnalyticEventListener(Class<?> newEventType, List<String> newFields,
            OverrideBehaviour newOverrideBehaviour, List<DataRetrievalStrategy> newDataRetrievalStrategies,
            ListenerAnalyticStrategy newListenerAnalyticStrategy) {
        this.eventType = newEventType;
        this.fields = newFields;
        this.overrideBehaviour = newOverrideBehaviour;
        this.dataRetrievalStrategies = newDataRetrievalStrategies;
        this.listenerAnalyticStrategy = newListenerAnalyticStrategy;
    }

    public static SynchronousAnalyticEventListenerBuilder builder() {
        return new SynchronousAnalyticEventListenerBuilder();
    }

    @Override
    public Set<Class<?>> getSupportedEventTypes() {
        return Stream.of(eventType)
                .collect(Collectors.toSet());
    }

    @Override
    public void invoke(Object event) {
        handleEvent(event);
    }

    @Override
    public boolean supportAsynchronousEvents() {
        return false;
    }

    @Override
    public void handleEvent(Object event) {

        Map<String, String> analyticData = new HashMap<>();

        // Keys take the form com.example.PageEvent_title: the declaring class's full name, an
        // underscore, then the field name.
        Map<String, String> fields = getAllFieldsAndValues(event, event.getClass());

        if (fields != null) {

            // Any behaviour other than INCLUDE, including null, is treated as exclusion.
            if (overrideBehaviour == OverrideBehaviour.INCLUDE) {
                analyticData = determineFieldsToInclude(fields, true);
            } else {
                analyticData = determineFieldsToInclude(fields, false);
            }
        }

        for (DataRetrievalStrategy strategy : dataRetrievalStrategies) {
            // Strategies run in list order, so a later key replaces an earlier strategy's key or a
            // field entry. A strategy that returns null makes putAll throw.
            analyticData.putAll(strategy.getData(event));
        }

        listenerAnalyticStrategy.buildAnalytic(analyticData);
    }



    /**
     * Collects every declared field, including private and static ones, from this class and each
     * superclass. Field values are converted with String.valueOf, so a null value
     * is reported as "null".
     */
    private Map<String, String> getAllFieldsAndValues(Object event, Class baseEvent) {

        List<Field> baseFields = Arrays.asList(baseEvent.getDeclaredFields());

        Map<String, String> fields = new HashMap<>();

        for (Field field : baseFields) {

            try {
                field.setAccessible(true);
                // Keys name the declaring class, so a field hidden by a same-named subclass field
                // still appears, under a different key.
                fields.put(baseEvent.getName().concat("_" + field.getName()), String.valueOf(field.get(event)));
            } catch (IllegalAccessException e) {
                LOG.error("An error occurred whilst trying to get data from an eventType to report to analytics. Please log an issue with Zaldaria Support.", e);
            }
        }

        // Object.class is an instance of Object, so this test is true only when superClass is
        // Object, and the walk stops before reading Object itself.
        Class superClass = baseEvent.getSuperclass();

        // walk up the hierarchy until Object is reached
        if (superClass != null && !superClass.isInstance(Object.class)) {
            // Superclass keys carry a different class name, so merging them never overwrites a
            // subclass entry.
            fields.putAll(getAllFieldsAndValues(event, superClass));
        }

        return fields;
    }

    private Map<String, String> determineFieldsToInclude(Map<String, String> fields, boolean include) {

        Map<String, String> analyticData = new HashMap<>();

        for (Map.Entry<String, String> entry : fields.entrySet()) {

            // For example, with the list [com.example.PageEvent_title], INCLUDE keeps only that
            // key and EXCLUDE keeps every other key. An empty list under INCLUDE gives an empty
            // map.
            boolean fieldShouldBeTracked = (this.fields.contains(entry.getKey()) == include);

            if (fieldShouldBeTracked) {
                analyticData.put(entry.getKey(), entry.getValue());
            }

        }

        return analyticData;
    }
}
