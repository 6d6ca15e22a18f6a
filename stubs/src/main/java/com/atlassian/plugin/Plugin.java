// Stand-in for the host's API (no registry serves it): only the members this project calls.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    PluginInformation getPluginInformation();
}
