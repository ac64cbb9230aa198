// Stand-in for the Google Mobile Ads (AdMob) SDK class of this name (not served by any registry):
// an ad request; loads never reach a server, so its settings are not kept.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {

    public static class Builder {

        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
