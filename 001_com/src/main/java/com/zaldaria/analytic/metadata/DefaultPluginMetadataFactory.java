/*
 * Builds a fresh PluginMetadata on each create call from three live lookups: the support
 * entitlement number of this plugin's license, the plugin's own version and the host application's
 * version. The plugin's version comes from asking the plugin accessor for the plugin whose key the
 * license manager reports. Nothing is cached here, so each call reflects the current license and
 * versions.
 */
package com.zaldaria.analytic.metadata;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultPluginMetadataFactory implements PluginMetadataFactory {
    private final PluginAccessor pluginAccessor;
    private final PluginLicenseManager pluginLicenseManager;
    private final ApplicationProperties applicationProperties;

    @Autowired
    public DefaultPluginMetadataFactory(@ComponentImport PluginAccessor pluginAccessor,
                                        @ComponentImport PluginLicenseManager pluginLicenseManager,
                                        ApplicationProperties applicationProperties) {
        this.pluginAccessor = pluginAccessor;
        this.pluginLicenseManager = pluginLicenseManager;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public PluginMetadata create() {
        String sen = getSupportEntitlementNumber();
        String pluginVersion = pluginAccessor.getPlugin(pluginLicenseManager.getPluginKey())
                .getPluginInformation().getVersion();
        String platformVersion = applicationProperties.getVersion();
        return new PluginMetadata(sen, pluginVersion, platformVersion);
    }

    private String getSupportEntitlementNumber() {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        // Both the license and its support entitlement number are optional, and if either is
        // absent the fixed NO_SEN marker is returned instead of null.
        if (license.isDefined() && license.get().getSupportEntitlementNumber().isDefined()) {
            return license.get().getSupportEntitlementNumber().get();
        }
        return "NO_SEN";
    }
}
