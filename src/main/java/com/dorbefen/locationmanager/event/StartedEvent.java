/*
 * Wraps a single started flag, supplied through the constructor.
 */
package com.dorbefen.locationmanager.event;

public class StartedEvent {
    public boolean started = false;
    public StartedEvent(boolean started) {
        this.started = started;
    }
}
