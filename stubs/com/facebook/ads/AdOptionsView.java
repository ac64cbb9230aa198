// Stand-in for the Audience Network SDK class of this name (not served by any registry):
// a plain empty view; the ad service is not rebuilt.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {

    public AdOptionsView(Context context, Ad ad, NativeAdLayout layout) {
        super(context);
    }

    public void setIconColor(int color) {
    }

    public void setSingleIcon(boolean single) {
    }

    public void setIconSizeDp(int sizeDp) {
    }
}
