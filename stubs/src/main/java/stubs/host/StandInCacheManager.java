// Stand-in for the host's cache manager, on one node: one reference per name, loaded from its
// supplier on first get() and again after reset().
package stubs.host;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CachedReference;
import com.atlassian.cache.Supplier;

import java.util.HashMap;
import java.util.Map;

public class StandInCacheManager implements CacheManager {
    private final Map<String, CachedReference<?>> references = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <V> CachedReference<V> getCachedReference(Class<?> owningClass, String name,
                                                                  Supplier<V> supplier, CacheSettings settings) {
        // Keyed by name alone, ignoring owningClass and settings, whereas the host's cache manager
        // qualifies the name with the owning class and applies the settings.
        return (CachedReference<V>) references.computeIfAbsent(name, key -> new Reference<>(supplier));
    }

    private static final class Reference<V> implements CachedReference<V> {
        private final Supplier<V> supplier;
        private V value;
        private boolean loaded;

        Reference(Supplier<V> supplier) {
            this.supplier = supplier;
        }

        @Override
        public synchronized V get() {
            if (!loaded) {
                value = supplier.get();
                loaded = true;
            }
            return value;
        }

        @Override
        public synchronized void reset() {
            loaded = false;
            value = null;
        }
    }
}
