// Stand-in for the Google Mobile Ads (AdMob) SDK class of this name (not served by any registry):
// a banner size; nothing is drawn, so no dimensions are kept.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
