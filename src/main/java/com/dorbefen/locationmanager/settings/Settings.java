package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's configuration, kept in the app's SharedPreferences. Each entry's kind tells how it
 * is stored: STATE_ZERO boolean, STATE_ONE int, STATE_TWO long, STATE_THREE float, STATE_FOUR
 * String, STATE_FIVE JSON object, STATE_SIX JSON array.
 */
public class Settings {
    public static final String PREFERENCES_NAME = "com.dorbefen.locationmanager.settings";

    private static final Map<String, SettingEntry> entries = new LinkedHashMap<>();
    private static List<String> changedKeys = new ArrayList<>();
    private static SharedPreferences preferences;

    static {
        add("enabled", SettingEntry.STATE_ZERO, false);
        add("isMoving", SettingEntry.STATE_ZERO, false);
        add("schedulerEnabled", SettingEntry.STATE_ZERO, false);
        add("stopOnTerminate", SettingEntry.STATE_ZERO, true);
        add("startOnBoot", SettingEntry.STATE_ZERO, false);
        add("foregroundService", SettingEntry.STATE_ZERO, false);
        add("disableStopDetection", SettingEntry.STATE_ZERO, false);
        add("stopTimeout", SettingEntry.STATE_TWO, 5L);
        add("stopAfterElapsedMinutes", SettingEntry.STATE_ONE, 0);
        add("stationaryRadius", SettingEntry.STATE_THREE, 25f);
        add("locationTimeout", SettingEntry.STATE_ONE, 60);
        add("heartbeatInterval", SettingEntry.STATE_ONE, -1);
        add("minimumActivityRecognitionConfidence", SettingEntry.STATE_ONE, 75);
        add("triggerActivities", SettingEntry.STATE_SIX, new JSONArray()
                .put(DetectedActivity.IN_VEHICLE).put(DetectedActivity.ON_BICYCLE).put(DetectedActivity.ON_FOOT)
                .put(DetectedActivity.RUNNING).put(DetectedActivity.WALKING));
        add("geofenceProximityRadius", SettingEntry.STATE_ONE, 1000);
        add("geofenceInitialTriggerEntry", SettingEntry.STATE_ZERO, true);
        add("url", SettingEntry.STATE_FOUR, "");
        add("method", SettingEntry.STATE_FOUR, "POST");
        add("httpRootProperty", SettingEntry.STATE_FOUR, "location");
        add("params", SettingEntry.STATE_FIVE, new JSONObject());
        add("headers", SettingEntry.STATE_FIVE, new JSONObject());
        add("autoSync", SettingEntry.STATE_ZERO, true);
        add("batchSync", SettingEntry.STATE_ZERO, false);
        add("maxBatchSize", SettingEntry.STATE_ONE, -1);
        add("maxRecordsToPersist", SettingEntry.STATE_ONE, -1);
        add("locationsOrderDirection", SettingEntry.STATE_FOUR, "ASC");
        add("notificationTitle", SettingEntry.STATE_FOUR, "");
        add("notificationText", SettingEntry.STATE_FOUR, "");
        add("notificationColor", SettingEntry.STATE_FOUR, "");
        add("notificationIcon", SettingEntry.STATE_FOUR, "");
        add("schedule", SettingEntry.STATE_SIX, new JSONArray());
    }

    private static void add(String name, int kind, Object data) {
        entries.put(name, new SettingEntry(name, kind, data));
    }

    /**
     * Reads every setting from the preferences (its default where none is stored). When settings
     * were loaded before, the keys whose value changed are kept for changed() and a
     * ConfigChangeEvent is posted.
     */
    public static synchronized void load(Context context) {
        boolean reload = isLoaded();
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        List<String> changed = new ArrayList<>();
        for (SettingEntry entry : entries.values()) {
            Object value = read(entry);
            if (!String.valueOf(value).equals(String.valueOf(entry.getData()))) {
                changed.add(entry.name);
            }
            entry.setData(value);
        }
        changedKeys = changed;
        if (reload && !changed.isEmpty()) {
            EventBus.getDefault().post(new ConfigChangeEvent(context.getApplicationContext()));
        }
    }

    public static boolean isLoaded() {
        return preferences != null;
    }

    public static boolean isValid(Context context) {
        if (!isLoaded()) {
            load(context);
        }
        return isLoaded();
    }

    public static boolean changed(String key) {
        return changedKeys.contains(key);
    }

