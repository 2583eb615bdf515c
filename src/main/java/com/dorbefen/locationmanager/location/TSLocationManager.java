/*
 * Drives each location fix from request to record. One-off position requests are kept by id in a
 * concurrent map; their fixes arrive as SingleLocationResult events and continuous updates as
 * LocationResult events, both through the EventBus this manager joins on construction. Each fix is
 * recorded: the last accurate one is kept, a TSLocation is persisted, the geofence manager is told
 * and an HTTP flush is asked for when auto-sync has a URL. A completed motion-change request
 * starts continuous high-accuracy updates when the settings say the device is moving;
 * stopUpdatingLocation ends them.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Starts and stops location updates, tracks the single-location requests in progress, and records
 * each location it receives: it keeps the last good one, persists it and hands it on to the
 * geofence manager and the HTTP sync.
 */
public class TSLocationManager {
    /**
     * Milliseconds: continuous updates every 10 s, and no faster than every 5 s (UPDATE_INTERVAL /
     * 2).
     */
    private static final long UPDATE_INTERVAL = 10000;

    private Context context;
    private GoogleApiClient googleApiClient;
    /**
     * Most recent fix that passed the accuracy check in record; null until one does.
     */
    private Location lastGoodLocation;
    /**
     * Set by startUpdatingLocation and kept so stopUpdatingLocation removes the same request.
     */
    private PendingIntent updatesIntent;
    /**
     * Requests in flight, keyed by id; concurrent because EventBus delivers on the posting thread,
     * which need not be the caller's.
     */
    private Map<Integer, SingleLocationRequest> requests = new ConcurrentHashMap<>();

    public TSLocationManager(Context context, GoogleApiClient googleApiClient) {
        this.context = context;
        this.googleApiClient = googleApiClient;
        // Registers the @Subscribe methods below; without it no fix or timeout reaches this
        // manager.
        EventBus.getDefault().register(this);
    }

    public Location getLastGoodLocation() {
        return lastGoodLocation;
    }

    /**
     * Tracks the request with no callback, so its fix is recorded but reported to no one.
     */
    public SingleLocationRequest getCurrentPosition(int action) {
        return getCurrentPosition(action, null);
    }

    /**
     * Each request is put into the map before it is returned, so a result for it can be matched.
     */
    public SingleLocationRequest getCurrentPosition(int action, TSCallback callback) {
        return track(SingleLocationRequest.getCurrentPosition(context, googleApiClient, action, callback));
    }

    public SingleLocationRequest getMotionChangePosition(TSCallback callback) {
        return track(SingleLocationRequest.getMotionChangePosition(context, googleApiClient, callback));
    }

    /**
     * Removed before finishing, so results or a timeout arriving afterwards find nothing and are
     * ignored.
     */
    public void cancelRequest(SingleLocationRequest request) {
        requests.remove(request.id);
        request.finish();
    }

    /**
     * Removal needs a connected client; updatesIntent is cleared either way, so a repeat call does
     * nothing.
     */
    public void stopUpdatingLocation() {
        if (updatesIntent != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, updatesIntent);
        }
        updatesIntent = null;
    }

    private void startUpdatingLocation() {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(UPDATE_INTERVAL / 2);
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction(LocationService.EVENT_LOCATION);
        // A fixed request code with FLAG_UPDATE_CURRENT returns the same PendingIntent on each
        // start, which is what stopUpdatingLocation later removes.
        updatesIntent = PendingIntent.getService(context, LocationService.LOCATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, updatesIntent);
        } catch (SecurityException e) {
            // A missing location permission is reported on the EventBus with action 0 instead of
            // being thrown; updatesIntent stays set in that case.
            EventBus.getDefault().post(new SecurityExceptionEvent(e, 0));
        }
    }

    private SingleLocationRequest track(SingleLocationRequest request) {
        requests.put(request.id, request);
        return request;
    }

    @Subscribe
    public void onLocationResult(LocationResult result) {
        // Every location in a batch is recorded in order, with no event name.
        for (Location location : result.getLocations()) {
            record(location, null);
        }
    }

    @Subscribe
    public void onSingleLocationResult(SingleLocationResult result) {
        // Results for unknown, cancelled or finished requests are dropped.
        SingleLocationRequest request = requests.get(result.getRequestId());
        if (request == null) {
            return;
        }
        request.addLocation(result.getLocation());
        // A request may need several fixes; until isComplete says so, it stays tracked and nothing
        // is recorded.
        if (!request.isComplete()) {
            return;
        }
        // Removed and finished before recording, so a later timeout for the same request finds
        // nothing and cannot call error.
        requests.remove(request.id);
        request.finish();

        // Example: a request whose action is ACTION_MOTION_CHANGE is recorded with event
        // "motionchange" and posts a MotionChangeEvent; any other action is recorded with a null
        // event and posts nothing.
        boolean motionChange = (request.action == SingleLocationRequest.ACTION_MOTION_CHANGE);
        TSLocation location = record(request.getBestLocation(), motionChange ? "motionchange" : null);
        if (motionChange) {
            EventBus.getDefault().post(new MotionChangeEvent(location));
            // Continuous updates start only after a motion-change fix and only while the settings
            // say moving.
            if (Settings.getIsMoving()) {
                startUpdatingLocation();
            }
        }
        if (request.callback != null) {
            // The callback receives the JSON of the fix just recorded.
            request.callback.success(location.renderJson());
        }
    }

    // A request posts itself when it timed out without any location.
    @Subscribe
    public void onRequestTimeout(SingleLocationRequest request) {
        // remove returns null for a request already completed or cancelled, so error fires at most
        // once and never after success.
        if (requests.remove(request.id) != null && request.callback != null) {
            request.callback.error("Location request timed out");
        }
    }

    private TSLocation record(Location location, String event) {
        // A fix replaces lastGoodLocation only when it reports an accuracy at or under the
        // threshold; one without accuracy is still recorded but never becomes the good location.
        if (location.hasAccuracy() && location.getAccuracy() <= SingleLocationRequest.GOOD_ACCURACY_THRESHOLD) {
            lastGoodLocation = location;
        }
        // Read once, so the stored record and the geofence manager see the same moving state.
        boolean isMoving = Settings.getIsMoving();
        TSLocation tsLocation = new TSLocation(location, isMoving, event);
        // Persisted before the flush is requested, so the new record is already in the store by
        // then.
        BackgroundGeolocation.getLocationDAO(context).persist(tsLocation);
        GeofenceManager.getInstance(context, googleApiClient).onLocationChanged(location, isMoving);
        // An empty url blocks the flush even when autoSync is on.
        if (Settings.getAutoSync() && !Settings.getUrl().isEmpty()) {
            HttpService.getInstance(context).flush();
        }
        return tsLocation;
    }
}
