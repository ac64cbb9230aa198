// Stand-in for the Audience Network SDK class of this name (not served by any registry):
// callbacks of a native or native banner ad.
package com.facebook.ads;

public interface NativeAdListener {

    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onMediaDownloaded(Ad ad);
}
