/*
 * Builds a metadata snapshot from three sources: the plugin version through the plugin accessor,
 * the host version through the application properties, and the SEN from the current license. Each
 * call to create queries these services again, so the result reflects their state at that moment.
 */
package com.zaldaria.analytic.metadata;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

class PluginMetadataFactory
{

    private final PluginAccessor pluginAccessor;
    private final PluginLicenseManager pluginLicenseManager;
    private final ApplicationProperties applicationProperties;

    PluginMetadataFactory(
            final PluginAccessor pluginAccessor,
            final PluginLicenseManager pluginLicenseManager,
            final ApplicationProperties applicationProperties)
    {
        this.pluginAccessor = pluginAccessor;
        this.pluginLicenseManager = pluginLicenseManager;
        this.applicationProperties = applicationProperties;
    }

    PluginMetadata create() {
        final String sen = getSupportEntitlementNumber();
        // The plugin key comes from the license manager, so the version read is that of the plugin
        // owning the license.
        final String pluginVersion = pluginAccessor.getPlugin(pluginLicenseManager.getPluginKey()).getPluginInformation().getVersion();
        final String platformVersion = applicationProperties.getVersion();
        return new PluginMetadata(sen, pluginVersion, platformVersion);
    }

    private String getSupportEntitlementNumber()
    {
        final Option<PluginLicense> license = pluginLicenseManager.getLicense();
        if (license.isDefined() && license.get().getSupportEntitlementNumber().isDefined())
        {
            return license.get().getSupportEntitlementNumber().get();
        }
        else
        {
            // Fallback when no license is present or the license has no SEN, so an unlicensed
            // install reports "NO_SEN".
            return "NO_SEN";
        }
    }

}
