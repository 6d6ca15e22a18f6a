/*
 * Immutable value holding the support entitlement number, the plugin version and the host platform
 * version; only code in this package can create one.
 */
package com.zaldaria.analytic.metadata;

/**
 * Holds metadata about the plugin.  That currently includes SEN, plugin version, and platform version.
 */
public class PluginMetadata
{

    private final String pluginVersion;
    private final String platformVersion;
    private final String supportEntitlementNumber;

    /**
     * Package-private so instances come from the factory; note the argument order puts the SEN
     * first, unlike the field order.
     */
    PluginMetadata(final String supportEntitlementNumber, final String pluginVersion, final String platformVersion)
    {
        this.pluginVersion = pluginVersion;
        this.platformVersion = platformVersion;
        this.supportEntitlementNumber = supportEntitlementNumber;
    }

    public String getSupportEntitlementNumber()
    {
        return supportEntitlementNumber;
    }

    public String getVersion() {
        return pluginVersion;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }
}
