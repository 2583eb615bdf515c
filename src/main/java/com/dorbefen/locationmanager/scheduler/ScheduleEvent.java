/*
 * Carries one flag, enabled, as the payload of a schedule event.
 */
package com.dorbefen.locationmanager.scheduler;

public class ScheduleEvent {
    public boolean enabled;

    public ScheduleEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
