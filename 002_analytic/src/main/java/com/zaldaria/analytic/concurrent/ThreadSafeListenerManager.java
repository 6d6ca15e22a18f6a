package com.zaldaria.analytic.concurrent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Holds listeners in a copy-on-write list, so they can be registered or unregistered while
 * another thread is notifying them; a notification sees the listeners present when it started.
 */
public class ThreadSafeListenerManager<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public void unregister(T listener) {
        listeners.remove(listener);
    }

    public void clear() {
        listeners.clear();
    }

    public void forEach(Consumer<? super T> action) {
        listeners.forEach(action);
    }
}
