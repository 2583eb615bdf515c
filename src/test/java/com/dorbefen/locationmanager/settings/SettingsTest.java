/*
 * Checks that Settings setters write through to the stored preferences, so a second load reads the
 * values back. It also checks that a reload after the preference file changes posts a single
 * ConfigChangeEvent and answers changed for each key.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final List<ConfigChangeEvent> changes = new ArrayList<>();

    @Subscribe
    public void onConfigChange(ConfigChangeEvent event) {
        changes.add(event);
    }

    @Test
    public void settersPersistAcrossLoad() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.load(context);
        Settings.setEnabled(true);
        Settings.setIsMoving(true);
        Settings.setSchedulerEnabled(true);

        // Reloading rereads the preferences, so the getters below prove the setters persisted
        // their values rather than only holding them in memory.
        Settings.load(context);

        assertTrue(Settings.getEnabled());
        assertTrue(Settings.getIsMoving());
        assertTrue(Settings.getSchedulerEnabled());
    }

    @Test
    public void reloadReportsTheChangedKeys() {
        Context context = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
        Settings.load(context);
        // A first load posts no change event.
        assertTrue(changes.isEmpty());

        // Two keys are changed directly in the preference file that Settings reads, with commit
        // making the write synchronous.
        context.getSharedPreferences(Settings.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("url", "http://localhost/locations").putInt("heartbeatInterval", 60).commit();
        Settings.load(context);

        // Both keys arrive in one event, not one per key; changed answers true for those two,
        // while autoSync, left untouched, answers false.
        assertEquals(1, changes.size());
        assertTrue(Settings.changed("url"));
        assertTrue(Settings.changed("heartbeatInterval"));
        assertFalse(Settings.changed("autoSync"));
        assertEquals("http://localhost/locations", Settings.getUrl());
        assertEquals(60, Settings.getHeartbeatInterval());
    }
}
