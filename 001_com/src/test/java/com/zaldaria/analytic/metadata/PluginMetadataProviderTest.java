/*
 * Checks that a PluginMetadataProvider built directly from the host services and one built from a
 * DefaultPluginMetadataFactory give the same support entitlement number, plugin version and host
 * version. When no licence is present, the number reads "NO_SEN". After afterPropertiesSet
 * registers the provider with the licence event registry, a PluginLicenseChangeEvent rebuilds the
 * metadata from the licence now present and notifies the registered update listeners. A listener
 * that throws does not stop the next one from being called.
 */
package com.zaldaria.analytic.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.util.Option;
import com.zaldaria.analytic.TestHost;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PluginMetadataProviderTest {

    /**
     * Puts the three values in a fixed order, so two metadata objects can be compared as one list.
     */
    private static List<String> values(PluginMetadata metadata) {
        return List.of(metadata.getSupportEntitlementNumber(), metadata.getVersion(), metadata.getPlatformVersion());
    }

    @Test
    void bothConstructorsGiveTheSameMetadataAndALicenceChangeRefreshesIt() {
        PluginAccessor plugins = mock(PluginAccessor.class);
        PluginLicenseManager licences = mock(PluginLicenseManager.class);
        ApplicationProperties host = mock(ApplicationProperties.class);
        PluginLicenseEventRegistry registry = mock(PluginLicenseEventRegistry.class);
        doReturn("plugin.key").when(licences).getPluginKey();
        // Option.none() leaves the plugin unlicensed, which the first assertion expects to show as
        // "NO_SEN".
        doReturn(Option.none()).when(licences).getLicense();
        doReturn(TestHost.plugin("plugin.key", "3.0.1")).when(plugins).getPlugin("plugin.key");
        doReturn("10.0").when(host).getVersion();

        PluginMetadataProvider deprecated = new PluginMetadataProvider(plugins, licences, host, registry);
        PluginMetadataProvider provider = new PluginMetadataProvider(
                new DefaultPluginMetadataFactory(plugins, licences, host), registry);
        assertEquals(List.of("NO_SEN", "3.0.1", "10.0"), values(deprecated.get()));
        assertEquals(values(deprecated.get()), values(provider.get()));

        provider.afterPropertiesSet();
        // Mockito checks that afterPropertiesSet registered this provider with the registry.
        verify(registry).register(provider);
        AtomicInteger updates = new AtomicInteger();
        provider.register(() -> {
            throw new IllegalStateException("listener failure");
        });
        provider.register(updates::incrementAndGet);
        PluginLicense licence = mock(PluginLicense.class);
        doReturn(Option.some("SEN-9")).when(licence).getSupportEntitlementNumber();
        // The licence appears only after the provider was built, so "SEN-9" can come only from the
        // refresh in handleEvent.
        doReturn(Option.some(licence)).when(licences).getLicense();
        provider.handleEvent(new PluginLicenseChangeEvent());
        assertEquals("SEN-9", provider.get().getSupportEntitlementNumber());
        // The throwing listener was registered first, yet the counting one still ran exactly once.
        assertEquals(1, updates.get());
    }
}
