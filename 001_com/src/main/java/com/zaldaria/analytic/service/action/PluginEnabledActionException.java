/*
 * Checked wrapper that carries the cause of a failed plugin-enabled step.
 */
package com.zaldaria.analytic.service.action;

public class PluginEnabledActionException extends Exception {
    public PluginEnabledActionException(Throwable cause) {
        super(cause);
    }
}
