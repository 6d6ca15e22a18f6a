// Stand-in for the host's API (no registry serves it): only the members this project calls.
package com.atlassian.plugin;

public class PluginInformation {
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
