/*
 * Runs an Android service that switches location tracking between a moving and a stationary state.
 * It is driven by activity-recognition results, provider changes, configuration changes and
 * pace-change tasks, all arriving over the default EventBus. onStartCommand checks the app's key
 * (only for non-debuggable builds), registers for events and starts tracking once the Google API
 * client is connected. Moving-to-stationary changes wait on a stop-timer alarm, and stationary
 * periods arm a repeating heartbeat alarm; both alarms target LocationService. isMoving, started,
 * stopTimerStart and the pending single-location requests are state shared by applyMovingState and
 * the timer methods.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.util.StringDecryptor;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundGeolocationService extends Service {
    /**
     * Assigned in onStartCommand and cleared in releaseResources; isRunning reports whether it is
     * non-null.
     */
    private static BackgroundGeolocationService instance;

    public static final String startExtraKey    = Constants.decrypt(Constants.decryptAlt(""));
    public static final String stopExtraKey     = Constants.decrypt(Constants.decryptAlt(""));

    private static final String heartbeatKey    = Constants.decrypt(Constants.decryptAlt(""));

    private static final String settingsKey     = Constants.decrypt(Constants.decryptAlt(""));
    private static final String hashKey         = Constants.decrypt(Constants.decryptAlt(""));
    private static final String failureKey      = Constants.decrypt(Constants.decryptAlt(""));

    private boolean verified = false;

    // State
    private BackgroundGeolocation geolocation;

    private Integer configuredInterval = null;
    private Boolean enabled = false;
    private Boolean started = false;
    /**
     * Null means undetermined. startTracking and MotionChangeCallback.error reset it to null, so
     * the next non-null value passed to applyMovingState differs from it and causes a full
     * transition rather than a plain position fetch.
     */
    private Boolean isMoving = null;
    /**
     * Records whether startForeground is in effect, so onConfigChange only starts or stops the
     * notification when the setting actually differs from the current state.
     */
    private Boolean foregroundActive = false;
    /**
     * Taken from the latest onStartCommand call and reused as the notification id passed to
     * startForeground.
     */
    private int startId;

    /**
     * Kept so cancelStopTimer and onStopTimeout can cancel the alarm armed by startStopTimer.
     */
    private PendingIntent stopTimerIntent = null;

    /**
     * Time at which the stop-timer was started (0 when no stop-timer is running).
     */
    private long stopTimerStart = 0;

    /**
     * The last good location recorded when the stop-timer was started.
     */
    private Location lastGoodLocation = null;

    /**
     * Deadline after which onActivityRecognitionResult stops the service; for 30 configured
     * minutes it is now plus 1,800,000 ms.
     */
    private Date stopAfterDate;

    /**
     * {@link SingleLocationRequest} reference for change-provider event.
     */
    private SingleLocationRequest providerChangeRequest;

    /**
     * {@link SingleLocationRequest} reference for change-pace motion
     */
    private SingleLocationRequest motionChangeRequest;

    /**
     * {@link SingleLocationRequest} reference for a current-position request.
     */
    private SingleLocationRequest currentPositionRequest;

    /**
     * The Intent which started the service
     */
    private Intent startIntent;

    /**
     * onDestroy clears any pending callbacks and messages on it when it is non-null.
     */
    private Handler handler = null;

    private Boolean destroyed = false;


    /**
     * Static method to test if our service is active (onStartCommand has been called and the service
     * has not been destroyed since).
     */
    public static boolean isRunning() {
        // True from the first onStartCommand until releaseResources runs, even if the key check
        // then stops the service.
        return !(instance == null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the key check so isRunning reflects the call even when the service stops
        // itself right away.
        BackgroundGeolocationService.instance = this;

        // A null intent reaches a START_STICKY service that the system restarts; a substitute
        // intent with one boolean extra is built so getInstance always receives an intent.
        if (intent == null) {
            intent = new Intent();
            intent.putExtra(Constants.decrypt(Constants.decryptAlt("")), true);
        }

        Context context = this.getApplicationContext();
        // Assigned before any early return, because stopSelf leads to onDestroy, and
        // releaseResources calls geolocation.onDestroyService.
        this.geolocation = BackgroundGeolocation.getInstance(context, intent);
        // Debuggable builds skip the key check. On failure, logging is switched off, a
        // StartedEvent(false) is posted and START_NOT_STICKY keeps the system from restarting the
        // service.
        if (!isDebuggable(context) && !verifyAppSignature(context)) {
            TSLog.setLogLevel(0);
            EventBus.getDefault().post(new StartedEvent(false));
            stopSelf();
            return START_NOT_STICKY;
        }
        TSLog.logger.info( TSLog.header(Constants.decrypt(Constants.decryptAlt(""))));

        this.startIntent = intent;
        this.startId = startId;

        EventBus bus = EventBus.getDefault();
        // onStartCommand can run many times for one service instance; the isRegistered check under
        // the bus lock avoids a second register, which EventBus rejects with an exception.
        synchronized(bus) {
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
        }

        if (Settings.getForegroundService()) {
            this.startForegroundNotification();
        }

        // With a connected client tracking starts now. While the client is connecting,
        // onGooglePlayServicesConnected starts it later. In any other client state nothing here
        // starts tracking.
        GoogleApiClient googleApiClient = geolocation.getGoogleApiClient();
        if (googleApiClient.isConnected()) {
            this.startTracking();
        } else if (googleApiClient.isConnecting()) {
            TSLog.logger.info(TSLog.info(Constants.decrypt(Constants.decryptAlt(""))));
        }
        // With stopOnTerminate the system is told not to recreate the service after killing it;
        // otherwise it restarts with a null intent.
        return (Settings.getStopOnTerminate()) ? START_NOT_STICKY : START_STICKY;
    }
    /**
     * Once Google Play Services is connected, start tracking.
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGooglePlayServicesConnected(GooglePlayServicesConnectedEvent event) {
        TSLog.logger.info(TSLog.notice(Constants.decrypt(Constants.decryptAlt(""))));
        // Runs on the posting thread, so tracking can start from whichever thread delivered the
        // connection event.
        startTracking();
    }

    /**
     * Sets started, which applyMovingState requires, and resets isMoving to null. Because of that
     * reset, setMovingState with the persisted value always takes the full transition path: a
     * motion-change position fetch plus a heartbeat start or cancel.
     */
    private void startTracking() {
        // Reset isMoving to undetermined state when service starts
        Settings.setEnabled(true);
        this.enabled = true;
        this.started = true;
        this.isMoving = null;
        // Re-create our geofences.
        geolocation.getGeofenceManager().start();
        // Request activity recognition updates.
        geolocation.requestActivityUpdates();
        // Kick the location service into action with the persisted moving state
        setMovingState(Settings.getIsMoving());
        // Handle stopAfterElapsedMinutes
        int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
        if (stopAfterElapsedMinutes > 0) {
            // Example: 60 minutes gives a deadline of now plus 3,600,000 ms.
            this.stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
        }
        // Broadcast startup event.
        EventBus.getDefault().post(new StartedEvent(true));
    }

    /**
     * If the service is running in a foreground-process, we need to present a persistent notification to user
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startForegroundNotification() {
        TSLog.logger.info(TSLog.ok(Constants.decrypt(Constants.decryptAlt(""))));
        // Set first so onConfigChange sees the foreground state even while the notification is
        // still being built.
        this.foregroundActive = true;
        Context context = this.getApplicationContext();

        PackageManager pm = this.getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();
        int smallIconId = this.getNotificationIcon();

        String title = Settings.getNotificationTitle();
        // An empty configured title falls back to the application label from the PackageManager.
        if (title.isEmpty()) {
            title = pm.getApplicationLabel(ai).toString();
        }
        String color = Settings.getNotificationColor();
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());

        // Tapping the notification opens the app's launch activity; FLAG_UPDATE_CURRENT reuses one
        // PendingIntent with request code 0.
        PendingIntent notifyPI = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());
        builder.setSmallIcon(smallIconId);

        // Color applies only from Lollipop on. Color.parseColor throws IllegalArgumentException
        // for a string it cannot parse.
        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(Color.parseColor(color));
        }
        builder.setContentIntent(notifyPI);

        Notification notification = buildNotification(builder);
        // These flags keep the notification from being swiped away or cleared while the service
        // runs in the foreground.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE |Notification.FLAG_ONGOING_EVENT;

        // Uses startId as the notification id, so the id follows whichever start request last
        // enabled the foreground state.
        startForeground(startId, notification);
    }

    /**
     * Stop the foreground-service
     */
    private void stopForegroundNotification() {
        TSLog.logger.info(TSLog.off(Constants.decrypt(Constants.decryptAlt(""))));
        this.foregroundActive = false;
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Handle Notification API deprecations
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification(NotificationCompat.Builder builder) {
        // Builder.build exists from Jelly Bean on; older platforms use the earlier getNotification
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } // else
        return builder.getNotification();
    }

    /**
     * Starts the stop-timer alarm.
     */
    private void startStopTimer() {
        TSLog.logger.info(TSLog.notice(Constants.decrypt(Constants.decryptAlt(""))));

        // Cancels any earlier timer first, so at most one stop alarm is pending. This also clears
        // lastGoodLocation, which is why the location is recorded after this call.
        this.cancelStopTimer();

        // Record the last valid known location.
        Location lastLocation = geolocation.getLocationManager().getLastGoodLocation();
        // When the manager has no good location, the field stays null from the cancel above.
        if (lastLocation != null) {
            this.lastGoodLocation = lastLocation;
        }

        BackgroundGeolocation.debugTone(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE);  // <-- DEBUG sound

        // stopTimerStart being non-zero is what marks the timer as running for
        // onActivityRecognitionResult and cancelStopTimer.
        this.stopTimerStart = System.currentTimeMillis();
        Calendar futureDate = Calendar.getInstance();
        futureDate.setTimeInMillis(this.stopTimerStart);
        // Example: a stop timeout of 5 sets the alarm 5 minutes after stopTimerStart; the value is
        // cast to int minutes.
        futureDate.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(Constants.decrypt(Constants.decryptAlt("")));
        // FLAG_CANCEL_CURRENT replaces any PendingIntent with the same request code and intent, so
        // only the newest alarm can fire.
        stopTimerIntent = PendingIntent.getService(this, LocationService.STOP_TIMEOUT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decrypt(Constants.decryptAlt("")));
        // From Marshmallow, setExactAndAllowWhileIdle lets the alarm fire during Doze. On KitKat
        // and later, setExact avoids the batching that plain set applies there. Before KitKat, set
        // was already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, futureDate.getTimeInMillis(), stopTimerIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureDate.getTimeInMillis(), stopTimerIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureDate.getTimeInMillis(), stopTimerIntent);
        }
    }

    private void cancelStopTimer() {
        // The alarm is cancelled only while a timer is recorded, but the timer fields are reset on
        // every call.
        if ((this.stopTimerStart > 0) && (stopTimerIntent != null)) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decrypt(Constants.decryptAlt("")));
            alarmManager.cancel(stopTimerIntent);

            TSLog.logger.debug("");

            // A cancel while moving means motion resumed before the timeout, which the debug tone
            // signals.
            if (this.isMovingState()) {
                BackgroundGeolocation.debugTone(ToneGenerator.TONE_SUP_PIP);
            }
        }
        this.lastGoodLocation = null;
        this.stopTimerStart = 0;
    }

    /**
     * Create the PendingIntent for LocationService used by the heartbeat alarm.
     */
    private PendingIntent getHeartbeatIntent() {
        // The same component, action and request code each time give an equal PendingIntent, so
        // cancelHeartbeat matches the alarm set by startHeartbeat.
        Intent intent = new Intent(this.getApplicationContext(), LocationService.class);
        intent.setAction(Constants.decrypt(Constants.decryptAlt("")));
        return PendingIntent.getService(this.getApplicationContext(), LocationService.HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancel our heartbeat-intent
     */
    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(Constants.decrypt(Constants.decryptAlt(""))));
        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decrypt(Constants.decryptAlt("")));
        alarmManager.cancel(getHeartbeatIntent());
    }

    /**
     * Set an android alarm to periodically fire our "heartbeat" event
     * @param seconds interval in seconds
     */
    private void startHeartbeat(Integer seconds) {
        // The guard reads the configured interval, not the argument. With heartbeat disabled it
        // returns without cancelling an already armed heartbeat.
        int heartbeatInterval = Settings.getHeartbeatInterval();
        if (heartbeatInterval <= 0) {
            return;
        }
        // Clears the previous repeating alarm so a changed interval does not leave two heartbeats
        // running.
        this.cancelHeartbeat();

        TSLog.logger.info(TSLog.on(Constants.decrypt(Constants.decryptAlt("")) + seconds + Constants.decrypt(Constants.decryptAlt(""))));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Example: 60 seconds puts the first trigger one minute from now and repeats every 60,000
        // ms.
        calendar.add(Calendar.SECOND, seconds);
        long triggerAtMillis = calendar.getTimeInMillis();
        long intervalMillis = seconds * 1000;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decrypt(Constants.decryptAlt("")));
        // On KitKat and later, setRepeating is inexact, so heartbeats may drift from the requested
        // interval.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalMillis, getHeartbeatIntent());
    }

    /**
    * This Service can react in realtime to updates to Settings.
    */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Start/Stop foreground service.
        if (Settings.changed(Constants.decrypt(Constants.decryptAlt("")))) {
            // Runs on an EventBus background thread. The foreground notification is toggled only
            // when the setting and foregroundActive disagree.
            boolean foregroundService = Settings.getForegroundService();
            if (foregroundService && !this.foregroundActive) {
                this.startForegroundNotification();
            } else if (!foregroundService && this.foregroundActive) {
                this.stopForegroundNotification();
            }
        }
        // If the heartbeat interval changes and we're in stationary mode, reset the timer.
        if (Settings.changed(Constants.decrypt(Constants.decryptAlt("")))) {
            // The heartbeat only runs while stationary, because applyMovingState cancels it on
            // entering the moving state, so a new interval is applied only then.
            if (!Settings.getIsMoving()) {
                int heartbeatInterval = Settings.getHeartbeatInterval();
                if (heartbeatInterval > 0) {
                    this.startHeartbeat(heartbeatInterval);
                }
            }
        }
        if (Settings.changed(Constants.decrypt(Constants.decryptAlt("")))) {
            int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
            if (stopAfterElapsedMinutes > 0) {
                // The new deadline counts from the time of the change, not from when tracking
                // started.
                this.stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
            }
        }
    }

    /**
     * Stop-timeout elapsed.  Change to the stationary state.
     * @param event
     */
    @Subscribe(threadMode=ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        // Cancels the alarm and clears the timer fields itself. When setMovingState then reaches
        // cancelStopTimer, stopTimerStart is already 0 and no second cancel runs.
        TSLog.logger.debug(TSLog.notice(Constants.decrypt(Constants.decryptAlt(""))));

        AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decrypt(Constants.decryptAlt("")));
        alarmManager.cancel(stopTimerIntent);

        this.stopTimerIntent = null;
        this.stopTimerStart = 0;
        this.lastGoodLocation = null;
        setMovingState(false);
    }

    private void stopSelfNow() {
        this.stopSelf();
    }

    private void clearState() {
    }

    private boolean isMovingState() {
        // An undetermined state counts as stationary for transition checks.
        return (isMoving != null) ? isMoving : false;
    }

    /**
     * Handle a start request: re-request activity recognition updates.
     * @param bundle
     */
    private void handleStart(Bundle bundle) {
        TSLog.logger.info(TSLog.header(Constants.decrypt(Constants.decryptAlt(""))));

        this.clearState();

        // Request activity recognition updates.
        geolocation.requestActivityUpdates();

        if (Settings.getIsMoving()) {
        }
    }

    /**
     * Stop the service and detection/tracking
     * @param bundle
     */
    private void handleStop(Bundle bundle) {
        TSLog.logger.info(TSLog.off(Constants.decrypt(Constants.decryptAlt(""))));

        // Persists the stationary state before stopping, so the next startTracking starts from
        // stationary.
        Settings.setIsMoving(false);

        this.stopSelf();
    }

    private void handleToggle(Bundle bundle) {
        // Posts a Bundle describing the toggle on the bus before acting. A false value stops the
        // service; a true value is only logged.
        boolean enabled = bundle.getBoolean(Constants.decrypt(Constants.decryptAlt("")));
        Bundle event = new Bundle();
        event.putString(Constants.decrypt(Constants.decryptAlt("")), Constants.decrypt(Constants.decryptAlt("")));
        event.putBoolean(Constants.decrypt(Constants.decryptAlt("")), enabled);
        event.putBoolean(Constants.decrypt(Constants.decryptAlt("")), true);
        EventBus.getDefault().post(event);
        if (!enabled) {
            TSLog.logger.info( TSLog.off(Constants.decrypt(Constants.decryptAlt("")) + bundle));
            handleStop(bundle);
        } else {
            TSLog.logger.info( TSLog.on(Constants.decrypt(Constants.decryptAlt("")) + bundle));
        }
    }

    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        // Nothing is done while every provider is off.
        if (event.isAnyProviderEnabled()) {
            TSLocationManager tsLocationManager = geolocation.getLocationManager();

            // Cancels the earlier provider-change request so only one is outstanding at a time.
            if (providerChangeRequest != null) {
                tsLocationManager.cancelRequest(providerChangeRequest);
            }
            providerChangeRequest = tsLocationManager.getCurrentPosition(SingleLocationRequest.ACTION_PROVIDER_CHANGE);

            // If the moving state is still undetermined, for example after a failed motion-change
            // fetch, the persisted state is applied again.
            if (isMoving == null) {
                setMovingState(Settings.getIsMoving());
            }
        }
    }

    /**
     * Handle an incoming ActivityRecognitionResult event from Google Play Services
     * @param result
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult result) {
        // Runs on an EventBus background thread and ignores results while Settings reports an
        // invalid context.
        if (!Settings.isValid(getApplicationContext())) { return; }

        DetectedActivity detectedActivity   = result.getMostProbableActivity();
        String activityName                 = StringDecryptor.getString(detectedActivity.getType());

        int confidence                      = detectedActivity.getConfidence();

        TSLog.logger.debug(activityName + Constants.decrypt(Constants.decryptAlt("")) + confidence + Constants.decrypt(Constants.decryptAlt("")));

        // If an upcoming event is past the elapsedTime when we should stop, then stop.
        if (this.stopAfterDate != null) {
            // Uses the result's own timestamp, so a result whose time is past the deadline stops
            // the service and clears the deadline.
            Date eventDate = new Date(result.getTime());
            if (eventDate.after(this.stopAfterDate)) {
                TSLog.logger.debug(TSLog.notice(Constants.decrypt(Constants.decryptAlt(""))));
                this.stopAfterDate = null;
                stopSelf();
                return;
            }
        }

        // If the main activity is gone and stopOnTerminate is set, stop the service.
        if (!geolocation.isMainActivityActive() && Settings.getStopOnTerminate()) {
            this.stopSelf();
            return;
        }

        boolean wasMoving = this.isMovingState();
        // Moving means the most probable activity type is in the configured trigger set. Example:
        // if the trigger set lacks STILL and the state was moving, a STILL result makes
        // toStationary true.
        boolean isMoving    = Settings.getTriggerActivities().contains(detectedActivity.getType());
        boolean toMoving = !wasMoving && isMoving;
        boolean toStationary = wasMoving && !isMoving;
        boolean otherTransition = false;

        // With stop detection disabled, a moving state is never ended by an activity result.
        if (Settings.getDisableStopDetection() && wasMoving && !isMoving) {
            return;
        }

        // Moving -> stationary: start the stop-timer instead of changing state right away.
        long stopTimeout = Settings.getStopTimeout();
        // The first stationary result, with a positive timeout and no timer running, starts the
        // stop timer and returns, so the state stays moving until the alarm fires.
        if (toStationary && (stopTimeout > 0) && (this.stopTimerStart == 0))
        {
            TSLog.logger.info(TSLog.notice(Constants.decrypt(Constants.decryptAlt("")) + stopTimeout + Constants.decrypt(Constants.decryptAlt(""))));

            this.startStopTimer();
            return;
        // Still stationary while the stop-timer runs: wait for it to expire.
        } else if (!isMoving && (stopTimerStart > 0)) {
            long elapsed = (System.currentTimeMillis() - stopTimerStart);
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsed);
            TSLog.logger.debug(TSLog.info(Constants.decrypt(Constants.decryptAlt("")) + stopTimeout + Constants.decrypt(Constants.decryptAlt("")) + elapsedMinutes));
            return;
        } else {
            // Reached on a moving result, or when the timeout is 0. In that second case a
            // toStationary result falls through and switches to stationary at once.
            this.cancelStopTimer();
        }
        if (toMoving || toStationary || otherTransition) {
            // A transition below the confidence threshold is ignored, but any stop timer has
            // already been cancelled above. Example: a minimum of 75 drops a result with
            // confidence 60.
            if (confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
                setMovingState(isMoving);
            }
        }
    }

    /**
     * Start/stop location-services listeners to handle changing between stationary <-> moving states
     * @param value
     */
    private void setMovingState(Boolean value) {
        this.applyMovingState(value, null);
    }

    /**
     * Start/stop location-services listeners to handle changing between stationary <-> moving states
     * @param value
     */
    private void applyMovingState(Boolean value, @Nullable BackgroundGeolocation.ChangePaceTask task) {
        // Before startTracking sets started, every call returns here; a ChangePaceTask then gets
        // no callback.
        if (!this.started || !Settings.isValid(getApplicationContext())) { return; }

        TSLog.logger.info(TSLog.notice(Constants.decrypt(Constants.decryptAlt(""))+this.isMoving+Constants.decrypt(Constants.decryptAlt(""))+value));

        // Cancel previous motion-change request in progress.
        TSLocationManager locationManager = geolocation.getLocationManager();
        // Cancels outstanding motion-change and current-position requests, so only the newest
        // request reports to its callback.
        if (motionChangeRequest != null) {
            locationManager.cancelRequest(motionChangeRequest);
        }
        // Cancel previous current-position request in progress.
        if (currentPositionRequest != null) {
            locationManager.cancelRequest(currentPositionRequest);
        }

        // State unchanged: just fetch the current position.
        if (value == this.isMoving) {
            currentPositionRequest = locationManager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, new PaceChangeCallback(task));
            return;
        }
        // Continuous updates are stopped before the switch; the motion-change fetch below is what
        // resumes tracking.
        locationManager.stopUpdatingLocation();

        this.cancelStopTimer();

        // Heartbeats run only while stationary; startHeartbeat itself does nothing when the
        // interval is 0 or less.
        if (value) {
            this.cancelHeartbeat();
        } else {
            this.startHeartbeat(Settings.getHeartbeatInterval());
        }

        // Both the in-memory and the persisted state are updated, so a restart resumes with this
        // value.
        this.isMoving = value;
        Settings.setIsMoving(value);

        // Fetch the motion-change location.
        motionChangeRequest = locationManager.getMotionChangePosition(new MotionChangeCallback(task));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        // Runs on an EventBus background thread; the task's callback receives the location from
        // either callback class.
        applyMovingState(task.getIsMoving(), task);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }

    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        TSLog.logger.debug(TSLog.header(Constants.decrypt(Constants.decryptAlt(""))));
        // The alarms are cancelled, but the service keeps running and its state is kept.
        this.cancelStopTimer();
        this.cancelHeartbeat();
    }

    @Override
    public void onDestroy() {
        // Logs only while Settings reports a valid context.
        if (Settings.isValid(this.getApplicationContext())) {
            TSLog.logger.debug(TSLog.header(Constants.decrypt(Constants.decryptAlt(""))));
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releaseResources();
        super.onDestroy();
    }

    private void releaseResources() {
        // The instance is cleared and the service unregistered from the bus first, so no event
        // handler runs against a service that is tearing down. After that, geolocation is told
        // about the shutdown, the alarms are cancelled and the reference is dropped.
        BackgroundGeolocationService.instance = null;
        this.destroyed = true;
        EventBus bus = EventBus.getDefault();
        synchronized(bus) {
            if (bus.isRegistered(this)) {
                bus.unregister(this);
            }
        }
        geolocation.onDestroyService();
        this.cancelStopTimer();
        this.cancelHeartbeat();
        this.geolocation = null;
    }


    private int getNotificationIcon() {
        Context context = this.getApplicationContext();
        String smallIcon = Settings.getNotificationIcon();
        int iconId = 0;
        if (!smallIcon.isEmpty()) {
            // getIdentifier is called with a null type, so the configured name must carry its
            // resource type. An unknown name returns 0.
            iconId = context.getResources().getIdentifier(smallIcon, null, context.getPackageName());
        }
        // Falls back to the application icon when no icon is configured or it cannot be resolved.
        return (iconId > 0) ? iconId : context.getApplicationInfo().icon;
    }

    /**
     * Reads the key from the manifest meta-data, hashes the package name joined with two fixed
     * suffixes, and formats the digest as a positive BigInteger padded to digest.length * 2
     * characters, so a 32-byte digest gives 64. The result is compared with the key ignoring case.
     * A missing key is null, so the comparison fails and a SettingsFailureEvent is posted.
     */
    private boolean verifyAppSignature(Context context) {
        String packageName = context.getPackageName();

        // read the key from the application's meta-data
        String hash = this.readMetaDataKey(context);

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(Constants.decrypt(Constants.decryptAlt("")));
        } catch (NoSuchAlgorithmException e) {
            postSettingsFailure(Constants.decrypt(Constants.decryptAlt("")), packageName);
            return false;
        }

        markVerified();

        // hash the package name and compare it to the key

        try {
            byte[] digest = messageDigest.digest((packageName + Constants.decrypt(Constants.decryptAlt("")) + Constants.decrypt(Constants.decryptAlt(""))).getBytes(Constants.decrypt(Constants.decryptAlt(""))));
            String generatedHash = String.format(Constants.decrypt(Constants.decryptAlt("")) + (digest.length * 2) + Constants.decrypt(Constants.decryptAlt("")), new BigInteger(1, digest));

            if (generatedHash.equalsIgnoreCase(hash)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            // An unsupported encoding is logged and falls through to the failure below.
            TSLog.logger.error(TSLog.error(Constants.decrypt(Constants.decryptAlt(""))));
        }

        postSettingsFailure(Constants.decrypt(Constants.decryptAlt("")), packageName);
        return false;
    }

    private void markVerified() {
        this.verified = true;
    }

    /**
     * Returns the meta-data key or null. It posts a SettingsFailureEvent when the key is absent or
     * the package cannot be found.
     */
    private String readMetaDataKey(Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            String key = (bundle != null) ? bundle.getString(Constants.decrypt(Constants.decryptAlt(""))) : null;

            if (key != null) {
                return key;
            }

            postSettingsFailure(Constants.decrypt(Constants.decryptAlt("")), Constants.decrypt(Constants.decryptAlt("")));

        } catch (PackageManager.NameNotFoundException e) {
            postSettingsFailure(Constants.decrypt(Constants.decryptAlt("")), Constants.decrypt(Constants.decryptAlt("")) + context.getPackageName());
        }

        return null;
    }

    private static void postSettingsFailure(String errorKey, String errorMsg) {
        // Static, so it can post without touching service state; the event carries an error key
        // and a message.
        EventBus.getDefault().post(new SettingsFailureEvent(errorKey, errorMsg));
    }

    /**
     * Looks up a flag constant on ApplicationInfo by reflection and tests it against the app's
     * flags. Reflection errors are logged and a missing package is ignored; both cases count as
     * not debuggable.
     */
    private boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);

            try {
                Field flag = ApplicationInfo.class.getDeclaredField(Constants.decrypt(Constants.decryptAlt("")));
                // For a static field the object passed to getInt is ignored.
                flag.getInt(flag);

                if ((app.flags & flag.getInt(flag)) != 0) {
                    return true;
                }
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }

        return false;
    }

    /**
     * Completes a motion-change fetch started by applyMovingState and forwards the outcome to the
     * optional task. On error it also clears the shared isMoving.
     */
    private class MotionChangeCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;
        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }

        @Override
        public void success(Object response) {
            if (task != null) {
                task.getCallback().success(response);
            }
        }
        @Override
        public void error(Object error) {
            // Unable to acquire a location.  Reset the moving state so the next change is applied.
            isMoving = null;
            if (task != null) {
                task.getCallback().error(error);
            }
        }
    }

    /**
     * Completes a current-position fetch made when the state is unchanged. It only forwards to the
     * optional task and leaves the moving state alone.
     */
    private class PaceChangeCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;
        public PaceChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }
        @Override
        public void success(Object response) {
            if (task != null) {
                task.getCallback().success(response);
            }
        }
        @Override
        public void error(Object error) {
            if (task != null) {
                task.getCallback().error(error);
            }
        }
    }
}
