// Stand-in for the Google Play services location class of this name (the served library needs Play services, which the host lacks):
// the settings of a location request; only the fastest interval is used, as the system's minimum time between updates.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;
    long interval;
    long fastestInterval;
    long maxWaitTime;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setFastestInterval(long millis) {
        fastestInterval = millis;
    }

    public void setMaxWaitTime(long millis) {
        maxWaitTime = millis;
    }

    public void setInterval(long millis) {
        interval = millis;
    }
}
