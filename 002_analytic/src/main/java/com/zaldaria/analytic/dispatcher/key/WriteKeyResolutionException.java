package com.zaldaria.analytic.dispatcher.key;

/**
 * Exception thrown when the write key cannot be determined.
 */
public class WriteKeyResolutionException extends Exception {
}
