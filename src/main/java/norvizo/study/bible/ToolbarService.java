/*
 * Runs the toolbar notification as a foreground service and also handles its button presses. A
 * start without "ExtraData" wires one pending service intent per button, each carrying the word at
 * the same index of WORDS, then posts the ongoing notification. A start carrying a word saves it
 * in the app preferences and brings up HomeActivity, which reads it from there.
 */
package norvizo.study.bible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

// The persistent notification of pref_toolbar; a button puts its word in "ExtraData" and opens home.
public class ToolbarService extends Service {

    /**
     * WORDS and BUTTONS are paired by index, so both arrays must keep the same length and order,
     * or a button is wired to another word or the loop throws.
     */
    private static final String[] WORDS = {"Favorites", "Notes", "Daily", "Random", "Settings"};
    private static final int[] BUTTONS = {R.id.tb_favorites, R.id.tb_notes, R.id.tb_daily, R.id.tb_random, R.id.tb_settings};
    private static final String CHANNEL = "toolbar";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system delivers a null intent, which falls through to rebuilding
        // the notification.
        String extraData = intent == null ? null : intent.getStringExtra("ExtraData");
        if (extraData != null) {
            AppPreferences.INSTANCE.getPreferences(this).edit().putString("ExtraData", extraData).apply();
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context;
            // CLEAR_TOP reuses a HomeActivity already in the task instead of stacking a new one.
            startActivity(new Intent(this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return START_STICKY;
        }
        RemoteViews buttons = new RemoteViews(getPackageName(), R.layout.notification_toolbar);
        for (int i = 0; i < WORDS.length; i++) {
            Intent press = new Intent(this, ToolbarService.class).putExtra("ExtraData", WORDS[i]);
            // The request code i keeps the five pending intents apart: they differ only in extras,
            // which intent matching ignores, so with one shared code FLAG_UPDATE_CURRENT would
            // leave every button sending the last word.
            buttons.setOnClickPendingIntent(BUTTONS[i], PendingIntent.getService(this, i, press,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder.setChannelId(CHANNEL);
        }
        startForeground(3011, builder.setSmallIcon(R.drawable.ic_book).setContent(buttons).setOngoing(true).build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
