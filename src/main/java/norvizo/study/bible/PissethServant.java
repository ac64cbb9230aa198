/*
 * Re-arms alarms whenever a broadcast with any non-null action arrives. It reschedules the
 * reminder if enabled, then reschedules the verse alarm with alarm id 1. The saved "verTime" and
 * "verFreq" values are used, falling back to the default verse time and "day".
 */
package norvizo.study.bible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PissethServant extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(action != null)
        {
            AppPreferences settings = AppPreferences.INSTANCE;
            if(settings.isReminderEnabled(context))settings.scheduleReminder(context);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            String notifTime = preferences.getString("verTime", settings.getDefaultVerseTime());
            String notifRepeat = preferences.getString("verFreq", "day");

            // The arguments name MiriamNursing and the "verTime" key for the alarm being
            // scheduled.
            settings.scheduleAlarm(1, notifTime, context, notifRepeat, "MiriamNursing", 1, "verTime");
        }
    }
}
