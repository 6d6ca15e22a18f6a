/*
 * Unchecked exception that carries a message and an underlying cause, so callers need not declare
 * it.
 */
package com.segment.analytics;

/** Incompatible Segment Library Exception. */
public class IncompatibleSegmentLibraryException extends RuntimeException {

    public IncompatibleSegmentLibraryException(String message, Throwable cause) {
        super(message, cause);
    }
}
