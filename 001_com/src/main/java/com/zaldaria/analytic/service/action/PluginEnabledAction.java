/*
 * Base class for a singly linked chain of steps run when the plugin is enabled, all sharing one
 * PluginEnabledContext.
 */
package com.zaldaria.analytic.service.action;

public abstract class PluginEnabledAction {
    private PluginEnabledAction nextAction;

    public final void setNextAction(PluginEnabledAction nextAction) {
        this.nextAction = nextAction;
    }

    public abstract void doAction(PluginEnabledContext pluginEnabledContext) throws PluginEnabledActionException;

    /**
     * Runs this step, then the next one recursively. An exception from any step ends the run, so
     * later steps never execute.
     */
    public void runAction(PluginEnabledContext pluginEnabledContext) throws PluginEnabledActionException {
        doAction(pluginEnabledContext);
        if (nextAction != null) {
            nextAction.runAction(pluginEnabledContext);
        }
    }
}
