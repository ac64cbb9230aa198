package norvizo.study.bible;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

// No analytics service is part of the app: events and screens go to Logcat.
public enum AnalyticsLogger {

    INSTANCE;

    private static final String TAG = "Analytics";

    public void logEvent(Context context, String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public void logScreen(Activity activity, String screenName) {
        Log.i(TAG, "Screen: " + screenName);
    }
}
