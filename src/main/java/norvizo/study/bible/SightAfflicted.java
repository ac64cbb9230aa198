/*
 * Runs BibleDatabase.initialize, stores the book count as "bookTotal", closes the database and
 * sets appRunning to true before choosing the next screen. It finishes itself at once, so back
 * never returns here.
 */
package norvizo.study.bible;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import pub.devrel.easypermissions.EasyPermissions;

// The launcher: readies the database, then opens the intro while permissions are missing, else home.
public class SightAfflicted extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences appPrefs = AppPreferences.INSTANCE;
        BibleDatabase database = new BibleDatabase(this);
        database.initialize();
        database.openDatabase();
        SharedPreferences prefs = appPrefs.getPreferences(this);
        prefs.edit().putInt("bookTotal", database.getBookCount()).apply();
        database.closeDatabase();
        // Resets the flag that showExitAd cleared on the last exit, so shouldFinish stops asking
        // screens to close.
        appPrefs.setAppRunning(this, true);

        Intent next;
        // The intro is chosen only when either permission is missing and "neverPermissions" is
        // unset. Once that flag is set, home opens even without permissions.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)
                && !prefs.getBoolean("neverPermissions", false)) {
            next = new Intent(this, IntroActivity.class);
        } else {
            next = new Intent(this, HomeActivity.class);
            next.putExtra("Ref", "Splash");
        }
        startActivity(next);
        finish();
    }
}
