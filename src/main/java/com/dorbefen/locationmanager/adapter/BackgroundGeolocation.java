/*
 * Builds, once per process, the shared GoogleApiClient with the location and activity-recognition
 * APIs and the TSLocationManager that uses it, then starts connecting; the connection outcome goes
 * out as a GooglePlayServicesConnectedEvent or a log line. A second lazily built singleton holds
 * the SQLite location store and can be fetched without the adapter. An activity lifecycle counter
 * tracks how many activities are alive and posts ActivityDestroyed on the EventBus when the last
 * one goes. onDestroyService tears down location updates, geofencing and any activity-recognition
 * request together.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

/**
 * The library's adapter: it owns the GoogleApiClient, the location manager and the location store
 * that the services, the receiver and the managers reach through it.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Milliseconds between activity-recognition updates asked for in requestActivityUpdates, so 10
     * seconds.
     */
    private static final long ACTIVITY_RECOGNITION_INTERVAL = 10000;
    /**
     * Prefix that getBroadcastAction puts in front of every action name.
     */
    private static final String ACTION_PREFIX = "com.dorbefen.locationmanager.event.";

    /**
     * Also read by debugTone, which does nothing until this is set.
     */
    private static BackgroundGeolocation instance;
    private static SQLiteLocationDAO locationDAO;

    private Context context;
    private GoogleApiClient googleApiClient;
    private TSLocationManager locationManager;
    private PendingIntent activityIntent;
    /**
     * Activities created and not yet destroyed since the counter was registered; changed only by
     * ActivityCounter and read by isMainActivityActive.
     */
    private int activityCount = 0;

    /**
     * Synchronized so concurrent first calls cannot build two instances; the application context
     * is used, so the instance holds no activity, and later calls return the same instance
     * whatever context they pass.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Independent of the adapter instance, so the store can be reached before getInstance has run;
     * synchronized so only one SQLiteLocationDAO is built.
     */
    public static synchronized SQLiteLocationDAO getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new SQLiteLocationDAO(context.getApplicationContext());
        }
        return locationDAO;
    }

    /**
     * Example: "motionchange" becomes "com.dorbefen.locationmanager.event.motionchange".
     */
    public static String getBroadcastAction(String action) {
        return ACTION_PREFIX + action;
    }

    // Plays a tone only when the app is debuggable.
    public static void debugTone(int tone) {
        if (instance != null && (instance.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Plays for 500 ms at full volume on the notification stream.
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(tone, 500);
        }
    }

    /**
     * Reached only through getInstance, which passes the application context, so the cast to
     * Application below holds; only activities created after the lifecycle registration are
     * counted.
     */
    private BackgroundGeolocation(Context context) {
        this.context = context;
        // Settings are loaded first, so the objects built below and their later callbacks read the
        // stored configuration.
        Settings.load(context);
        // This adapter is registered for connection callbacks before connect() is called, so no
        // outcome is missed.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Shares the same client, so its location requests run over this connection.
        locationManager = new TSLocationManager(context, googleApiClient);
        ((Application) context).registerActivityLifecycleCallbacks(new ActivityCounter());
        // connect() returns at once; the outcome arrives later in onConnected or
        // onConnectionFailed.
        googleApiClient.connect();
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public TSLocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Asked for on each call rather than stored, handing over this adapter's context and client.
     */
    public GeofenceManager getGeofenceManager() {
        return GeofenceManager.getInstance(context, googleApiClient);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on repeat calls; the
     * intent is kept so onDestroyService can remove exactly this request.
     */
    public void requestActivityUpdates() {
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        activityIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, ACTIVITY_RECOGNITION_INTERVAL, activityIntent);
    }

    /**
     * True while at least one counted activity has been created and not destroyed.
     */
    public boolean isMainActivityActive() {
        return activityCount > 0;
    }

    public void startSchedule() {
        TSScheduleManager.getInstance().start(context);
    }

    /**
     * Starts BackgroundGeolocationService with its start extra set to true.
     */
    public void startOnBoot() {
        Intent intent = new Intent(context, BackgroundGeolocationService.class);
        intent.putExtra(BackgroundGeolocationService.startExtraKey, true);
        context.startService(intent);
    }

    /**
     * Stops location updates first, then geofencing, then activity recognition.
     */
    public void onDestroyService() {
        locationManager.stopUpdatingLocation();
        getGeofenceManager().stop();
        // Removal needs both a prior request and a connected client; activityIntent is cleared
        // either way, so a second call removes nothing.
        if (activityIntent != null && googleApiClient.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityIntent);
        }
        activityIntent = null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Subscribers learn of the connection through the EventBus rather than through this
        // adapter.
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; nothing here reconnects.
        TSLog.logger.warn(TSLog.warn("Google Play Services connection suspended: " + cause));
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only logged; the failure's resolution is not attempted here.
        TSLog.logger.error(TSLog.error("Google Play Services connection failed: " + result));
    }

    /**
     * A change of pace that the host asks BackgroundGeolocationService for, answered on its callback.
     */
    public static class ChangePaceTask {
        private boolean isMoving;
        private TSCallback callback;

        public ChangePaceTask(boolean isMoving, TSCallback callback) {
            this.isMoving = isMoving;
            this.callback = callback;
        }

        public boolean getIsMoving() { return isMoving; }
        public TSCallback getCallback() { return callback; }
    }

    /**
     * Posted when the app's last activity is destroyed.
     */
    public static class ActivityDestroyed {
    }

    /**
     * Counts creations and destructions only; the other lifecycle callbacks are empty.
     */
    private class ActivityCounter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityCount++;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Pre-decrement: with two activities alive, the first destruction leaves 1 and posts
            // nothing, the second reaches 0 and posts ActivityDestroyed.
            if (--activityCount == 0) {
                EventBus.getDefault().post(new ActivityDestroyed());
            }
        }

        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    }
}
