/*
 * Stores geofence configs in one SQLite table keyed by identifier, with one shared instance per
 * process. Each config is validated by parsing it into a TSGeofence before it is written; parse
 * failures are kept as messages in a shared errors list that each create call resets.
 * allWithinRadius reads every row back, keeps those whose centre lies within the radius of a point
 * and returns them nearest first, up to a limit.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofences, kept in SQLite as their JSON config under their identifier.
 */
public class GeofenceDAO extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "geofences.db";
    private static final String TABLE = "geofences";

    /**
     * Built lazily by getInstance; the private constructor keeps this the only instance.
     */
    private static GeofenceDAO instance;

    /**
     * Shared across calls: both create methods clear it, while insert and allWithinRadius append
     * to it; getErrors hands out this same list, not a copy.
     */
    private List<String> errors = new ArrayList<>();

    /**
     * Synchronized and built on the application context, so concurrent first calls share one
     * helper that holds no activity.
     */
    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        // Schema version 1 with no cursor factory; onUpgrade has nothing to migrate at this
        // version.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // identifier is the primary key, so storing a config with an existing identifier replaces
        // that row instead of adding one.
        db.execSQL("CREATE TABLE " + TABLE + " (identifier TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int count() {
        // Counts every row, with no filter.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    public List<String> getErrors() {
        return errors;
    }

    public boolean create(JSONObject config) {
        // Errors from an earlier call are dropped first, so after this call the list holds at most
        // this config's failure.
        errors.clear();
        return insert(config);
    }

    /**
     * Returns how many entries were stored. Example: two valid configs and the string "x" give 2,
     * with one message in errors, since optJSONObject yields null for the non-object.
     */
    public int create(JSONArray geofences) {
        errors.clear();
        int count = 0;
        for (int i = 0; i < geofences.length(); i++) {
            if (insert(geofences.optJSONObject(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns true only when the config parsed and the row was written; parse failures are
     * recorded in errors and give false.
     */
    private boolean insert(JSONObject config) {
        try {
            if (config == null) {
                // A null config, such as a non-object array element, is turned into a
                // JSONException so it is recorded like any other invalid config.
                throw new JSONException("Geofence config is not an object");
            }
            // Parsing doubles as validation: a missing identifier, latitude, longitude or radius
            // throws here and nothing is written.
            TSGeofence geofence = new TSGeofence(config);
            ContentValues values = new ContentValues();
            values.put("identifier", geofence.identifier);
            // The config is stored exactly as given, not as TSGeofence rebuilds it, so keys the
            // class does not read are kept.
            values.put("json", config.toString());
            // replace returns -1 on failure, giving false; a duplicate identifier overwrites the
            // old row.
            return getWritableDatabase().replace(TABLE, null, values) != -1;
        } catch (JSONException e) {
            errors.add(e.getMessage());
            return false;
        }
    }

    public boolean destroy(String identifier) {
        // True only when a row with that identifier existed and was deleted.
        return getWritableDatabase().delete(TABLE, "identifier = ?", new String[] { identifier }) > 0;
    }

    public void destroyAll() {
        // Empties the table but keeps it.
        getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * The geofences whose centre lies within radius metres of the given point, nearest first.
     */
    public List<TSGeofence> allWithinRadius(int radius, double latitude, double longitude, int limit) {
        // Distances are kept by object so the sort can read them without recomputing them.
        final Map<TSGeofence, Float> distances = new HashMap<>();
        List<TSGeofence> geofences = new ArrayList<>();
        // Reads only the json column of every row; filtering happens in Java, not in SQL.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "json" }, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                TSGeofence geofence = new TSGeofence(new JSONObject(cursor.getString(0)));
                float[] result = new float[1];
                Location.distanceBetween(latitude, longitude, geofence.latitude, geofence.longitude, result);
                // Distance is in metres and the boundary counts as inside: a centre exactly radius
                // metres away is kept.
                if (result[0] <= radius) {
                    distances.put(geofence, result[0]);
                    geofences.add(geofence);
                }
            }
        } catch (JSONException e) {
            // A row that fails to parse ends the scan; its message goes to errors and the
            // geofences found so far are still sorted and returned.
            errors.add(e.getMessage());
        } finally {
            // Closed in finally so the cursor is released even when parsing throws.
            cursor.close();
        }
        // Ascending distance, nearest first.
        Collections.sort(geofences, new Comparator<TSGeofence>() {
            @Override
            public int compare(TSGeofence a, TSGeofence b) {
                return Float.compare(distances.get(a), distances.get(b));
            }
        });
        // Example: radius 1000 with centres at 300, 1200 and 50 metres keeps [50, 300]; with limit
        // 1 only the 50-metre one is returned, as a subList view of the sorted list.
        return (geofences.size() > limit) ? geofences.subList(0, limit) : geofences;
    }
}
