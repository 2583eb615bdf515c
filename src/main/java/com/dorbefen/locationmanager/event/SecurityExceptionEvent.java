/*
 * Carries a caught SecurityException and an action code; TSLocationManager posts action 0 when
 * starting updates fails.
 */
package com.dorbefen.locationmanager.event;

public class SecurityExceptionEvent {
    public SecurityException exception;
    public int action;

    public SecurityExceptionEvent(SecurityException exception, int action) {
        this.exception = exception;
        this.action = action;
    }
}
