/*
 * Checked exception thrown by addEventListener when it is given a null listener.
 */
package com.zaldaria.analytic.event.listener;

public class MissingListenerException extends Exception {

}
