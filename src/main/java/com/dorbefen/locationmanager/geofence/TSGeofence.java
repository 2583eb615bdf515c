/*
 * Parses a geofence's JSON config into public fields, requiring identifier, latitude, longitude
 * and radius and defaulting the rest. build turns those fields into a Play Services Geofence that
 * never expires, and asJson writes them back under the same keys, so its output parses again into
 * the same field values.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence as its JSON config describes it (identifier, latitude, longitude, radius, notify
 * flags, loitering delay, extras).
 */
public class TSGeofence {
    // The identifier's key is the one GeofenceManager reads.
    static final String IDENTIFIER = g(d(""));

    public String identifier;
    public double latitude;
    public double longitude;
    public float radius;
    public boolean notifyOnEntry;
    public boolean notifyOnExit;
    public boolean notifyOnDwell;
    public int loiteringDelay;
    public JSONObject extras;

    /**
     * getString and getDouble throw JSONException for a missing or non-convertible required key;
     * GeofenceDAO relies on this to reject a config before storing it.
     */
    public TSGeofence(JSONObject config) throws JSONException {
        identifier = config.getString(IDENTIFIER);
        latitude = config.getDouble("latitude");
        longitude = config.getDouble("longitude");
        radius = (float) config.getDouble("radius");
        // Defaults when absent: entry and exit notify, dwell does not, loiteringDelay is 0 and
        // extras is null.
        notifyOnEntry = config.optBoolean("notifyOnEntry", true);
        notifyOnExit = config.optBoolean("notifyOnExit", true);
        notifyOnDwell = config.optBoolean("notifyOnDwell", false);
        loiteringDelay = config.optInt("loiteringDelay", 0);
        extras = config.optJSONObject("extras");
    }

    /**
     * The transition mask is the OR of the enabled flags; with the defaults it is ENTER | EXIT,
     * and with dwell added it also includes DWELL.
     */
    public Geofence build() {
        int transitions = 0;
        if (notifyOnEntry) {
            transitions |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (notifyOnExit) {
            transitions |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (notifyOnDwell) {
            transitions |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
        // The request id is the identifier, so transitions reported by Play Services map back to
        // this geofence by that string.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .build();
    }

    /**
     * Uses the same IDENTIFIER key as the constructor, so the result can be parsed back into a
     * TSGeofence.
     */
    public JSONObject asJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(IDENTIFIER, identifier);
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("radius", radius);
        json.put("notifyOnEntry", notifyOnEntry);
        json.put("notifyOnExit", notifyOnExit);
        json.put("notifyOnDwell", notifyOnDwell);
        json.put("loiteringDelay", loiteringDelay);
        // org.json removes a key that is put with null, so a geofence without extras has no extras
        // key in the output.
        json.put("extras", extras);
        return json;
    }

    // Stand-in decoders (see shared/hidden-strings.md): they decode nothing and return their argument.
    static String g(String s) { return s; }
    static String d(String s) { return s; }
    static String decryptString(String s) { return s; }
    static String decryptStringAlt(String s) { return s; }
}
