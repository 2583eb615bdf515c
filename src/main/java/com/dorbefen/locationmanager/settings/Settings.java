/*
 * Holds the library's configuration as a static registry of named entries, each with a storage
 * kind and a default, added in order by the static block. load reads every entry from the app's
 * private SharedPreferences, records which keys changed and, on a reload that changed something,
 * posts a ConfigChangeEvent. The typed getters cast whatever an entry currently holds, so each
 * getter's cast must match its entry's kind and default type. Only the three boolean flags are
 * written back from code, through set, which needs load to have run first.
 */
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
 * The library's configuration, kept in the app's SharedPreferences. Each entry's kind
 * (SettingEntry.KIND_*) tells how it is stored.
 */
public class Settings {
    /**
     * Name of the private SharedPreferences file that load opens and set writes to.
     */
    public static final String PREFERENCES_NAME = "com.dorbefen.locationmanager.settings";

    /**
     * LinkedHashMap keeps registration order, so load, print and the change list walk the settings
     * in the order the static block adds them.
     */
    private static final Map<String, SettingEntry> entries = new LinkedHashMap<>();
    /**
     * Keys changed by the last load or set; the list is replaced, never appended across calls.
     */
    private static List<String> changedKeys = new ArrayList<>();
    /**
     * Null until the first load; isLoaded tests exactly this.
     */
    private static SharedPreferences preferences;

    static {
        // Each default's Java type must match the getter's cast: stopTimeout is registered as 5L
        // because getStopTimeout casts to Long, and an Integer there would make that getter throw
        // ClassCastException.
        add("enabled", SettingEntry.KIND_BOOLEAN, false);
        add("isMoving", SettingEntry.KIND_BOOLEAN, false);
        add("schedulerEnabled", SettingEntry.KIND_BOOLEAN, false);
        add("stopOnTerminate", SettingEntry.KIND_BOOLEAN, true);
        add("startOnBoot", SettingEntry.KIND_BOOLEAN, false);
        add("foregroundService", SettingEntry.KIND_BOOLEAN, false);
        add("disableStopDetection", SettingEntry.KIND_BOOLEAN, false);
        add("stopTimeout", SettingEntry.KIND_LONG, 5L);
        add("stopAfterElapsedMinutes", SettingEntry.KIND_INT, 0);
        add("stationaryRadius", SettingEntry.KIND_FLOAT, 25f);
        add("locationTimeout", SettingEntry.KIND_INT, 60);
        add("heartbeatInterval", SettingEntry.KIND_INT, -1);
        add("minimumActivityRecognitionConfidence", SettingEntry.KIND_INT, 75);
        // The default trigger list holds the DetectedActivity codes for vehicle, bicycle, on foot,
        // running and walking.
        add("triggerActivities", SettingEntry.KIND_JSON_ARRAY, new JSONArray()
                .put(DetectedActivity.IN_VEHICLE).put(DetectedActivity.ON_BICYCLE).put(DetectedActivity.ON_FOOT)
                .put(DetectedActivity.RUNNING).put(DetectedActivity.WALKING));
        add("geofenceProximityRadius", SettingEntry.KIND_INT, 1000);
        add("geofenceInitialTriggerEntry", SettingEntry.KIND_BOOLEAN, true);
        add("url", SettingEntry.KIND_STRING, "");
        add("method", SettingEntry.KIND_STRING, "POST");
        add("httpRootProperty", SettingEntry.KIND_STRING, "location");
        add("params", SettingEntry.KIND_JSON_OBJECT, new JSONObject());
        add("headers", SettingEntry.KIND_JSON_OBJECT, new JSONObject());
        add("autoSync", SettingEntry.KIND_BOOLEAN, true);
        add("batchSync", SettingEntry.KIND_BOOLEAN, false);
        add("maxBatchSize", SettingEntry.KIND_INT, -1);
        add("maxRecordsToPersist", SettingEntry.KIND_INT, -1);
        add("locationsOrderDirection", SettingEntry.KIND_STRING, "ASC");
        add("notificationTitle", SettingEntry.KIND_STRING, "");
        add("notificationText", SettingEntry.KIND_STRING, "");
        add("notificationColor", SettingEntry.KIND_STRING, "");
        add("notificationIcon", SettingEntry.KIND_STRING, "");
        add("schedule", SettingEntry.KIND_JSON_ARRAY, new JSONArray());
    }

    /**
     * Adding a name that is already registered replaces its entry but keeps its original position
     * in the map.
     */
    private static void add(String name, int kind, Object data) {
        entries.put(name, new SettingEntry(name, kind, data));
    }

