// Stand-in for the Google Play services location class of this name (the served library needs Play services, which the host lacks):
// the locations of one update; getLastLocation() gives the last one.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {

    private final List<Location> locations;

    public LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
