/*
 * Wraps one Location so it can travel as a typed watch-position result.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class WatchPositionResult {
    private Location location;

    public WatchPositionResult(Location location) {
        this.location = location;
    }

    public Location getLocation() { return location; }
}
