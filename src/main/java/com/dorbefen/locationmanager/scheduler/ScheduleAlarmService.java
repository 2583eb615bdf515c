/*
 * Handles each scheduler alarm intent. It reads the on/off flag the alarm carries, stores it in
 * Settings, books the next alarm from the current time, starts or stops
 * BackgroundGeolocationService to match, and posts a ScheduleEvent. If Settings report the
 * scheduler off, it logs a warning and stops before doing any of this.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * A service that is called when a scheduled alarm event occurs.
 */

public class ScheduleAlarmService extends IntentService
{
    public static String alarmAction = TSScheduleManager.decrypt(TSScheduleManager.decryptFallback(""));

    public ScheduleAlarmService()
    {
        super(TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing extra reads as false, which takes the stop branch below.
        Boolean enabled = intent.getBooleanExtra(TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")), false);
        BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        // Loaded before the scheduler check and the setEnabled and getEnabled calls, which read
        // and write these settings.
        Settings.load(getApplicationContext());

        if (!Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(TSScheduleManager.decrypt(TSScheduleManager.decryptFallback(""))));
            stopSelf();
            return;
        }

        TSLog.logger.info(TSLog.header(TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")) + enabled));

        Settings.setEnabled(enabled);

        // Books the following alarm, passing the enabled state just stored.
        TSScheduleManager.getInstance().scheduleAlarm(getApplicationContext(), Calendar.getInstance(Locale.US), Settings.getEnabled());

        Intent locationServiceIntent = new Intent(this, BackgroundGeolocationService.class);
        if (enabled) {
            // startService is skipped when isRunning reports the service already up.
            if (!BackgroundGeolocationService.isRunning()) {
                startService(locationServiceIntent);
            }
        } else {
            // The moving flag is cleared along with stopping the service.
            Settings.setIsMoving(false);
            stopService(locationServiceIntent);
        }

        EventBus.getDefault().post(new ScheduleEvent(enabled));
    }
}