    public static void print() {
        StringBuffer sb = new StringBuffer(TSLog.header("Settings"));
        for (SettingEntry entry : entries.values()) {
            sb.append(TSLog.boxRow(entry.name + ": " + entry.getData()));
        }
        TSLog.logger.info(sb.toString());
    }

    private static Object read(SettingEntry entry) {
        if (!preferences.contains(entry.name)) {
            return entry.data;
        }
        try {
            switch (entry.kind) {
                case SettingEntry.STATE_ZERO: return preferences.getBoolean(entry.name, false);
                case SettingEntry.STATE_ONE: return preferences.getInt(entry.name, 0);
                case SettingEntry.STATE_TWO: return preferences.getLong(entry.name, 0);
                case SettingEntry.STATE_THREE: return preferences.getFloat(entry.name, 0);
                case SettingEntry.STATE_FIVE: return new JSONObject(preferences.getString(entry.name, null));
                case SettingEntry.STATE_SIX: return new JSONArray(preferences.getString(entry.name, null));
                default: return preferences.getString(entry.name, null);
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Invalid setting " + entry.name + ": " + e.getMessage()));
            return entry.data;
        }
    }

    private static synchronized void set(String name, boolean value) {
        entries.get(name).setData(value);
        changedKeys = new ArrayList<>();
        changedKeys.add(name);
        preferences.edit().putBoolean(name, value).commit();
    }

    private static Object get(String name) {
        return entries.get(name).getData();
    }

    public static void setEnabled(boolean value) { set("enabled", value); }
    public static void setIsMoving(boolean value) { set("isMoving", value); }
    public static void setSchedulerEnabled(boolean value) { set("schedulerEnabled", value); }

    public static boolean getEnabled() { return (Boolean) get("enabled"); }
    public static boolean getIsMoving() { return (Boolean) get("isMoving"); }
    public static boolean getSchedulerEnabled() { return (Boolean) get("schedulerEnabled"); }
    public static boolean getStopOnTerminate() { return (Boolean) get("stopOnTerminate"); }
    public static boolean getStartOnBoot() { return (Boolean) get("startOnBoot"); }
    public static boolean getForegroundService() { return (Boolean) get("foregroundService"); }
    public static boolean getDisableStopDetection() { return (Boolean) get("disableStopDetection"); }
    public static long getStopTimeout() { return (Long) get("stopTimeout"); }
    public static int getStopAfterElapsedMinutes() { return (Integer) get("stopAfterElapsedMinutes"); }
    public static Float getStationaryRadius() { return (Float) get("stationaryRadius"); }
    public static int getLocationTimeout() { return (Integer) get("locationTimeout"); }
    public static int getHeartbeatInterval() { return (Integer) get("heartbeatInterval"); }
    public static int getMinimumActivityRecognitionConfidence() { return (Integer) get("minimumActivityRecognitionConfidence"); }
    public static int getGeofenceProximityRadius() { return (Integer) get("geofenceProximityRadius"); }
    public static boolean getGeofenceInitialTriggerEntry() { return (Boolean) get("geofenceInitialTriggerEntry"); }
    public static String getUrl() { return (String) get("url"); }
    public static String getHttpRootProperty() { return (String) get("httpRootProperty"); }
    public static JSONObject getParams() { return (JSONObject) get("params"); }
    public static JSONObject getHeaders() { return (JSONObject) get("headers"); }
    public static boolean getAutoSync() { return (Boolean) get("autoSync"); }
    public static boolean getBatchSync() { return (Boolean) get("batchSync"); }
    public static int getMaxBatchSize() { return (Integer) get("maxBatchSize"); }
    public static int getMaxRecordsToPersist() { return (Integer) get("maxRecordsToPersist"); }
    public static String getLocationsOrderDirection() { return (String) get("locationsOrderDirection"); }
    public static String getNotificationTitle() { return (String) get("notificationTitle"); }
    public static String getNotificationText() { return (String) get("notificationText"); }
    public static String getNotificationColor() { return (String) get("notificationColor"); }
    public static String getNotificationIcon() { return (String) get("notificationIcon"); }
    public static JSONArray getSchedule() { return (JSONArray) get("schedule"); }

    public static int getHttpMethod() {
        return "PUT".equalsIgnoreCase((String) get("method")) ? Request.Method.PUT : Request.Method.POST;
    }

    public static List<Integer> getTriggerActivities() {
        JSONArray activities = (JSONArray) get("triggerActivities");
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < activities.length(); i++) {
            types.add(activities.optInt(i));
        }
        return types;
    }
}
