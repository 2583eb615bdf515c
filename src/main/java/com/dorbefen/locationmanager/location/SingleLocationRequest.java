/*
 * Gets one device position from the fused location provider. A factory or constructor gives the
 * request a unique id, and start() reads optional limits from the JSON arguments, registers a
 * high-accuracy request delivered through a PendingIntent and schedules a timeout on the main
 * looper. Each incoming fix goes through addLocation(), which can end the request early when the
 * fix is accurate enough, and isComplete() compares the number of fixes with maxAttempts. finish()
 * runs at most once: after a timeout it posts the most accurate fix or the request itself on the
 * EventBus, then it cancels the timer and the updates.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleLocationRequest {

    public static final int ACTION_MOTION_CHANGE = 1;
    public static final int ACTION_GET_CURRENT_POSITION = 2;
    public static final int ACTION_PROVIDER_CHANGE = 3;

    public static final int ACTION_GET_CURRENT_STATE = 4;

    public static final Float GOOD_ACCURACY_THRESHOLD = 10.0f;

    /**
     * Creates and starts a motion-change request with no arguments, so the returned object is
     * already registered for updates and timing out.
     */
    public static SingleLocationRequest getMotionChangePosition(Context context, GoogleApiClient apiClient, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, apiClient, callback);
        request.start(ACTION_MOTION_CHANGE, null);
        return request;
    }

    /**
     * The params may override the attempt count, the timeout and the desired accuracy in start().
     */
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient apiClient, JSONObject params, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, apiClient, callback);
        request.start(ACTION_GET_CURRENT_POSITION, params);
        return request;
    }

    /**
     * Lets the caller pick any action code while keeping the default limits.
     */
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient apiClient, int action, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, apiClient, callback);
        request.start(action, null);
        return request;
    }

    /**
     * Shared counter that init() pre-increments, so the first request gets id 1001.
     */
    private static int nextId = 1000;
    public int id = 0;
    public int action = 0;

    /**
     * Number of fixes that isComplete() needs. addLocation() sets it to 0 to finish early, and a
     * timed-out finish() sets it to the number of fixes collected.
     */
    public int maxAttempts = 3;
    public JSONObject arguments;

    public TSCallback callback;

    private static final Integer DEFAULT_LOCATION_ACQUISITION_ATTEMPTS = 3;
    private Context context;
    private GoogleApiClient googleApiClient;
    private PendingIntent pendingIntent;
    private ArrayList<Location> locations = new ArrayList<>();

    private int timeout;
    private Runnable timeoutRunnable;
    private Handler timerHandler;

    // Accuracy that completes the request early, when given in the arguments.
    private Integer desiredAccuracy;

    /**
     * Set by the timeout runnable; finish() reads it to decide whether to post a result.
     */
    public Boolean timedOut = false;
    /**
     * Guards finish() so that its events and cleanup happen at most once.
     */
    private boolean finished = false;

    /**
     * Wraps a fix that was already obtained. Setting maxAttempts to 0 makes isComplete() true at
     * once, and no context, client or timer handler is set here.
     */
    public SingleLocationRequest(Location location) {
        init();
        maxAttempts = 0;
        action = ACTION_GET_CURRENT_POSITION;
        Bundle extras = location.getExtras();
        if (extras != null) {
            // Stores this request's id in the fix's extras under a key, but only when the extras
            // already exist.
            extras.putInt(TSLocation.start(SingleLocationResult.isComplete("")), this.id);
        }
        addLocation(location);
    }
    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient) {
        init();
        // The timeout runnable runs on the main looper's thread, whichever thread called start().
        this.timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient = googleApiClient;
        this.context = context;
        this.maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        init();
        this.timerHandler = new Handler(Looper.getMainLooper());
        this.googleApiClient = googleApiClient;
        this.context = context;
        this.callback = callback;
        this.maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    private void init() {
        this.id = ++nextId;
    }

    public void start(int action, @Nullable JSONObject arguments) {
        this.arguments = arguments;
        this.action = action;
        // The timeout is in seconds and is multiplied by 1000 below, so a value of 30 gives a
        // 30000 ms expiration and a 30000 ms timer.
        this.timeout = Settings.getLocationTimeout();

        if (arguments != null) {
            try {
                // Each of three optional keys overrides one limit. A value of the wrong type
                // throws at getInt, which skips the keys after it and keeps their defaults.
                if (arguments.has(TSLocation.start(SingleLocationResult.isComplete("")))) {
                    this.maxAttempts = arguments.getInt(TSLocation.start(SingleLocationResult.isComplete("")));
                }
                if (arguments.has(TSLocation.start(SingleLocationResult.isComplete("")))) {
                    this.timeout = arguments.getInt(TSLocation.start(SingleLocationResult.isComplete("")));
                }
                if (arguments.has(TSLocation.start(SingleLocationResult.isComplete("")))) {
                    this.desiredAccuracy = arguments.getInt(TSLocation.start(SingleLocationResult.isComplete("")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // setNumUpdates(maxAttempts) lets the provider stop after as many fixes as the request
        // needs, and the zero intervals ask for fixes as fast as they come.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(this.maxAttempts)
                .setExpirationDuration(this.timeout * 1000)
                .setInterval(0)
                .setFastestInterval(0)
                .setSmallestDisplacement(0);

        // Action carries the request id so each PendingIntent is distinct.
        Intent intent = new Intent(this.context, LocationService.class);
        intent.setAction(TSLocation.start(SingleLocationResult.isComplete("")) + Integer.toString(this.id));
        // The request code and the action both use the id, and FLAG_CANCEL_CURRENT replaces any
        // earlier intent with the same identity.
        this.pendingIntent = PendingIntent.getService(this.context, this.id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            // A SecurityException is logged and posted as an event, but the timer below is still
            // scheduled, so the request still times out and finishes.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this.pendingIntent);
        } catch (SecurityException e) {
            // Logger
            TSLog.logger.error(TSLog.error(TSLocation.start(SingleLocationResult.isComplete("")) + e.getMessage()));
            // Event bus
            EventBus.getDefault().post(new SecurityExceptionEvent(e, this.action));
        }
        this.timeoutRunnable = createTimeoutHandler();
        this.timerHandler.postDelayed(this.timeoutRunnable, this.timeout * 1000);
    }

    private Runnable createTimeoutHandler() {
        return new Runnable() {
            @Override
            public void run() {
                // timedOut is set before finish() so that finish() takes the timeout path.
                SingleLocationRequest.this.timedOut = true;
                SingleLocationRequest.this.finish();
            }
        };
    }
    /**
     * Keeps every fix. When desiredAccuracy is given it alone decides early completion; otherwise
     * the stationary radius does. For example, with desiredAccuracy 20 a 15 m fix sets maxAttempts
     * to 0, so isComplete() becomes true.
     */
    public void addLocation(Location location) {
        this.locations.add(location);
        if (this.desiredAccuracy != null) {
            // If we've bothered to provide desired accuracy, honor it, regardless of what is "good".
            if (location.getAccuracy() <= this.desiredAccuracy) {
                this.maxAttempts = 0;
            }
        } else if (location.getAccuracy() <= Settings.getStationaryRadius().intValue()) {
            this.maxAttempts = 0;
        }

        // The extras must exist before the keys below can be written.
        if (location.getExtras() == null) {
            location.setExtras(new Bundle());
        }
        Bundle extras = location.getExtras();
        if (this.arguments != null) {
            extras.putString(TSLocation.start(SingleLocationResult.isComplete("")), this.arguments.toString());
        }
        // While more fixes are still expected, the fix is marked with a boolean under a key.
        if (!isComplete()) {
            extras.putBoolean(TSLocation.start(SingleLocationResult.isComplete("")), true);
        }
    }

    /**
     * A linear scan keeps the fix with the smallest accuracy radius. Ties keep the earlier fix, so
     * accuracies of 25, 12 and 12 pick the first 12. It returns null when no fix was added.
     */
    public Location getBestLocation() {
        Location bestLocation = null;
        Iterator<Location> locationIterator = this.locations.iterator();
        while (locationIterator.hasNext()) {
            Location location = locationIterator.next();
            if (bestLocation == null) {
                bestLocation = location;
            }
            if (location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }
        if (bestLocation != null) {
            Bundle extras = bestLocation.getExtras();
            if (extras == null) {
                extras = new Bundle();
                bestLocation.setExtras(extras);
            }
            // Removes one key from the chosen fix's extras, then copies a boolean from the
            // arguments when that key is present.
            extras.remove(TSLocation.start(SingleLocationResult.isComplete("")));
            if (this.arguments != null) {
                try {
                    if (this.arguments.has(TSLocation.start(SingleLocationResult.isComplete("")))) {
                        extras.putBoolean(TSLocation.start(SingleLocationResult.isComplete("")), this.arguments.getBoolean(TSLocation.start(SingleLocationResult.isComplete(""))));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return bestLocation;
    }

    public void finish() {
        if (this.finished) { return; }
        this.finished = true;

        if (this.timedOut) {
            TSLog.logger.warn(TSLog.warn(TSLocation.start(SingleLocationResult.isComplete("")) + this.id));
            // With fixes in hand, maxAttempts becomes their count so isComplete() reports true,
            // timedOut is cleared and the best fix is posted. With none, the request itself is
            // posted with timedOut still true.
            if (!this.locations.isEmpty()) {
                TSLog.logger.info(TSLog.notice(TSLocation.start(SingleLocationResult.isComplete(""))));
                this.maxAttempts = this.locations.size();
                this.timedOut = false;

                EventBus.getDefault().post(new SingleLocationResult(this.id, this.getBestLocation()));
            } else {
                EventBus.getDefault().post(this);
            }
        }
        // Cancels the pending timer so it can't fire after a normal finish.
        if (this.timeoutRunnable != null) {
            this.timerHandler.removeCallbacks(this.timeoutRunnable);
        }
        // Updates are removed only while the client is connected; otherwise the registration is
        // left in place.
        if ((this.pendingIntent != null) && (this.googleApiClient != null) && (this.googleApiClient.isConnected())) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this.pendingIntent);
        }
    }

    /**
     * Counts fixes against maxAttempts, so with maxAttempts 0 it is true even when no fix was
     * added.
     */
    public boolean isComplete() {
        return this.locations.size() >= this.maxAttempts;
    }
}
