// Stand-in for the Google Play services location class of this name (the served library needs Play services, which the host lacks):
// hands out the location client.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
