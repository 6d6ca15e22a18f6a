// Stand-in for the host's API (no registry serves it): only the members this project calls.
package com.atlassian.cache;

public interface CachedReference<V> {
    V get();

    void reset();
}
