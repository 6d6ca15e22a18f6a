package com.segment.analytics.internal;

import com.segment.analytics.Callback;
import com.segment.analytics.Log;
import com.segment.analytics.http.SegmentService;
import com.segment.analytics.messages.Message;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An {@link AnalyticsClient} whose message queue is bounded, so {@link #offer(Message)} returns
 * false once the queue is full. It shares the shut-down flag of the client it replaces and also
 * shuts that client down.
 */
public class SafeAnalyticsClient extends AnalyticsClient {

  private final AtomicBoolean isShutDown;
  private final Runnable originalShutdown;

  SafeAnalyticsClient(LinkedBlockingQueue<Message> messageQueue, SegmentService service, int flushQueueSize,
      long flushIntervalInMillis, int maximumRetries, int maximumQueueByteSize, Log log,
      ThreadFactory threadFactory, ExecutorService networkExecutor, List<Callback> callbacks,
      AtomicBoolean isShutDown, Runnable originalShutdown) {
    super(messageQueue, service, flushQueueSize, flushIntervalInMillis, maximumRetries, maximumQueueByteSize,
        log, threadFactory, networkExecutor, callbacks, isShutDown);
    this.isShutDown = isShutDown;
    this.originalShutdown = originalShutdown;
  }

  public static SafeAnalyticsClient create(SegmentService service, int messageQueueCapacity, int flushQueueSize,
      long flushIntervalInMillis, int maximumRetries, int maximumQueueByteSize, Log log,
      ThreadFactory threadFactory, ExecutorService networkExecutor, List<Callback> callbacks,
      AtomicBoolean isShutDown, Runnable originalShutdown) {
    return new SafeAnalyticsClient(new LinkedBlockingQueue<>(messageQueueCapacity), service, flushQueueSize,
        flushIntervalInMillis, maximumRetries, maximumQueueByteSize, log, threadFactory, networkExecutor,
        callbacks, isShutDown, originalShutdown);
  }

  /**
   * Shuts this client down first, which sends what was queued over the shared network executor.
   * The original client only stops when it finds the shared flag unset, so the flag is cleared
   * once for its shutdown, which sets it again.
   */
  @Override
  public void shutdown() {
    boolean running = !isShutDown.get();
    super.shutdown();
    if (running && isShutDown.compareAndSet(true, false)) {
      originalShutdown.run();
    }
  }
}
