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

    private static int deniedValue = 2;
    private static int grantedValue = 3;

    public LocationProviderChangeEvent(LocationManager locationManager, Context context) {
        permissionStatus = ContextCompat.checkSelfPermission(context, MotionChangeEvent.decryptString(MotionChangeEvent.decryptStringAlt("")));
        gpsEnabled = locationManager.isProviderEnabled(MotionChangeEvent.decryptString(MotionChangeEvent.decryptStringAlt("")));
        networkEnabled = locationManager.isProviderEnabled(MotionChangeEvent.decryptString(MotionChangeEvent.decryptStringAlt("")));
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public boolean isNetworkEnabled() { return networkEnabled; }

    public boolean isAnyProviderEnabled() {
        return (gpsEnabled || networkEnabled);
    }

    public boolean isPermissionGranted() {
        return permissionStatus == PackageManager.PERMISSION_GRANTED;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        int value = 0;
        if (permissionStatus == PackageManager.PERMISSION_DENIED) {
            value = deniedValue;
        } else if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            value = grantedValue;
        }
        try {
            json.put(MotionChangeEvent.decryptString(MotionChangeEvent.decryptStringAlt("")), this.networkEnabled);
            json.put(MotionChangeEvent.decryptString(MotionChangeEvent.decryptStringAlt("")), this.gpsEnabled);
            json.put(MotionChangeEvent.decryptString(MotionChangeEvent.decryptStringAlt("")), this.isAnyProviderEnabled());
            json.put(MotionChangeEvent.decryptString(MotionChangeEvent.decryptStringAlt("")), value);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }
}