    /**
     * Reads every setting from the preferences (its default where none is stored). When settings
     * were loaded before, the keys whose value changed are kept for changed() and a
     * ConfigChangeEvent is posted.
     */
    public static synchronized void load(Context context) {
        // Captured before preferences is assigned, because from that line on isLoaded is always
        // true.
        boolean reload = isLoaded();
        // Opened through the application context in private mode; set later writes to this same
        // object.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        List<String> changed = new ArrayList<>();
        for (SettingEntry entry : entries.values()) {
            Object value = read(entry);
            // Values are compared as strings, which also covers the JSON kinds; example: a stored
            // stopTimeout of 10 while the entry holds 5 compares "10" with "5", so stopTimeout is
            // listed as changed.
            if (!String.valueOf(value).equals(String.valueOf(entry.getData()))) {
                changed.add(entry.name);
            }
            entry.setData(value);
        }
        // The whole list is replaced, so changed() reflects only this load.
        changedKeys = changed;
        // The first load fills changedKeys but posts nothing; only a reload with at least one
        // difference posts the event.
        if (reload && !changed.isEmpty()) {
            EventBus.getDefault().post(new ConfigChangeEvent(context.getApplicationContext()));
        }
    }

    public static boolean isLoaded() {
        return preferences != null;
    }

    /**
     * Loads on demand and then reports whether preferences is set, so it is true after any load.
     */
    public static boolean isValid(Context context) {
        if (!isLoaded()) {
            load(context);
        }
        return isLoaded();
    }

    /**
     * True only for keys changed by the most recent load or set.
     */
    public static boolean changed(String key) {
        return changedKeys.contains(key);
    }

    public static void print() {
        // Starts with the boxed header, adds one row per entry in registration order and logs
        // everything as a single info message.
        StringBuffer sb = new StringBuffer(TSLog.header("Settings"));
        for (SettingEntry entry : entries.values()) {
            sb.append(TSLog.boxRow(entry.name + ": " + entry.getData()));
        }
        TSLog.logger.info(sb.toString());
    }

    /**
     * A key that is not stored keeps entry.data; a stored JSON string that fails to parse is
     * logged and also falls back to entry.data. Needs preferences, so it is reached only through
     * load.
     */
    private static Object read(SettingEntry entry) {
        if (!preferences.contains(entry.name)) {
            return entry.data;
        }
        try {
            switch (entry.kind) {
                // The fallback arguments here are never used, because contains() was checked
                // above.
                case SettingEntry.KIND_BOOLEAN: return preferences.getBoolean(entry.name, false);
                case SettingEntry.KIND_INT: return preferences.getInt(entry.name, 0);
                case SettingEntry.KIND_LONG: return preferences.getLong(entry.name, 0);
                case SettingEntry.KIND_FLOAT: return preferences.getFloat(entry.name, 0);
                // JSON kinds are stored as strings and parsed again on each load.
                case SettingEntry.KIND_JSON_OBJECT: return new JSONObject(preferences.getString(entry.name, null));
                case SettingEntry.KIND_JSON_ARRAY: return new JSONArray(preferences.getString(entry.name, null));
                // KIND_STRING and any other kind are read as strings.
                default: return preferences.getString(entry.name, null);
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Invalid setting " + entry.name + ": " + e.getMessage()));
            return entry.data;
        }
    }

    /**
     * Updates the held value, makes changedKeys name only this key and writes through with
     * commit(), which returns only once the write is done; posts no ConfigChangeEvent and needs
     * load to have run, since preferences is null before.
     */
    private static synchronized void set(String name, boolean value) {
        entries.get(name).setData(value);
        changedKeys = new ArrayList<>();
        changedKeys.add(name);
        preferences.edit().putBoolean(name, value).commit();
    }

    /**
     * Returns the entry's current value; a name that was never registered throws
     * NullPointerException because entries.get returns null.
     */
    private static Object get(String name) {
        return entries.get(name).getData();
    }

    /**
     * Only these three settings are written from code; the others change only through the stored
     * preferences and the next load.
     */
    public static void setEnabled(boolean value) { set("enabled", value); }
    public static void setIsMoving(boolean value) { set("isMoving", value); }
    public static void setSchedulerEnabled(boolean value) { set("schedulerEnabled", value); }

    /**
     * Each getter unboxes or casts the held value, so it throws if the held type differs from its
     * cast.
     */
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

    /**
     * Any case of "PUT" selects Volley's PUT; every other value, "GET" included, falls back to
     * POST.
     */
    public static int getHttpMethod() {
        return "PUT".equalsIgnoreCase((String) get("method")) ? Request.Method.PUT : Request.Method.POST;
    }

    /**
     * Builds a new list on each call; optInt gives 0 for an element that is not a number, so [7,
     * "x"] becomes [7, 0].
     */
    public static List<Integer> getTriggerActivities() {
        JSONArray activities = (JSONArray) get("triggerActivities");
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < activities.length(); i++) {
            types.add(activities.optInt(i));
        }
        return types;
    }
}
