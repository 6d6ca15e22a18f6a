package com.segment.analytics;

/** Exception for an invalid queue capacity. */
public class InvalidQueueCapacityException extends Exception {

    /**
     * A checked exception, so any method that throws it must declare it.
     */
    public InvalidQueueCapacityException(String message) {
        super(message);
    }
}
