// Stand-in for the host's API (no registry serves it): only the members this project calls.
package com.atlassian.event.spi;

import java.util.Set;

public interface ListenerInvoker {
    Set<Class<?>> getSupportedEventTypes();

    void invoke(Object event);

    boolean supportAsynchronousEvents();
}
