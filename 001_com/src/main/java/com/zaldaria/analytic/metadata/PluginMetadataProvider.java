package com.zaldaria.analytic.metadata;

import com.zaldaria.analytic.concurrent.ThreadSafeListenerManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;

import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Extracts the plugin meta-data from the host platform.
 * <p>
 * Registers an event listener to expose updates of the plugin's metadata to its users (via the
 * {@link UpdateListener} callback interface).
 */
@Named
@Singleton
@Component
public class PluginMetadataProvider implements InitializingBean, DisposableBean {
    private static final Logger LOG = LoggerFactory.getLogger(
            PluginMetadataProvider.class);

    private final PluginMetadataFactory pluginMetadataFactory;
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private final ThreadSafeListenerManager<UpdateListener> listeners = new ThreadSafeListenerManager<>();
    /**
     * Volatile so that metadata written on the license event thread is seen by readers on other
     * threads. It stays null until the first get() or license change.
     */
    private volatile PluginMetadata pluginMetadata;

    /**
     * Class constructor
     * @param pluginMetadataFactory
     * @param pluginLicenseEventRegistry
     */
    @Autowired
    public PluginMetadataProvider(PluginMetadataFactory pluginMetadataFactory,
                                  @ComponentImport PluginLicenseEventRegistry pluginLicenseEventRegistry) {
        this.pluginMetadataFactory = pluginMetadataFactory;
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
    }

    /**
     * Creates the provider with a {@link DefaultPluginMetadataFactory}.
     * @param pluginAccessor
     * @param pluginLicenseManager
     * @param applicationProperties
     * @param pluginLicenseEventRegistry
     * @deprecated
     */
    @Deprecated
    public PluginMetadataProvider(PluginAccessor pluginAccessor,
                                  PluginLicenseManager pluginLicenseManager,
                                  ApplicationProperties applicationProperties,
                                  @ComponentImport PluginLicenseEventRegistry pluginLicenseEventRegistry) {
        this.pluginMetadataFactory = new DefaultPluginMetadataFactory(pluginAccessor, pluginLicenseManager,
                applicationProperties);
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
    }

    /**
     * On license updates, update the local {@link #pluginMetadata} reference.
     * @param event license change event object
     */
    @EventListener
    public void handleEvent(PluginLicenseChangeEvent event) {
        // The cache is refreshed before listeners are notified, so a listener that calls get()
        // sees the new metadata.
        pluginMetadata = pluginMetadataFactory.create();

        // An exception from one listener is logged and does not stop the remaining listeners from
        // being called.
        listeners.forEach(listener -> {
            try {
                listener.onPluginMetadataUpdate();
            } catch (Exception e) {
                LOG.error("There was an exception thrown trying to execute PluginMetadataProvider.UpdateListener.",
                        e);
            }
        });
    }

    /**
     * Clears the listeners and unregisters itself from the {@link PluginLicenseEventRegistry} instance.
     */
    public void destroy()
    {
        listeners.clear();
        // Once unregistered, license changes no longer reach handleEvent.
        pluginLicenseEventRegistry.unregister(this);
    }

    /**
     * Registers itself with the {@link PluginLicenseEventRegistry} instance.
     */
    public void afterPropertiesSet()
    {
        // Without this registration handleEvent never runs, and the cached metadata keeps whatever
        // was first computed.
        pluginLicenseEventRegistry.register(this);
    }

    /**
     * Registers a new listener.
     * @param listener the listener to register
     */
    public void register(final UpdateListener listener)
    {
        listeners.register(listener);
    }

    /**
     * Deregisters a registered listener.
     * @param listener the listener to deregister
     */
    public void unregister(final UpdateListener listener)
    {
        listeners.unregister(listener);
    }

    /**
     * Returns the plugin metadata. Will try to use cache, but in case of missing metadata will try to compute
     * it and cache the result.
     * @return metadata cache instance
     */
    public PluginMetadata get(){
        // The check and the store are not atomic, so concurrent first calls may each create
        // metadata; the last one stored stays cached.
        if(pluginMetadata != null) {
            return pluginMetadata;
        } else { // if the plugin metadata hasn't been loaded yet generate it now.
            pluginMetadata = pluginMetadataFactory.create();
            return pluginMetadata;
        }
    }

    /**
     * Optional callback interface for yielding data updates.
     */
    public interface UpdateListener {
        /**
         * Called on plugin meta-data updates
         */
        void onPluginMetadataUpdate();
    }
}
