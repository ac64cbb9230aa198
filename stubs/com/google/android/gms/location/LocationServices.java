// Stand-in for the Google Play services location class of this name (not served by any registry):
// hands out the location client.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient a(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
