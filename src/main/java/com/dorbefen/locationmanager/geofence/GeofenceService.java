/*
 * Handles geofencing intents on the IntentService worker thread. Errored events are logged with
 * their code and dropped. Otherwise an action label is chosen from the transition type, and the
 * triggering geofence ids are logged as one boxed entry. A fixed string, the battery level and a
 * charging flag are then added to the extras of the location taken from the event. Only enter,
 * exit and dwell transitions are posted to the default EventBus, as the GeofencingEvent itself.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives GeofencingEvent intents from Google Play Services, logs them and posts them to the EventBus.
 */
public class GeofenceService extends IntentService {
    private static final String logTag = TSGeofence.decryptString(TSGeofence.decryptStringAlt(""));

    public GeofenceService() {
        // The name passed to IntentService is used for its worker thread.
        super(TSGeofence.decryptString(TSGeofence.decryptStringAlt("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An errored event is not processed further, so handling stops after the warning.
        if (event.hasError()) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.decryptString(TSGeofence.decryptStringAlt("")) + event.getErrorCode()));
            return;
        }
        // This initial label is kept for any transition other than the three cases below.
        String action = TSGeofence.decryptString(TSGeofence.decryptStringAlt(""));
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = TSGeofence.decryptString(TSGeofence.decryptStringAlt(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = TSGeofence.decryptString(TSGeofence.decryptStringAlt(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = TSGeofence.decryptString(TSGeofence.decryptStringAlt(""));
                break;
            default:
                break;
        }
        // Collects a header, one box row per triggering geofence id and a closing string, so the
        // whole report goes out as a single info log entry.
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(TSGeofence.decryptString(TSGeofence.decryptStringAlt("")) + action));

        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(TSGeofence.decryptString(TSGeofence.decryptStringAlt("")));
        TSLog.logger.info(sb.toString());

        // Attach extra values to the triggering location's extras Bundle.
        Location location = event.getTriggeringLocation();
        // A location may have no extras, so a new Bundle is created; it is attached to the
        // location by setExtras below.
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        extras.putString(TSGeofence.decryptString(TSGeofence.decryptStringAlt("")), TSGeofence.decryptString(TSGeofence.decryptStringAlt("")));
        IntentFilter filter = new IntentFilter(TSGeofence.decryptString(TSGeofence.decryptStringAlt("")));

        // Reads the current sticky broadcast without registering a receiver.
        Intent stickyIntent = registerReceiver(null, filter);
        if (stickyIntent != null) {
            // The level is the ratio of two int extras, each defaulting to -1 when absent. For
            // example, 45 over 100 gives 0.45.
            float batteryLevel = (float) stickyIntent.getIntExtra(TSGeofence.decryptString(TSGeofence.decryptStringAlt("")), -1) / (float) stickyIntent.getIntExtra(TSGeofence.decryptString(TSGeofence.decryptStringAlt("")), -1);
            extras.putFloat(TSGeofence.decryptString(TSGeofence.decryptStringAlt("")), batteryLevel);
            int status = stickyIntent.getIntExtra(TSGeofence.decryptString(TSGeofence.decryptStringAlt("")), -1);
            // A full battery counts as charging. Any other status, or a missing one read as -1,
            // gives false.
            boolean isCharging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING || status == android.os.BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(TSGeofence.decryptString(TSGeofence.decryptStringAlt("")), isCharging);
        }
        location.setExtras(extras);

        // Posting is limited to the three known transitions, so an event that hit the default case
        // is logged but never posted.
        int transition = event.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                transition == Geofence.GEOFENCE_TRANSITION_EXIT ||
                transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            EventBus.getDefault().post(event);
        }
    }
}
