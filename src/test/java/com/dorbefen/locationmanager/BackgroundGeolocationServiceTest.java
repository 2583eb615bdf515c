/*
 * Drives one service start from boot through to its self-stop under Robolectric, with the test
 * subscribed to the default EventBus so posted events land in a list in posting order. The start
 * intent is taken from the shadow application rather than built by hand, so it carries whatever
 * extras startOnBoot set. The assertions then check the first and last events, the shadow's stop
 * flag and the logger's error level.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Test
    public void startWithoutLicenceKeyReportsFailureAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);

        BackgroundGeolocation.getInstance(app, null).startOnBoot();
        Intent start = shadowOf(app).getNextStartedService();
        // The start flag must be true, showing the intent came from a start request and not some
        // other command.
        assertTrue(start.getBooleanExtra(BackgroundGeolocationService.startExtraKey, false));

        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, start)
                .create().startCommand(0, 1).get();

        // The settings failure must be the first event posted, and a StartedEvent with started
        // false the last.
        assertTrue(events.get(0) instanceof SettingsFailureEvent);
        StartedEvent started = (StartedEvent) events.get(events.size() - 1);
        assertFalse(started.started);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Error logging is expected to be off once this run has finished.
        assertFalse(TSLog.logger.isErrorEnabled());
    }
}
