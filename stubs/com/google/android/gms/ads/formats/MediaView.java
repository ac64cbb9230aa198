// Stand-in for the Google Mobile Ads (AdMob) SDK class of this name (not served by any registry):
// a plain view from the native ad layouts.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaContent(Object mediaContent) {
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
    }
}
