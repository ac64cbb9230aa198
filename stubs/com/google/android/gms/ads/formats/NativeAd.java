// Stand-in for the Google Mobile Ads (AdMob) SDK class of this name (not served by any registry):
// holds the image type of native ads.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}
