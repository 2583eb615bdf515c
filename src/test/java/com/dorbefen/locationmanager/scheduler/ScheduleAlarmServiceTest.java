/*
 * Sends ScheduleAlarmService an alarm intent while the scheduler is off, then checks that the
 * service stops itself, leaves tracking disabled and posts no ScheduleEvent to the default
 * EventBus.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorbefen.locationmanager.settings.Settings;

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
public class ScheduleAlarmServiceTest {
    private final List<ScheduleEvent> events = new ArrayList<>();

    @Subscribe
    public void onSchedule(ScheduleEvent event) {
        events.add(event);
    }

    // With the scheduler on, the alarm stops at hidden names (see README).
    @Test
    public void alarmIsIgnoredWhileTheSchedulerIsOff() {
        EventBus.getDefault().register(this);
        // The boolean extra is set to true under the key returned by those TSScheduleManager
        // helpers.
        Intent alarm = new Intent(RuntimeEnvironment.getApplication(), ScheduleAlarmService.class)
                .putExtra(TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")), true);
        ScheduleAlarmService service = Robolectric.buildService(ScheduleAlarmService.class, alarm).create().get();

        // onHandleIntent is called directly on the created service, so the stop flag checked next
        // comes from this one call.
        service.onHandleIntent(alarm);

        assertTrue(shadowOf(service).isStoppedBySelf());
        // Tracking must still be off after the alarm has been handled.
        assertFalse(Settings.getEnabled());
        assertTrue(events.isEmpty());
    }
}
