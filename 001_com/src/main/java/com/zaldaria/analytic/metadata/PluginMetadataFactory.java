package com.zaldaria.analytic.metadata;

/**
 * A factory which creates a new {@link PluginMetadata} copy on every call to {@link #create()}
 */
public interface PluginMetadataFactory {
    /**
     * Creates a new {@link PluginMetadata} copy on every call.
     * @return a new instance of the plugin metadata copy
     */
    PluginMetadata create();
}
