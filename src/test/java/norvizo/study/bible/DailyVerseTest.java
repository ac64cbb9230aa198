/*
 * Robolectric tests drive the settings screen, the alarm broadcasts and the toolbar service the
 * way a user or the system would, then check the result in the shadowed AlarmManager and
 * NotificationManager, the preferences and the bundled database. Each test starts from
 * Sample.freshInstall() and reads alarms through one shadow kept in a field. The helpers
 * openSettings and chooseDailyVerses open the settings fragment and pick a list row, idling the
 * main looper so dialog and listener work has finished before any assertion. setUp resets the
 * night mode that some tests change, and tearDown idles the looper so a recreation they trigger
 * runs within the same test.
 */
package norvizo.study.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

// The settings, the daily verse notification and the toolbar notification.
@RunWith(RobolectricTestRunner.class)
public class DailyVerseTest {

    private Application app;
    /**
     * The shadow wraps the application's one AlarmManager, so alarms armed by any screen or
     * receiver during a test all show up here.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Sample.freshInstall();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // the mode a fresh install starts in; a change of it recreates the open screens
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    // leaves no layout pending in the screens a later change of night mode recreates
    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsFragment openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // setup() has already run the activity through onResume, so the fragment is attached and
        // can be looked up in android.R.id.content straight away.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    // picks an entry of the daily verse list the way a user does: its dialog, then the row
    private void chooseDailyVerses(SettingsFragment fragment, int row) {
        fragment.findPreference("pref_daily_verses").performClick();
        // Idling lets the list preference's dialog actually show before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row index is passed as both position and id, which is how a tap on that row arrives;
        // row 1 picks the second entry (week below) and row 2 the third (never).
        dialog.getListView().performItemClick(null, row, row);
        // A second idle lets the change listener finish arming or cancelling before the caller
        // inspects the alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // choosing week arms a weekly alarm for MiriamNursing (action "1"); choosing never cancels it
    @Test
    public void weekArmsAndNeverCancelsTheAlarm() {
        SettingsFragment fragment = openSettings();
        chooseDailyVerses(fragment, 1);
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        // Exactly one alarm: a second alarm armed alongside the weekly one would fail here.
        assertEquals(1, armed.size());
        // INTERVAL_DAY * 7 is 86,400,000 × 7 = 604,800,000 ms, the weekly repeat.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, armed.get(0).getIntervalMs());
        // getSavedIntent reads back the intent inside the alarm's PendingIntent, so the receiver
        // class and the action can be checked.
        Intent fired = shadowOf(armed.get(0).operation).getSavedIntent();
        assertEquals(MiriamNursing.class.getName(), fired.getComponent().getClassName());
        assertEquals("1", fired.getAction());

        chooseDailyVerses(fragment, 2);
        // After the never row no alarm of any kind is left scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    // the time picker re-arms the daily alarm at the chosen time
    @Test
    public void theTimePickerRearmsTheAlarm() {
        openSettings().findPreference("btnDateFilter").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens at hour 8 on a fresh install.
        assertEquals(8, ((ShadowTimePickerDialog) shadowOf(picker)).getHourOfDay());
        // Setting the time and pressing the positive button is what a user does; the listener runs
        // synchronously on the click, so no idle is needed before reading the alarm.
        picker.updateTime(21, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar at = Calendar.getInstance();
        // The trigger time is turned back into a Calendar in the default time zone, so hour and
        // minute compare as local time.
        at.setTimeInMillis(alarms.getScheduledAlarms().get(0).getTriggerAtMs());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));
        // The time is kept as text under verTime; 21 and 15 give "21:15", and the boot test's
        // "7:30" shows the hour is not zero-padded.
        assertEquals("21:15", PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", ""));
    }

    // Android 5 and 6 get a dialog of their own, where 12 PM is noon
    @Test
    public void theOldTimeDialogSavesNoon() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field; ReflectionHelpers overwrites it so the code under test
        // takes its Android 6 branch, and the finally block restores the real level for later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            openSettings().findPreference("btnDateFilter").performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((Spinner) dialog.findViewById(R.id.hourSpinner)).setSelection(12);
            ((Spinner) dialog.findViewById(R.id.minuteSpinner)).setSelection(30);
            ((Spinner) dialog.findViewById(R.id.timeSpinner)).setSelection(1);
            // With hour row 12, minute row 30 and the second period row chosen, the saved value
            // must be "12:30": hour 12 stays 12 and is not turned into 0 or 24.
            dialog.findViewById(R.id.promptSave).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The assertion comes after the finally block so SDK_INT is already restored even if it
        // fails.
        assertEquals("12:30", PreferenceManager.getDefaultSharedPreferences(app).getString("verTime", ""));
    }

    // the language and voice lists are filled from the speech engine once it is ready
    @Test
    public void theSpeechListsComeFromTheEngine() {
        // The shadow's static language and voice lists are what the engine reports; they are
        // filled before openSettings creates the TextToSpeech instance that queries them.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-abc-local", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        SettingsFragment fragment = openSettings();
        // The listener handed to the TextToSpeech constructor is pulled out so the test decides
        // when initialisation completes and with which status.
        TextToSpeech.OnInitListener engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
        ListPreference languages = fragment.findPreference("pref_audio_lang");
        ListPreference voices = fragment.findPreference("pref_audio_voices");
        // an engine that failed to start offers nothing
        engine.onInit(TextToSpeech.ERROR);
        assertFalse(languages.isEnabled() || voices.isEnabled());
        engine.onInit(TextToSpeech.SUCCESS);
        // Only English was made available, so "en" is the value picked.
        assertEquals("en", languages.getValue());
        assertTrue(Arrays.asList(languages.getEntryValues()).contains("en_US"));
        // The French voice is left out, so the voice list follows the language; the US voice shows
        // as "en_US (Sfg Local)", its locale followed by words of its name, capitalised.
        assertEquals("[en_US (Sfg Local)]", Arrays.toString(voices.getEntries()));
        assertTrue(languages.isEnabled() && voices.isEnabled());
    }

    // the first start arms a daily alarm; its broadcast posts a verse of the sample, tap and action lead on
    @Test
    public void theAlarmPostsTheDailyVerse() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        SightAfflicted splash = Robolectric.buildActivity(SightAfflicted.class).setup().get();
        // The intent the splash activity started is replayed into HomeActivity, so home runs with
        // the same extras a real first launch gives it.
        Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        // The first start arms the daily frequency: INTERVAL_DAY, 86,400,000 ms.
        assertEquals(AlarmManager.INTERVAL_DAY, armed.get(0).getIntervalMs());
        // fireAlarm sends the alarm's PendingIntent; idling delivers it so the receiver can post
        // notification 3010.
        alarms.fireAlarm(armed.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3010);

        // The tap intent carries b_id, c_number, v_number and v_text; the test reads the same
        // verse from the database to check they agree.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(VerseImageActivity.class.getName(), tap.getComponent().getClassName());
        BibleDatabase database = new BibleDatabase(app);
        database.openDatabase();
        int bookId = tap.getIntExtra("b_id", 0);
        // b_id is passed through getBookNumberById before getVerse, so both values are needed to
        // find the row.
        Cursor verse = database.getVerse(database.getBookNumberById(bookId), tap.getIntExtra("c_number", 0), tap.getIntExtra("v_number", 0));
        String text = verse.getString(verse.getColumnIndex("texto"));
        verse.close();
        assertEquals(text, tap.getStringExtra("v_text"));
        // The text is book name, chapter:verse, then the verse in quotes; book "Genesis", chapter
        // 1, verse 1 would read Genesis 1:1 "…".
        assertEquals(database.getBookName(bookId) + " " + tap.getIntExtra("c_number", 0) + ":" + tap.getIntExtra("v_number", 0)
                + " \"" + text + "\"", shown.extras.getString(Notification.EXTRA_TEXT));
        database.closeDatabase();

        // The first action's intent opens PresentJeduthun, which is expected to lead on to
        // SettingsActivity.
        Intent quickAccess = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        PresentJeduthun present = Robolectric.buildActivity(PresentJeduthun.class, quickAccess).setup().get();
        assertEquals(SettingsActivity.class.getName(), shadowOf(present).getNextStartedActivity().getComponent().getClassName());
    }

    // the database that copied itself draws a blessing at once; a blessing whose verse is missing posts none
    @Test
    public void blessingsComeOnlyFromVersesThatExist() {
        // Clearing the preferences and deleting the file makes initialize() copy the database
        // afresh; the path is relative to the test's working directory.
        AppPreferences.INSTANCE.getPreferences(app).edit().clear().commit();
        new File("data/data/norvizo.study.bible/databases/bible.db").delete();
        BibleDatabase database = new BibleDatabase(app);
        database.initialize();
        database.openDatabase();
        // The fresh copy yields a draw of five blessings.
        assertEquals(5, database.getRandomBlessing().size());
        database.closeDatabase();

        // The file is opened directly, not through BibleDatabase, so the test can change rows the
        // app code then reads.
        SQLiteDatabase file = SQLiteDatabase.openDatabase("data/data/norvizo.study.bible/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("DELETE FROM bless WHERE id > 1");
        // Only blessing 1 is left and it points at verse 99, which the test expects not to exist,
        // so the receiver must post nothing rather than an empty verse.
        file.execSQL("UPDATE bless SET verse = '99' WHERE id = 1");
        file.close();
        // The receiver is called directly with action "1", the same action the scheduled alarm
        // carries, so no alarm needs to fire.
        new MiriamNursing().onReceive(app, new Intent("1"));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    // an old install imports the blessings at the start; an import that fails is undone and tried again at the next
    @Test
    public void aFailedBlessingImportIsTriedAgain() {
        SharedPreferences prefs = AppPreferences.INSTANCE.getPreferences(app);
        // The connection stays open across both initialize() calls so each row count reads the
        // same file.
        SQLiteDatabase file = SQLiteDatabase.openDatabase("data/data/norvizo.study.bible/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("DELETE FROM bless WHERE id != 5");
        // Only row 5 is kept, and the unique index on (book, chapter, verse) makes an import that
        // inserts that verse again fail on the constraint.
        file.execSQL("CREATE UNIQUE INDEX one_blessing ON bless (book, chapter, verse)");
        // isUpgraded false marks an old install whose blessing import is still pending.
        prefs.edit().putBoolean("isUpgraded", false).commit();
        new BibleDatabase(app).initialize();
        // One row and a still-false flag show the failed import was rolled back and left for the
        // next start.
        assertEquals(1, DatabaseUtils.queryNumEntries(file, "bless"));
        assertFalse(prefs.getBoolean("isUpgraded", true));

        // With the table empty nothing collides, so the retry inserts all 20 rows and sets the
        // flag.
        file.execSQL("DELETE FROM bless");
        new BibleDatabase(app).initialize();
        assertEquals(20, DatabaseUtils.queryNumEntries(file, "bless"));
        assertTrue(prefs.getBoolean("isUpgraded", false));
        file.close();
    }

    // boot re-arms a set alarm from the stored time and frequency, and arms none once "never" was chosen
    @Test
    public void bootRearmsTheSetAlarm() {
        // isAlarm lives in the app preferences while the time and frequency live in the default
        // preferences; the boot receiver needs both stores filled.
        AppPreferences.INSTANCE.getPreferences(app).edit().putInt("isAlarm", 1).apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "7:30").putString("verFreq", "week").apply();
        // The broadcast reaches the receiver registered for BOOT_COMPLETED; idling delivers it
        // before the alarms are read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(1, armed.size());
        // The stored "week" gives 604,800,000 ms, not the daily interval.
        assertEquals(AlarmManager.INTERVAL_DAY * 7, armed.get(0).getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(armed.get(0).getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // Choosing never and booting again leaves no alarm, so the choice is honoured on the next
        // boot.
        chooseDailyVerses(openSettings(), 2);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    // the toolbar switch starts ToolbarService; its Daily button opens the stored daily verse through home
    @Test
    public void aToolbarButtonReachesItsScreen() {
        SettingsFragment fragment = openSettings();
        fragment.findPreference("pref_toolbar").performClick();
        // Robolectric only records the start request, so the service is built by hand from that
        // intent below.
        Intent toolbar = shadowOf(app).getNextStartedService();
        assertEquals(ToolbarService.class.getName(), toolbar.getComponent().getClassName());
        // A start without extras posts the notification; its contentView is the RemoteViews built
        // on the toolbar layout.
        ToolbarService service = Robolectric.buildService(ToolbarService.class, toolbar).create().startCommand(0, 1).get();
        assertEquals(R.layout.notification_toolbar, shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());

        new MiriamNursing().onReceive(app, new Intent("1"));
        // The receiver has just stored dailyVerse as "|"-separated fields; split takes a regex, so
        // the bar is escaped, as a bare | would split between every character.
        String[] daily = AppPreferences.INSTANCE.getPreferences(app).getString("dailyVerse", "").split("\\|");
        // The intent is the one the Daily button's PendingIntent carries, so the service stores
        // "Daily" and starts home.
        Robolectric.buildService(ToolbarService.class, new Intent(app, ToolbarService.class).putExtra("ExtraData", "Daily"))
                .create().startCommand(0, 2);
        Intent home = shadowOf(app).getNextStartedActivity();
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Intent shown = shadowOf(homeActivity).getNextStartedActivity();
        assertEquals(VerseImageActivity.class.getName(), shown.getComponent().getClassName());
        // Fields 7 and 3 of the stored daily verse must reach VerseImageActivity as its text and
        // verse number.
        assertEquals(daily[7], shown.getStringExtra("v_text"));
        assertEquals(Integer.parseInt(daily[3]), shown.getIntExtra("v_number", 0));

        // A second click turns the switch off, which stops the service.
        fragment.findPreference("pref_toolbar").performClick();
        assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // the night-mode switch stores modType, and shows the mode in force after home's night menu changed it
    @Test
    public void theNightSwitchStoresModType() {
        SharedPreferences prefs = AppPreferences.INSTANCE.getPreferences(app);
        SwitchPreference night = openSettings().findPreference("pref_night_mode");
        // Idling lets the mode change and the recreation it triggers complete before the checks.
        night.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home's night item toggles the mode back to day; the settings screen opened next must
        // show that mode, not the switch's last stored state.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_night));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, prefs.getInt("modType", 0));
        night = openSettings().findPreference("pref_night_mode");
        assertFalse(night.isChecked());
        night.performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("modType", 0));
        // Each click writes its value at once: on gives MODE_NIGHT_YES, off gives MODE_NIGHT_NO,
        // which also becomes the default mode.
        night.performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
