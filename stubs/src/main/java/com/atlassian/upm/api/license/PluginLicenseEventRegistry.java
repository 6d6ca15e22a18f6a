// Stand-in for the host's API (no registry serves it): only the members this project calls.
package com.atlassian.upm.api.license;

public interface PluginLicenseEventRegistry {
    void register(Object listener);

    void unregister(Object listener);
}
