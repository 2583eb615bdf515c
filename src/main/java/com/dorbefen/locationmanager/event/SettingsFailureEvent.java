/*
 * Pairs a setting key with a message describing a failure for that key.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public String key;
    public String message;

    public SettingsFailureEvent(String key, String message) {
        this.key = key;
        this.message = message;
    }
}
