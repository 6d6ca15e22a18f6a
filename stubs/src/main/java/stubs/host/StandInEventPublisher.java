// Stand-in for the host's event publisher: delivers each event synchronously, on the publishing
// thread, to every registered listener method or ListenerInvoker whose event type it is assignable to.
package stubs.host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.event.spi.ListenerInvoker;
import com.atlassian.plugin.event.PluginEventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches each event to registered listener methods by their single parameter type; a listener's
 * runtime failure is logged, and the remaining listeners still get the event. Every invoker here
 * reports no asynchronous support, so no listener is ever handed to an executor, unlike the host's
 * publisher, which can run listeners for events marked asynchronous-preferred on another thread.
 */
public class StandInEventPublisher implements EventPublisher {
    private static final Logger LOG = LoggerFactory.getLogger(StandInEventPublisher.class);

    // Keyed by listener id (the identity string of the listener object).
    private final Map<String, List<ListenerInvoker>> invokers = new LinkedHashMap<>();

    @Override
    public void publish(Object event) {
        if (event == null) {
            throw new NullPointerException("event");
        }
        List<ListenerInvoker> targets = new ArrayList<>();
        synchronized (invokers) {
            invokers.values().forEach(targets::addAll);
        }
        for (ListenerInvoker invoker : targets) {
            if (invoker.getSupportedEventTypes().stream().anyMatch(type -> type.isAssignableFrom(event.getClass()))) {
                try {
                    invoker.invoke(event);
                } catch (RuntimeException e) {
                    LOG.error("A listener failed to handle " + event.getClass().getName(), e);
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        List<ListenerInvoker> methods = new ArrayList<>();
        for (Method method : listener.getClass().getMethods()) {
            if ((method.isAnnotationPresent(EventListener.class) || method.isAnnotationPresent(PluginEventListener.class))
                    && method.getParameterCount() == 1) {
                methods.add(new MethodInvoker(listener, method));
            }
        }
        if (methods.isEmpty()) {
            throw new IllegalArgumentException("No listener methods found on " + listener.getClass().getName());
        }
        registerListenerInvokers(ObjectUtils.identityToString(listener), methods);
    }

    @Override
    public void unregister(Object listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        synchronized (invokers) {
            invokers.remove(ObjectUtils.identityToString(listener));
        }
    }

    // Registers one invoker under an id; unregister(listener) removes it when the id is that
    // listener's identity string.
    private void registerListenerInvoker(String listenerId, Optional<?> scope, ListenerInvoker invoker) {
        registerListenerInvokers(listenerId, Collections.singletonList(invoker));
    }

    private void registerListenerInvokers(String listenerId, List<ListenerInvoker> listenerInvokers) {
        synchronized (invokers) {
            invokers.put(listenerId, listenerInvokers);
        }
    }

    private static final class MethodInvoker implements ListenerInvoker {
        private final Object listener;
        private final Method method;

        MethodInvoker(Object listener, Method method) {
            this.listener = listener;
            this.method = method;
            method.setAccessible(true);
        }

        @Override
        public Set<Class<?>> getSupportedEventTypes() {
            return Collections.singleton(method.getParameterTypes()[0]);
        }

        @Override
        public void invoke(Object event) {
            try {
                method.invoke(listener, event);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Listener " + method + " failed", e.getCause());
            }
        }

        @Override
        public boolean supportAsynchronousEvents() {
            return false;
        }
    }
}
