// Stand-in for the Google Play services location class of this name (not served by any registry):
// receives location results; b() is empty for subclasses to override.
package com.google.android.gms.location;

public class LocationCallback {

    public LocationCallback() {
    }

    public void b(LocationResult result) {
    }
}
