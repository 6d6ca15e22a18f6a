/*
 * Tests PluginMetadataProvider against mocks for the plugin accessor, the licence manager and the
 * host properties. The licence event registry is a mock whose calls are forwarded to a
 * StandInEventPublisher, so a published PluginLicenseChangeEvent reaches whatever the provider
 * registered. The constructor fixes the key "plugin.key", no licence, plugin version 2.1.0 and
 * host version 9.4.0. licence() swaps in a licence with a chosen SEN. The second test calls
 * afterPropertiesSet before publishing so the provider is listening, and calls destroy to stop it.
 */
package com.zaldaria.analytic.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.util.Option;
import com.zaldaria.analytic.TestHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import stubs.host.StandInEventPublisher;

class PluginMetadataProviderTest {

    private final StandInEventPublisher licenceEvents = new StandInEventPublisher();
    private final PluginLicenseManager licenceManager = mock(PluginLicenseManager.class);
    private final PluginAccessor plugins = mock(PluginAccessor.class);
    private final ApplicationProperties host = mock(ApplicationProperties.class);
    private final PluginLicenseEventRegistry registry;
    private final PluginMetadataProvider provider;

    PluginMetadataProviderTest() {
        // This default answer serves every method of the mock: "register" adds the argument to
        // licenceEvents, and any other call removes it.
        registry = mock(PluginLicenseEventRegistry.class, (invocation) -> {
            if (invocation.getMethod().getName().equals("register")) {
                licenceEvents.register(invocation.getArgument(0));
            } else {
                licenceEvents.unregister(invocation.getArgument(0));
            }
            return null;
        });
        doReturn("plugin.key").when(licenceManager).getPluginKey();
        // The provider starts with no licence at all, and the first test expects it to report that
        // as NO_SEN.
        doReturn(Option.none()).when(licenceManager).getLicense();
        doReturn(TestHost.plugin("plugin.key", "2.1.0")).when(plugins).getPlugin("plugin.key");
        doReturn("9.4.0").when(host).getVersion();
        provider = new PluginMetadataProvider(plugins, licenceManager, host, registry);
    }

    /**
     * Later getLicense calls return a mock licence whose SEN is sen; a provider that read earlier
     * metadata keeps it until it is refreshed.
     */
    private void licence(Option<String> sen) {
        PluginLicense licence = mock(PluginLicense.class);
        doReturn(sen).when(licence).getSupportEntitlementNumber();
        doReturn(Option.some(licence)).when(licenceManager).getLicense();
    }

    @Test
    void metadataHasTheSenOrNoSenAndBothVersions() {
        PluginMetadata metadata = provider.get();
        assertEquals(List.of("NO_SEN", "2.1.0", "9.4.0"),
                List.of(metadata.getSupportEntitlementNumber(), metadata.getVersion(), metadata.getPlatformVersion()));
        // A licence without a SEN gives the same NO_SEN as no licence. A new provider is built
        // because the first one still holds what it read.
        licence(Option.none());
        assertEquals("NO_SEN", new PluginMetadataProvider(plugins, licenceManager, host, registry).get()
                .getSupportEntitlementNumber());
    }

    @Test
    void licenceChangeRefreshesAndNotifiesEveryListenerUntilDestroyed() {
        List<String> calls = new CopyOnWriteArrayList<>();
        provider.afterPropertiesSet();
        // This listener throws, yet the expected calls show that the next listener still runs and
        // already sees SEN-123. So the metadata is refreshed before listeners are notified, and
        // one failure does not stop the rest.
        provider.register(() -> {
            calls.add("failing");
            throw new IllegalStateException("listener failure");
        });
        provider.register(() -> calls.add(provider.get().getSupportEntitlementNumber()));
        assertEquals("NO_SEN", provider.get().getSupportEntitlementNumber());

        licence(Option.some("SEN-123"));
        licenceEvents.publish(new PluginLicenseChangeEvent());
        assertEquals(List.of("failing", "SEN-123"), calls);

        // After destroy a licence change reaches no listener, so calls stays at 2 and the held SEN
        // stays SEN-123.
        provider.destroy();
        licence(Option.some("SEN-456"));
        licenceEvents.publish(new PluginLicenseChangeEvent());
        assertEquals(2, calls.size());
        assertEquals("SEN-123", provider.get().getSupportEntitlementNumber());
    }
}
