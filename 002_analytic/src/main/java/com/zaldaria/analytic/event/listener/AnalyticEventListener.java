/*
 * An event-system listener invoker that also lets callers hand it an event directly.
 */
package com.zaldaria.analytic.event.listener;

import com.atlassian.event.spi.ListenerInvoker;

public interface AnalyticEventListener extends ListenerInvoker {

    void handleEvent(Object event);
}
