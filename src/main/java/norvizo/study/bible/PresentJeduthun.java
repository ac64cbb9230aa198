/*
 * Launched from the notification's settings action, this activity applies the stored night mode,
 * logs the event and opens SettingsActivity. It never calls finish itself. The notification
 * intent's FLAG_ACTIVITY_NO_HISTORY keeps it off the back stack once the user leaves it.
 */
package norvizo.study.bible;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

public class PresentJeduthun extends BaseActivity {

    int modType;
    SharedPreferences prefs;
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("BiblePreferences", MODE_PRIVATE);
        // When no mode has been stored, MODE_NIGHT_NO applies.
        modType = prefs.getInt("modType",AppCompatDelegate.MODE_NIGHT_NO);
        AppCompatDelegate.setDefaultNightMode(modType);

        AnalyticsLogger analytics = AnalyticsLogger.INSTANCE;
        analytics.logEvent(this,"Settings","Open", "From notification");
        Intent nextIntent = new Intent(this, SettingsActivity.class);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(nextIntent);
    }
}
