/*
 * An Analytics subclass whose offerToQueue reports whether each message was accepted by a
 * SafeAnalyticsClient. Transformers run on the builder, then the built message passes through the
 * interceptors, and the result of the client's offer is returned. The Builder first builds an
 * ordinary Analytics. It then reads private fields of that instance, of its AnalyticsClient and of
 * Analytics.Builder by reflection to assemble the SafeAnalyticsClient. A field that cannot be
 * found or read surfaces as an unchecked IncompatibleSegmentLibraryException.
 */
package com.segment.analytics;

import com.segment.analytics.http.SegmentService;
import com.segment.analytics.internal.AnalyticsClient;
import com.segment.analytics.internal.SafeAnalyticsClient;
import com.segment.analytics.messages.Message;
import com.segment.analytics.messages.MessageBuilder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class SafeAnalytics extends Analytics {

  private final SafeAnalyticsClient client;
  private final List<MessageTransformer> messageTransformers;
  private final List<MessageInterceptor> messageInterceptors;
  private final Log log;

  /**
   * The same client, lists and log go to super and are also kept here, because offerToQueue reads
   * them directly.
   */
  SafeAnalytics(SafeAnalyticsClient client, List<MessageTransformer> messageTransformers,
      List<MessageInterceptor> messageInterceptors, Log log) {
    super(client, messageTransformers, messageInterceptors, log);
    this.client = client;
    this.messageTransformers = messageTransformers;
    this.messageInterceptors = messageInterceptors;
    this.log = log;
  }


  /**
   * Offers a messageBuilder to the message queue.
   *
   * Returns false if the message was skipped or not accepted by the client.
   */
  public boolean offerToQueue(MessageBuilder builder) {
    // Transformers run in list order and may edit the builder; the first one returning false ends
    // processing before any Message is built.
    for (MessageTransformer messageTransformer : messageTransformers) {
      boolean shouldContinue = messageTransformer.transform(builder);
      if (!shouldContinue) {
        log.print(Log.Level.VERBOSE, "Skipping message %s.", builder);
        return false;
      }
    }
    // Building only after every transformer approves means all their edits to the builder are
    // included.
    Message message = builder.build();
    // Each interceptor receives the previous one's output, so a later interceptor sees earlier
    // replacements; a null from any of them drops the message.
    for (MessageInterceptor messageInterceptor : messageInterceptors) {
      message = messageInterceptor.intercept(message);
      if (message == null) {
        log.print(Log.Level.VERBOSE, "Skipping message %s.", builder);
        return false;
      }
    }

    // The caller gets the client's verdict unchanged, so false here can come from a skip above or
    // from the client refusing the message.
    return client.offer(message);
  }

  /**
   * The builder for {@link SafeAnalytics}, which constructs a new instance from attributes.
   *
   * See super for mandatory and optional fields.
   */
  public static Builder builder(String writeKey) {
    return new Builder(writeKey);
  }

  /** A builder that takes all necessary and optional arguments for {@link SafeAnalytics}. */
  @SuppressWarnings({"UnusedReturnValue", "Convert2Diamond"}) // Public API.
  public static class Builder extends Analytics.Builder {
    // Boxed so that null can mean never set; createClient turns null into Integer.MAX_VALUE.
    private Integer messageQueueCapacity;

    Builder(String writeKey) {
      super(writeKey);
    }

    /**
     * Sets the {@code messageQueueCapacity}, defaults to {@code Integer.MAX_VALUE} if
     * otherwise not called. {@code capacity} must be greater than 0.
     */
    public Builder messageQueueCapacity(int capacity) {
      // Zero and negatives are rejected, so 0 throws while 1 is accepted.
      if (capacity <= 0) {
        throw new IllegalArgumentException("Capacity is too small. It must be greater than zero.");
      }
      this.messageQueueCapacity = capacity;
      return this;
    }

    /**
     * Creates an {@link SafeAnalytics} client based on the current configuration.
     */
    @Override
    public SafeAnalytics build() {
      // The base build runs first so that an Analytics with its AnalyticsClient exists for the
      // reflective reads below.
      Analytics analytics = super.build();
      try {
        SafeAnalyticsClient client = createClient(getAnalyticsAttribute("client", analytics));
        List<MessageTransformer> messageTransformers = getAnalyticsBuilderAttribute("messageTransformers", this);
        List<MessageInterceptor> messageInterceptors = getAnalyticsBuilderAttribute("messageInterceptors", this);
        Log log = getAnalyticsBuilderAttribute("log", this);
        return new SafeAnalytics(client, messageTransformers, messageInterceptors, log);
      } catch (NoSuchFieldException | IllegalAccessException e) {
        throw new IncompatibleSegmentLibraryException(
            "An expected field was missing from the Analytics, AnalyticsClient or Analytics.Builder", e);
      }
    }

    private SafeAnalyticsClient createClient(AnalyticsClient original)
        throws NoSuchFieldException, IllegalAccessException {
      // The default is written back into the field, so a second build call on the same builder
      // sees the same capacity.
      if (messageQueueCapacity == null) {
        messageQueueCapacity = Integer.MAX_VALUE;
      }
      // Argument order must match the parameters of SafeAnalyticsClient.create. The generic
      // readers cast unchecked, so a field whose type differs from its parameter fails with
      // ClassCastException at this call instead of being wrapped. The original client's shutdown
      // is passed as a method reference.
      return SafeAnalyticsClient.create(
          getAnalyticsClientAttribute("service", original),
          messageQueueCapacity,
          getAnalyticsBuilderAttribute("flushQueueSize", this),
          getAnalyticsBuilderAttribute("flushIntervalInMillis", this),
          getAnalyticsClientAttribute("maximumRetries", original),
          getAnalyticsClientAttribute("maximumQueueByteSize", original),
          getAnalyticsBuilderAttribute("log", this),
          getAnalyticsBuilderAttribute("threadFactory", this),
          getAnalyticsBuilderAttribute("networkExecutor", this),
          getAnalyticsBuilderAttribute("callbacks", this),
          getAnalyticsClientAttribute("isShutDown", original),
          original::shutdown);
    }

    // Each of these three helpers fixes the class whose declared fields are searched.
    // getDeclaredField does not look in superclasses, so the field must be declared on that exact
    // class.
    private <T> T getAnalyticsAttribute(String attributeName, Analytics instance)
        throws NoSuchFieldException, IllegalAccessException {
      return getAttribute(attributeName, instance, Analytics.class);
    }

    private <T> T getAnalyticsClientAttribute(String attributeName, AnalyticsClient instance)
        throws NoSuchFieldException, IllegalAccessException {
      return getAttribute(attributeName, instance, AnalyticsClient.class);
    }

    private <T> T getAnalyticsBuilderAttribute(String attributeName, Analytics.Builder instance)
        throws NoSuchFieldException, IllegalAccessException {
      return getAttribute(attributeName, instance, Analytics.Builder.class);
    }

    private <T> T getAttribute(String attributeName, Object instance, Class target)
        throws NoSuchFieldException, IllegalAccessException {
      Field attributeField = target.getDeclaredField(attributeName);
      // Needed because the fields read here are not otherwise accessible from this class.
      attributeField.setAccessible(true);
      //noinspection unchecked
      return (T) attributeField.get(instance);
    }
  }
}
