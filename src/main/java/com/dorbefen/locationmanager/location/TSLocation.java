/*
 * Wraps an Android Location as a recorded fix, settling at construction a uuid and a UTC timestamp
 * string and keeping the moving flag and event name the caller gives. renderJson turns it into the
 * JSON shape handed to callbacks: uuid, timestamp, is_moving, event and a nested coords object.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A recorded location: the Location with its uuid, moving state and the event that produced it.
 */
public class TSLocation {
    private Location location;
    private String uuid;
    private String timestamp;
    private Boolean isMoving;
    private String event;

    public TSLocation(Location location, boolean isMoving, String event) {
        this.location = location;
        this.isMoving = isMoving;
        this.event = event;
        Bundle extras = location.getExtras();
        // A uuid carried in the location's extras, under the key the two helper calls return, is
        // read when extras exist.
        String id = (extras != null) ? extras.getString(start(SingleLocationResult.isComplete(""))) : null;
        // That uuid is reused when present and non-empty; otherwise a random UUID is made, so
        // every TSLocation has a uuid.
        this.uuid = (id != null && !id.isEmpty()) ? id : UUID.randomUUID().toString();
        // A new formatter per instance keeps it unshared, as SimpleDateFormat is not thread-safe;
        // the locale is fixed to US so the digits do not follow the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatted in UTC with milliseconds; a fix time of 0 gives "1970-01-01T00:00:00.000Z".
        this.timestamp = format.format(new Date(location.getTime()));
    }

    public String getUUID() { return uuid; }
    public String getTimestamp() { return timestamp; }
    public Boolean getIsMoving() { return isMoving; }

    /**
     * Heading is taken from the Location's bearing; coords is filled before the top-level keys.
     */
    public JSONObject renderJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("uuid", uuid);
            json.put("timestamp", timestamp);
            json.put("is_moving", isMoving);
            json.put("event", event);
            json.put("coords", coords);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return json;
    }

    // Stand-in decoder (see shared/hidden-strings.md): decodes nothing, returns its argument.
    static String start(String s) {
        return s;
    }
}
