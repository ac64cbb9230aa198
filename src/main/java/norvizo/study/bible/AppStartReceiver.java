/*
 * Reacts to any broadcast with a non-null action by rescheduling the reminder through
 * AppPreferences, but only while the reminder setting is enabled.
 */
package norvizo.study.bible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction() != null) {
			final AppPreferences appPreferences = AppPreferences.INSTANCE;
			if (appPreferences.isReminderEnabled(context)) {
				appPreferences.scheduleReminder(context);
			}
		}
	}
}
