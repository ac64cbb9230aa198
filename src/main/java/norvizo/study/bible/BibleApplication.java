/*
 * The Application object stores itself in a static field for getContext and holds static flags and
 * counters shared across the process. Each process start adds one to "sessions" in the private
 * preference file. getContext returns null until onCreate has run.
 */
package norvizo.study.bible;

import android.app.Application;
import android.content.Context;
import android.location.Location;

public class BibleApplication extends Application {

    public static int interstitialRetryCount = 0;
    public static Location lastLocation;
    public static boolean facebookEnabled = true;
    public static boolean admobEnabled = true;
    public static int openCount = 0;

    private static BibleApplication instance;
    /**
     * Kept only in memory, so it is lost when the process ends.
     */
    private int pendingAction;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPreferences.INSTANCE.getPreferences(this).edit().putInt("sessions", getSessionCount() + 1).apply();
    }

    public int getSessionCount() {
        return AppPreferences.INSTANCE.getPreferences(this).getInt("sessions", 0);
    }

    public int getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(int pendingAction) {
        this.pendingAction = pendingAction;
    }
}
