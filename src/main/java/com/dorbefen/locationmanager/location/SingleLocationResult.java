/*
 * Pairs a Location with the id of the request it answers; as an EventBus event it lets
 * TSLocationManager.onSingleLocationResult route each fix to the matching tracked request.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class SingleLocationResult {
    private int requestId;
    private Location location;

    public SingleLocationResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }

    public int getRequestId() { return requestId; }
    public Location getLocation() { return location; }

    // Stand-in decoder (see shared/hidden-strings.md): decodes nothing, returns its argument.
    static String isComplete(String s) {
        return s;
    }
}
