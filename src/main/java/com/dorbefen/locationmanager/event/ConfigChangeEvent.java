/*
 * Posted by Settings.load when a reload finds changed values; carries the application context.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

public class ConfigChangeEvent {
    private Context context;

    public ConfigChangeEvent(Context context) {
        this.context = context;
    }

    public Context getContext() { return context; }
}
