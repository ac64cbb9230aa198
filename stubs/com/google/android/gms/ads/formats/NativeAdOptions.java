// Stand-in for the Google Mobile Ads (AdMob) SDK class of this name (not served by any registry):
// native ad options; loads never reach a server, so they are not kept.
package com.google.android.gms.ads.formats;

public class NativeAdOptions {

    public static final int ORIENTATION_PORTRAIT = 1;

    public static class Builder {

        public Builder setImageOrientation(int orientation) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
