// Stand-in for the Google Play services location class of this name (the served library needs Play services, which the host lacks):
// receives location results; onLocationResult() is empty for subclasses to override.
package com.google.android.gms.location;

public class LocationCallback {

    public LocationCallback() {
    }

    public void onLocationResult(LocationResult result) {
    }
}
