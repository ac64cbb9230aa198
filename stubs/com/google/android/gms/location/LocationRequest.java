// Stand-in for the Google Play services location class of this name (not served by any registry):
// the settings of a location request; only the update interval set by h() is used.
package com.google.android.gms.location;

public class LocationRequest {

    int priority;
    long interval;
    long kMillis;
    long iMillis;

    public static LocationRequest d() {
        return new LocationRequest();
    }

    public void l(int priority) {
        this.priority = priority;
    }

    public void h(long millis) {
        interval = millis;
    }

    public void k(long millis) {
        kMillis = millis;
    }

    public void i(long millis) {
        iMillis = millis;
    }
}
