// Stand-in for the host's API (no registry serves it): only the members this project calls.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
