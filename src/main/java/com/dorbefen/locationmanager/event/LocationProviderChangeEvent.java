/*
 * Records, at construction, whether two location providers are enabled and the result of a
 * permission check, then exposes them as booleans and as a JSON object. The constructor queries
 * the LocationManager and Context only once, so later reads reflect that moment and never update.
 * toJson maps the permission result onto its own codes before building the object.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationProviderChangeEvent {
    private boolean gpsEnabled;
    private boolean networkEnabled;
    private int permissionStatus;

    /**
     * Codes written to JSON for a denied or a granted permission; any other check result is
     * written as 0.
     */
    private static int deniedValue = 2;
    private static int grantedValue = 3;

    public LocationProviderChangeEvent(LocationManager locationManager, Context context) {
        // Keeps the raw ContextCompat result, compared later against PERMISSION_GRANTED and
        // PERMISSION_DENIED.
        permissionStatus = ContextCompat.checkSelfPermission(context, MotionChangeEvent.d(MotionChangeEvent.kBjBFmmyj("")));
        gpsEnabled = locationManager.isProviderEnabled(MotionChangeEvent.d(MotionChangeEvent.kBjBFmmyj("")));
        networkEnabled = locationManager.isProviderEnabled(MotionChangeEvent.d(MotionChangeEvent.kBjBFmmyj("")));
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public boolean isNetworkEnabled() { return networkEnabled; }

    /**
     * True when at least one of the two providers was enabled at construction time.
     */
    public boolean isAnyProviderEnabled() {
        return (gpsEnabled || networkEnabled);
    }

    public boolean isPermissionGranted() {
        return permissionStatus == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds four entries: the two provider flags, their OR, and the mapped permission code. A
     * denied check gives 2 and a granted one gives 3. If a put throws, the error is logged and the
     * partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        int value = 0;
        if (permissionStatus == PackageManager.PERMISSION_DENIED) {
            value = deniedValue;
        } else if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            value = grantedValue;
        }
        try {
            json.put(MotionChangeEvent.d(MotionChangeEvent.kBjBFmmyj("")), this.networkEnabled);
            json.put(MotionChangeEvent.d(MotionChangeEvent.kBjBFmmyj("")), this.gpsEnabled);
            json.put(MotionChangeEvent.d(MotionChangeEvent.kBjBFmmyj("")), this.isAnyProviderEnabled());
            json.put(MotionChangeEvent.d(MotionChangeEvent.kBjBFmmyj("")), value);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }
}
