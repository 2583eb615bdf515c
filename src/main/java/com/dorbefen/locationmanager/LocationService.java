package com.dorbefen.locationmanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {
    private static final String TAG = Constants.decrypt(Constants.decryptAlt(""));
    private static final float MINIMUM_ACCURACY = 1000.0F;

    public static final String EVENT_LOCATION   = Constants.decrypt(Constants.decryptAlt(""));
    public static final String EVENT_STOP_TIMEOUT  = Constants.decrypt(Constants.decryptAlt(""));
    public static final String EVENT_HEARTBEAT  = Constants.decrypt(Constants.decryptAlt(""));
    public static final String EVENT_WATCH_POSITION = Constants.decrypt(Constants.decryptAlt(""));

    public static final int LOCATION_REQUEST_CODE       = 1;
    public static final int HEARTBEAT_REQUEST_CODE      = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE   = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    public LocationService() {
        super(Constants.decrypt(Constants.decryptAlt("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (!Settings.isLoaded()) {
            TSLog.logger.warn(TSLog.warn(Constants.decrypt(Constants.decryptAlt(""))));
            int requestCode = 0;
            if (action.toLowerCase().contains(Constants.decrypt(Constants.decryptAlt("")))) {
                requestCode = LocationService.LOCATION_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))) {
                requestCode = LocationService.WATCH_POSITION_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt(""))) ) {
                requestCode = LocationService.STOP_TIMEOUT_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))) {
                requestCode = LocationService.HEARTBEAT_REQUEST_CODE;
            }

            PendingIntent pi = PendingIntent.getService(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decrypt(Constants.decryptAlt("")));
            alarmManager.cancel(pi);
            stopSelf();
            return;
        }

        if (!Settings.isValid(getApplicationContext())) {
            stopSelf();
        }

        if (action.toLowerCase().contains(Constants.decrypt(Constants.decryptAlt("")))
                || action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))
                ) {
            onLocation(intent);
        } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt(""))) )  {
            onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))) {
            onHeartbeat(intent);
        }
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decrypt(Constants.decryptAlt(""))));
        stopSelf();
    }

    private void onLocation(Intent intent) {
        if (LocationResult.hasResult(intent)) {
            final StringBuffer sb = new StringBuffer();
            sb.append(TSLog.header(Constants.decrypt(Constants.decryptAlt(""))+intent.getAction()));

            Integer requestId = null;
            String action = intent.getAction();
            if (action != null) {
                String[] parts = action.split(Constants.decrypt(Constants.decryptAlt("")));
                if (parts.length > 1) {
                    requestId = Integer.valueOf(parts[1]);
                }
            }

            LocationResult result = LocationResult.extractResult(intent);

            Bundle metaData = LocationService.getMetaData(this);
            Float batteryLevel = metaData.getFloat(Constants.decrypt(Constants.decryptAlt("")));
            Boolean isCharging = metaData.getBoolean(Constants.decrypt(Constants.decryptAlt("")));

            for (Location location : result.getLocations()) {
                Bundle extras = location.getExtras();
                if (extras == null) {
                   extras = new Bundle();
                }

                if (requestId != null) {
                    extras.putInt(Constants.decrypt(Constants.decryptAlt("")), requestId);
                }
                extras.putFloat(Constants.decrypt(Constants.decryptAlt("")), batteryLevel);
                extras.putBoolean(Constants.decrypt(Constants.decryptAlt("")), isCharging);
                extras.putString(Constants.decrypt(Constants.decryptAlt("")), UUID.randomUUID().toString());
                sb.append(TSLog.boxRow(Constants.decrypt(Constants.decryptAlt(""))+location.toString()));
                location.setExtras(extras);
            }
            TSLog.logger.debug(sb.toString());

            if (requestId != null) {
                EventBus.getDefault().post(new SingleLocationResult(requestId, result.getLastLocation()));
            } else if (Constants.decrypt(Constants.decryptAlt("")).equalsIgnoreCase(action)) {
                // watchPosition
                EventBus.getDefault().post(new WatchPositionResult(result.getLastLocation()));
            } else {
                // ordinary location-service.
                EventBus.getDefault().post(result);
            }
        }
    }

    public static Bundle getMetaData(Context context) {
        Bundle bundle = new Bundle();

        boolean isCharging  = false;
        float batteryLevel  = -1;
        IntentFilter filter = new IntentFilter(Constants.decrypt(Constants.decryptAlt("")));
        Intent batteryIntent = context.registerReceiver(null, filter);

        if (batteryIntent != null && batteryIntent.hasExtra(Constants.decrypt(Constants.decryptAlt(""))) ) {
            int level = batteryIntent.getIntExtra(Constants.decrypt(Constants.decryptAlt("")), -1);
            int scale = batteryIntent.getIntExtra(Constants.decrypt(Constants.decryptAlt("")), -1);
            batteryLevel = (float) level / (float) scale;

            int status = batteryIntent.getIntExtra(Constants.decrypt(Constants.decryptAlt("")), -1);
            isCharging = (
                    status == android.os.BatteryManager.BATTERY_STATUS_CHARGING
                    || status == android.os.BatteryManager.BATTERY_STATUS_FULL
            );
        }

        bundle.putFloat(Constants.decrypt(Constants.decryptAlt("")), batteryLevel);
        bundle.putBoolean(Constants.decrypt(Constants.decryptAlt("")), isCharging);

        return bundle;
    }

    private void onHeartbeat(Intent intent) {
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }

        TSLog.logger.debug(Constants.decrypt(Constants.decryptAlt("")));

        EventBus.getDefault().post(new HeartbeatEvent());
    }

    private void onStopTimeout(Intent intent) {
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }

        TSLog.logger.debug("");

        EventBus.getDefault().post(new StopTimeoutEvent());
    }
}
