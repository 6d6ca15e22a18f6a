// Stand-in for the host's API (no registry serves it): only the members this project calls.
// The stand-in cache is on one node, so remote and replication settings change nothing.
package com.atlassian.cache;

public class CacheSettingsBuilder {
    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings();
    }
}
