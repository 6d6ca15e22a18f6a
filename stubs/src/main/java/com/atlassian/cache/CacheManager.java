// Stand-in for the host's API (no registry serves it): only the members this project calls.
package com.atlassian.cache;

public interface CacheManager {
    <V> CachedReference<V> getCachedReference(Class<?> owningClass, String name, Supplier<V> supplier,
                                              CacheSettings settings);
}
