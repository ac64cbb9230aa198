// Stand-in for the Audience Network SDK class of this name (not served by any registry):
// the ad service is not rebuilt, so every load reports "No fill" to the listener on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeBannerAd extends NativeAd {

    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void registerViewForInteraction(View adView, MediaView iconView, List<View> clickableViews) {
    }
}
