/*
 * Signals that the analytic service is running or stopped; listener registration follows this
 * flag.
 */
package com.zaldaria.analytic.event;

public class AnalyticServiceStateEvent {

    private boolean running;

    public AnalyticServiceStateEvent(boolean newRunning) {
        this.running = newRunning;
    }

    public boolean isRunning() {
        return running;
    }
}
