/*
 * Caches a plugin metadata snapshot, rebuilds it when a license change event arrives, and then
 * notifies the registered update listeners. Spring calls afterPropertiesSet, which subscribes the
 * provider to the license event registry, and destroy, which drops the listeners and unsubscribes.
 * get builds the snapshot lazily on first use. The volatile field lets readers on other threads
 * see a snapshot written by the event handler.
 */
package com.zaldaria.analytic.metadata;

import com.zaldaria.analytic.concurrent.ThreadSafeListenerManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Object that is responsible for publishing the static metadata available to a plugin such as the plugin version.
 */
@Named
@Singleton
@ExportAsService({InitializingBean.class, DisposableBean.class})
public class PluginMetadataProvider implements InitializingBean, DisposableBean
{

    private final static Logger LOG = LoggerFactory.getLogger(PluginMetadataProvider.class);

    private final PluginMetadataFactory pluginMetadataFactory;
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    // Listeners added through register and removed through unregister; handleEvent notifies them
    // only after it has replaced the snapshot.
    private final ThreadSafeListenerManager<UpdateListener> listeners = new ThreadSafeListenerManager<>();

    private volatile PluginMetadata pluginMetadata;

    @Inject
    public PluginMetadataProvider(
            final PluginAccessor pluginAccessor,
            final PluginLicenseManager pluginLicenseManager,
            final ApplicationProperties applicationProperties,
            final PluginLicenseEventRegistry pluginLicenseEventRegistry)
    {
        this.pluginMetadataFactory = new PluginMetadataFactory(pluginAccessor, pluginLicenseManager, applicationProperties);
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
    }

    @EventListener
    public void handleEvent(final PluginLicenseChangeEvent event) {
        // The snapshot is rebuilt before any listener is notified, so a listener that calls get
        // sees the new license data.
        this.pluginMetadata = pluginMetadataFactory.create();
        listeners.forEach(listener -> {
            try
            {
                listener.onPluginMetadataUpdate();
            }
            catch (Exception e)
            {
                // A failure in one listener is logged and swallowed, so the remaining listeners
                // are still notified and the exception does not reach the event source.
                LOG.error("There was an exception thrown trying to execute PluginMetadataProvider.UpdateListener.", e);
            }
        });
    }

    @Override
    public void destroy() {
        listeners.clear();
        pluginLicenseEventRegistry.unregister(this);
    }

    @Override
    public void afterPropertiesSet() {
        pluginLicenseEventRegistry.register(this);
    }

    public void register(final UpdateListener listener) {
        listeners.register(listener);
    }

    public void unregister(final UpdateListener listener) {
        listeners.unregister(listener);
    }

    public PluginMetadata get() {
        // The first call builds the snapshot with the factory; later calls return the cached one
        // until a license change replaces it.
        if (pluginMetadata != null) return pluginMetadata;
        this.pluginMetadata = pluginMetadataFactory.create();
        return this.pluginMetadata;
    }

    public interface UpdateListener
    {
        public void onPluginMetadataUpdate();
    }

}
