/*
 * Builds the app's settings screen from a preference XML, hides options according to platform
 * level and stored flags, and reacts to preference changes by requesting permissions, starting or
 * stopping the toolbar service, switching night mode and rescheduling the daily verse alarm. A
 * TextToSpeech engine created in onCreatePreferences reports back through onInit, which fills the
 * audio language and voice lists once the engine is ready. The daily verse time is edited through
 * a spinner dialog on API 21 to 23 or a TimePickerDialog otherwise, and both paths pass the chosen
 * hour and minute to the shared helper's scheduleAlarm with the current frequency choice. The
 * change listener is registered on create and on resume and removed on pause, and the speech
 * engine is stopped and shut down on pause, view destruction, destruction and detach.
 */
package norvizo.study.bible;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        TimePickerDialog.OnTimeSetListener,
        TextToSpeech.OnInitListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Shared helper singleton that supplies stored settings, alarm scheduling, permission request
     * building, the toolbar service start and the list of autostart intents.
     */
    private final AppPreferences helper = AppPreferences.INSTANCE;
    private final AnalyticsLogger tracker = AnalyticsLogger.INSTANCE;
    /**
     * Default shared preferences, assigned in onCreatePreferences; loadTtsVoices and the
     * permission-denied and overlay handlers read or write it, so they rely on onCreatePreferences
     * having run first.
     */
    private SharedPreferences prefs;
    /**
     * Last daily verse time read from the "verTime" key, in "hours:minutes" form, which callers
     * split on the colon.
     */
    private String verseTime;
    /**
     * Set in onAttach, filled from the application context in onCreatePreferences if still null,
     * and cleared again in onDetach.
     */
    private Context context;
    /**
     * Captured in onAttach; used as the screen for the analytics log and as the origin of the
     * subscribe intent.
     */
    private Activity activity;
    private ListPreference dailyVersesPref;
    private ListPreference audioLangPref;
    private ListPreference audioVoicesPref;
    private TextToSpeech tts;
    /**
     * Current AppCompatDelegate night mode, loaded from "modType" on create, flipped by the night
     * mode listener and written back to the same key.
     */
    int nightModeType;
    /**
     * Runtime permission switches; the denial and overlay handlers uncheck them so the screen
     * matches the stored false value.
     */
    private SwitchPreference locationPref, statePref, overlayPref;
    /**
     * Becomes true once any autostart intent resolves to an activity; nothing in this class sets
     * it back to false.
     */
    private boolean autostartFound = false;

    /**
     * Both bounds are inclusive, so isSdkInRange(21, 22) is true on API 21 and on API 22.
     */
    private static boolean isSdkInRange(int min, int max) {
        int sdk = Build.VERSION.SDK_INT;
        return sdk >= min && sdk <= max;
    }

    /**
     * Pairs the string stored as a list entry value with the label shown to the user; the lists
     * here are sorted with labelOrder, not with the natural ordering.
     */
    static class VoiceOption implements Comparable<VoiceOption> {

        /**
         * For languages this is the locale string such as "en_US"; for voices it is the
         * semicolon-joined voice descriptor built in loadTtsVoices.
         */
        private String value;
        private String label;

        VoiceOption(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        @Override
        public int compareTo(VoiceOption o) {
            return 0;
        }

        /**
         * Compares labels ignoring case, so "english" and "English" sort as equal and keep their
         * insertion order in Collections.sort, which is stable.
         */
        public static Comparator<VoiceOption> labelOrder = new Comparator<VoiceOption>() {

            public int compare(VoiceOption one, VoiceOption two) {
                return one.getLabel().toUpperCase().
                        compareToIgnoreCase(two.getLabel().toUpperCase());
            }
        };
    }

    //load device TTS voices
    //filter by selected language
    private void loadTtsVoices() {
        // Runs from onInit after the engine reports success; the first pass fills the language
        // list, the second fills the voice list for the stored language on API 21 and above.
        List<VoiceOption> langVoices = new ArrayList<VoiceOption>();

        //get the list of languages known to the device
        for (Locale locale : Locale.getAvailableLocales()) {
            //check if language is available
            if (tts != null) {
                // Only the exact LANG_AVAILABLE result is accepted; locales the engine supports
                // down to country or variant return the higher LANG_COUNTRY_AVAILABLE or
                // LANG_COUNTRY_VAR_AVAILABLE codes and are not listed.
                if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
                    //add to list
                    String langDesc = locale.getDisplayName().substring(0, 1).toUpperCase() +
                            locale.getDisplayName().substring(1);
                    // The stored value is Locale.toString, for example "en_US", which is the
                    // format the voice pass below splits on the underscore.
                    langVoices.add(new VoiceOption(String.valueOf(locale), langDesc));
                }
            }
        }

        //sort alphabetically
        Collections.sort(langVoices, VoiceOption.labelOrder);

        //initialize list preference array
        CharSequence[] langOptions = new CharSequence[langVoices.size()];
        // Labels and values are parallel arrays, so index i of each must come from the same sorted
        // VoiceOption.
        CharSequence[] langValues = new CharSequence[langVoices.size()];

        //create array
        for (int i = 0; i < langOptions.length; i++) {

            //create options array
            langOptions[i] = langVoices.get(i).label;
            langValues[i] = langVoices.get(i).value;
        }

        //check if options created
        if (langOptions.length > 0) {
            //set options
            audioLangPref.setEntries(langOptions);
            // Entries are replaced only when at least one language was found; with none, the
            // preference keeps whatever entries and enabled state the XML gave it.
            audioLangPref.setEntryValues(langValues);
            audioLangPref.setEnabled(true);
        }

        // A default is applied only when nothing is stored yet; setValue on a ListPreference
        // persists the value, so the voice pass below reads it back.
        if (prefs.getString("pref_audio_lang", null) == null) {
            //set default language if not set already
            String language = getString(R.string.tts_lang);
            audioLangPref.setValue(language);
        }

        //check TTS is available and get voices for selected language
        if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Voice enumeration needs API 21, which is why this block is guarded by both the
            // engine and the platform level.
            List<VoiceOption> voices = new ArrayList<VoiceOption>();

            //create format for voice option
            //name;locale;quality;latency;required;features
            Set<Voice> voiceSet = tts.getVoices();
            // Each voice is checked against the stored language; matches become options whose
            // value is the full descriptor and whose label is the voice name.
            Iterator<Voice> itor = voiceSet.iterator();

            //look through voices
            while (itor.hasNext()) {
                //get next voice
                Voice thisVoice = itor.next();
                //get name of voice language option
                String appLang = PreferenceManager.getDefaultSharedPreferences(this.context).getString("pref_audio_lang", getString(R.string.tts_lang));
                //check for this language
                if (appLang.contains("_")) appLang = appLang.split("_")[0];
                // The stored language is cut to its language part, so "en_US" becomes "en", and
                // any voice whose locale string starts with "en" matches, for example "en_GB" as
                // well as "en_US".
                if (thisVoice.getLocale().toString().startsWith(appLang)) {
                    //add voice entry
                    String thisVoiceDesc = thisVoice.getName() + ";" + thisVoice.getLocale() + ";" +
                            thisVoice.getQuality() + ";" + thisVoice.getLatency() + ";" + thisVoice.isNetworkConnectionRequired() + ";" + thisVoice.getFeatures();
                    // The descriptor follows the name;locale;quality;latency;required;features
                    // layout given above, and it is what the "pref_audio_voices" preference
                    // stores.
                    voices.add(new VoiceOption(thisVoiceDesc, thisVoice.getName()));
                }
            }

            //sort alphabetically
            Collections.sort(voices, VoiceOption.labelOrder);

            //initialize list preference array
            CharSequence[] voiceOptions = new CharSequence[voices.size()];
            // These arrays are filled from the sorted list, with labels reformatted but values
            // kept as the raw descriptor.
            CharSequence[] voiceValues = new CharSequence[voices.size()];

            //create array
            for (int i = 0; i < voiceOptions.length; i++) {

                //process label to be more readable
                String voiceLabel = voices.get(i).label;

                //check for hashtag
                if (voiceLabel.contains("#")) {
                    //get region
                    String[] voiceRegion = voiceLabel.split("#");
                    // For a name like "en-us#female_2-local" the split gives "en-us" and
                    // "female_2-local", the region becomes "female 2 local" and the label becomes
                    // "en_US (" plus the formatted region plus ")"; the part before "#" must
                    // contain a dash because index 1 is read.
                    String thisRegion = voiceRegion[1].replace("_", " ").replace("-", " ");
                    //format region
                    String[] langRegion = voiceRegion[0].split("-");
                    //format voice option
                    voiceLabel = langRegion[0] + "_" + langRegion[1].toUpperCase() +
                            " (" + this.helper.formatRegion(thisRegion) + ")";
                }

                //check for tag dash
                if (voiceLabel.contains("-x-")) {
                    //get region
                    String[] voiceRegion = voiceLabel.split("-x-");
                    //format region
                    String[] langRegion = voiceRegion[0].split("-");
                    // For a name like "en-us-x-abc-local" the split on "-x-" gives "en-us" and
                    // "abc-local", so the label becomes "en_US (" plus formatRegion("abc local")
                    // plus ")".
                    String thisRegion = voiceRegion[1].replace("-", " ");
                    //format voice option
                    voiceLabel = langRegion[0] + "_" + langRegion[1].toUpperCase() +
                            " (" + this.helper.formatRegion(thisRegion) + ")";
                }

                //check for dash
                if (voiceLabel.contains("-")) {
                    //get region
                    String[] voiceRegion = voiceLabel.split("-");
                    // The three checks run in sequence on the possibly rewritten label; here
                    // "aa-bb" becomes "aa (formatRegion(bb))", "aa-bb-cc" becomes "aa_bb
                    // (formatRegion(cc))", and four or more parts leave the label unchanged.
                    if (voiceRegion.length == 2) {
                        voiceLabel = voiceRegion[0] + " (" + this.helper.formatRegion(voiceRegion[1]) + ")";
                    } else if (voiceRegion.length == 3) {
                        voiceLabel = voiceRegion[0] + "_" + voiceRegion[1] +
                                " (" + this.helper.formatRegion(voiceRegion[2]) + ")";
                    }
                }

                //create options array
                voiceOptions[i] = voiceLabel;
                // Only the label is reformatted; the value keeps the descriptor so the stored
                // choice still names the exact voice.
                voiceValues[i] = voices.get(i).value;
            }

            //check if options created
            if (voiceOptions.length > 0) {
                //set options
                audioVoicesPref.setEntries(voiceOptions);
                // As with languages, entries are replaced only if at least one voice matched the
                // stored language.
                audioVoicesPref.setEntryValues(voiceValues);
                // The preference is enabled only here, once it has real voice entries to choose
                // from.
                audioVoicesPref.setEnabled(true);
            }
        } else {
            //disable audio voices selection - not available
            audioVoicesPref.setVisible(false);
        }
    }

    /**
     * Reads the stored verse time and opens the spinner dialog on API 21 to 23 or the platform
     * TimePickerDialog otherwise; both paths end in scheduleAlarm with the current frequency
     * choice.
     */
    private void showTimePicker() {
        //get stored verse time
        this.verseTime = PreferenceManager.getDefaultSharedPreferences(this.context).getString("verTime", helper.getDefaultVerseTime());
        // Only the exact string "0:00" is treated as unset and replaced by the helper's default;
        // "00:00" would be kept.
        if (this.verseTime.equals("0:00")) this.verseTime = helper.getDefaultVerseTime();
        String[] timeParts = this.verseTime.split(":");
        int minutes = Integer.parseInt(timeParts[1]);
        // Hours and minutes are parsed from the "H:M" text, so "7:05" gives hours 7 and minutes 5;
        // text without a colon would throw.
        int hours = Integer.parseInt(timeParts[0]);

        //if lollipop or marshmallow
        if (isLollipop() || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

            //format to am/pm
            String amPm = (hours >= 12) ? "PM" : "AM";
            // Converts 24-hour time to a 12-hour display: 15 shows as "03" PM, 12 stays "12" PM,
            // and 0 stays "00" AM.
            int displayHours;
            if (hours > 12) {
                displayHours = hours - 12;
            } else {
                displayHours = hours;
            }

            //format display hours and minutes
            String displayHoursString = (displayHours < 10) ? "0" + displayHours : String.valueOf(displayHours);
            // Padding must match the spinner entries exactly, because getPosition looks them up by
            // equality; minute 5 becomes "05".
            String displayMinutesString = (minutes < 10) ? "0" + minutes : String.valueOf(minutes);

            //build hour options
            ArrayList<String> hourList = new ArrayList<String>();
            // The hour list runs from "00" to "12", thirteen entries, so both a midnight hour of 0
            // and a noon hour of 12 can be preselected.
            for (int i = 0; i <= 12; i++) {
                String value = Integer.toString(i);
                if (i < 10) value = "0" + value;
                hourList.add(value);
            }
            ArrayAdapter<String> hourSpinAdapter = new ArrayAdapter<String>(this.context, R.layout.letter_maid, hourList);

            //build minute options
            ArrayList<String> minuteList = new ArrayList<String>();
            // Sixty entries, "00" to "59", padded the same way as displayMinutesString.
            for (int i = 0; i <= 59; i++) {
                String value = Integer.toString(i);
                if (i < 10) value = "0" + value;
                minuteList.add(value);
            }
            ArrayAdapter<String> minuteSpinAdapter = new ArrayAdapter<String>(this.context, R.layout.letter_maid, minuteList);

            //build am/pm options
            ArrayList<String> meridianList = new ArrayList<String>();
            meridianList.add("AM");
            meridianList.add("PM");
            ArrayAdapter<String> meridianSpinAdapter = new ArrayAdapter<String>(this.context, R.layout.letter_maid, meridianList);

            final Spinner hourSpinner, minuteSpinner, timeSpinner;
            final LinearLayout promptsView;

            // The dialog can be dismissed with back or an outside tap without scheduling anything.
            final Dialog dialog = new Dialog(this.context, R.style.popupRationaleStyle);
            dialog.setCancelable(true);
            LayoutInflater li = LayoutInflater.from(this.context);
            // Inflated without a parent, so its size is set afterwards through the window layout.
            promptsView = (LinearLayout) li.inflate(R.layout.heaven_bethphage, null);

            hourSpinner = promptsView.findViewById(R.id.hourSpinner);
            hourSpinner.setAdapter(hourSpinAdapter);
            minuteSpinner = promptsView.findViewById(R.id.minuteSpinner);
            minuteSpinner.setAdapter(minuteSpinAdapter);
            timeSpinner = promptsView.findViewById(R.id.timeSpinner);
            timeSpinner.setAdapter(meridianSpinAdapter);

            //set values
            hourSpinner.setSelection(hourSpinAdapter.getPosition(displayHoursString));
            // Each preselection relies on the display strings built above being present in the
            // matching adapter.
            minuteSpinner.setSelection(minuteSpinAdapter.getPosition(displayMinutesString));
            timeSpinner.setSelection(meridianSpinAdapter.getPosition(amPm));

            //set click listener
            Button cancelButton = promptsView.findViewById(R.id.promptCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            //set click listener
            Button continueButton = promptsView.findViewById(R.id.promptSave);
            continueButton.setOnClickListener(new View.OnClickListener() {
                // Converts the spinners back to 24-hour time and reschedules only when the
                // frequency is "0" (day) or "1" (week); any other frequency closes the dialog
                // without scheduling.
                public void onClick(View v) {

                    //get hours in 24 format (12 AM is midnight, 12 PM noon)
                    int finalHour = Integer.parseInt(hourSpinner.getSelectedItem().toString()) % 12;

                    //get am/pm
                    if (timeSpinner.getSelectedItem().toString().equals("PM")) {
                        // "12" modulo 12 is 0, so 12 AM gives 0 and 12 PM gives 12, while "03" PM
                        // gives 15; the minute is passed as the padded spinner text, as in
                        // "15:05".
                        finalHour = finalHour + 12;
                    }

                    //check for default settings
                    if (dailyVersesPref.getValue().equals("0")) {
                        //schedule alarm for new settings
                        helper.scheduleAlarm(
                                1, finalHour + ":" + minuteSpinner.getSelectedItem().toString(),
                                context, "day", "MiriamNursing", 1, "verTime");
                    } else if (dailyVersesPref.getValue().equals("1")) {
                        //schedule alarm for new settings
                        helper.scheduleAlarm(
                                1, finalHour + ":" + minuteSpinner.getSelectedItem().toString(),
                                context, "week", "MiriamNursing", 1, "verTime");
                    }

                    //close dialog
                    dialog.dismiss();
                }
            });
            dialog.setContentView(promptsView);

            //resize dialog
            if (dialog.getWindow() != null) {
                // The window can be null before the dialog is attached, so the full-width layout
                // is applied only when it exists.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            //show dialog
            dialog.show();

        } else {
            //use time picker dialog
            TimePickerDialog timePickerDialog = new TimePickerDialog(
                    this.getActivity(), 0,
                    this, hours, minutes, true);
            // Theme 0 uses the default, the picker shows 24-hour time, and the chosen value
            // arrives in onTimeSet because this fragment is the listener.
            timePickerDialog.show();
        }
    }

    /**
     * True on API 21 and 22 only; showTimePicker adds API 23 separately.
     */
    private static boolean isLollipop() {
        return isSdkInRange(Build.VERSION_CODES.LOLLIPOP,
                Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops change callbacks while the screen is not visible; onResume registers the listener
        // again.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // The engine is shut down here but not recreated in onResume, and the field stays
        // non-null, so later teardown callbacks call stop and shutdown again on the same engine.
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on the preference manager's store so changes made while visible reach
        // onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Loads the XML for the platform level, shows or hides options from stored flags, decides the
     * autostart option, starts the speech engine and wires the time and subscribe click handlers.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        SharedPreferences settings;

        //add preferences file xml
        int prefFile;
        // API 21 and above use switch-based XML and older levels a checkbox-based one, which is
        // why the branches below look up the same keys with different preference types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) prefFile = R.xml.pref;
        else prefFile = R.xml.pref_low;
        addPreferencesFromResource(prefFile);

        // When the fragment is not yet attached, the application context is used so the lookups
        // below have a context.
        if (this.context == null) this.context = BibleApplication.getContext();
        settings = this.helper.getPreferences(this.context);

        // Defaults to MODE_NIGHT_NO when no mode has been stored.
        this.nightModeType = settings.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);

        //initialize default preferences
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // Both defaults come from string resources parsed as integers, so those resources must
        // hold integer text; a value of 0 hides options below.
        int stateInt = settings.getInt("state", Integer.parseInt(this.context.getString(R.string.state)));
        int find = settings.getInt("find", Integer.parseInt(this.context.getString(R.string.find)));

        // findPreference returns null when the loaded XML lacks a key, which is why most uses
        // below check for null first.
        this.locationPref = findPreference("pref_perm_location");
        this.statePref = findPreference("pref_perm_state");
        this.overlayPref = findPreference("pref_perm_overlay");
        SwitchPreference autostartPref = findPreference("pref_perm_autostart");
        this.dailyVersesPref = findPreference("pref_daily_verses");
        this.audioLangPref = findPreference("pref_audio_lang");
        this.audioVoicesPref = findPreference("pref_audio_voices");

        //lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The declared type must match the element in the loaded XML, since findPreference
            // casts to the requested type.
            SwitchPreference toolbarPref = findPreference("pref_toolbar");
            SwitchPreference phonePref = findPreference("pref_caller");
            SwitchPreference nightPref = findPreference("pref_night_mode");

            //hide toolbar option if disabled
            if (toolbarPref != null && settings.getInt("toolbar", Integer.parseInt(this.context.getString(R.string.toolbar_notification))) == 0) toolbarPref.setVisible(false);

            //hide caller and permission options if state disabled
            if (stateInt == 0) {
                // A stored state of 0 hides the caller option together with the phone state and
                // overlay permission switches.
                if (phonePref != null) phonePref.setVisible(false);
                if (this.statePref != null) this.statePref.setVisible(false);
                if (this.overlayPref != null) this.overlayPref.setVisible(false);
            }

            // The switch is set from the stored mode, checked only for MODE_NIGHT_YES.
            if (nightPref != null) nightPref.setChecked(this.nightModeType == AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            CheckBoxPreference toolbarPref = findPreference("pref_toolbar");
            CheckBoxPreference mainPref = findPreference("pref_caller");
            CheckBoxPreference nightPref = findPreference("pref_night_mode");

            //hide toolbar option if disabled
            if (toolbarPref != null && settings.getInt("toolbar", Integer.parseInt(this.context.getString(R.string.toolbar_notification))) == 0) toolbarPref.setVisible(false);

            //hide caller and permission options if state disabled
            if (stateInt == 0) {
                if (mainPref != null) mainPref.setVisible(false);
                if (this.statePref != null) this.statePref.setVisible(false);
                if (this.overlayPref != null) this.overlayPref.setVisible(false);
            }

            //night mode
            if (this.nightModeType == AppCompatDelegate.MODE_NIGHT_YES) {
                // Unlike the switch branch, this only ever checks the box and never unchecks it.
                if (nightPref != null) nightPref.setChecked(true);
            }
        }

        //hide runtime permission options below marshmallow
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 permissions are granted at install, so every permission switch and the
            // permissions category are hidden.
            if (this.locationPref != null) this.locationPref.setVisible(false);
            if (this.statePref != null) this.statePref.setVisible(false);
            if (this.overlayPref != null) this.overlayPref.setVisible(false);
            if (autostartPref != null) autostartPref.setVisible(false);
            PreferenceCategory permsInfo = findPreference("pref_permissions");
            if (permsInfo != null) permsInfo.setVisible(false);
        } else {
            //if find disabled
            if (find == 0) {
                // A stored find value of 0 hides the location permission switch on API 23 and
                // above.
                this.locationPref.setVisible(false);
            }
        }

        //scan autostart intents
        for (Intent intent : this.helper.autostartIntents) {
            // Stops at the first intent that resolves to an activity, which is enough to know an
            // autostart screen exists.
            if (this.context.getPackageManager().resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY) != null) {
                this.autostartFound = true;
            }
            if (this.autostartFound) break;
        }

        //check for autostart intent
        if (autostartPref != null) {
            // The autostart switch is shown only when such an activity exists, overriding any XML
            // visibility.
            if (this.autostartFound) {
                autostartPref.setVisible(true);
            } else {
                autostartPref.setVisible(false);
            }
        }

        //dismiss notification center note
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != notificationManager) {
            // Clears the notification posted under id 3010 whenever the settings screen is
            // created.
            notificationManager.cancel(3010);
        }

        //instantiate tts engine with app context
        this.tts = new TextToSpeech(BibleApplication.getContext(), this, "com.google.android.tts");

        //analytics helper
        this.tracker.logScreen(this.activity, "Settings");

        //register shared preference listener
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.context).registerOnSharedPreferenceChangeListener(this);

        //register listener to show time picker dialog
        Preference timePicker = findPreference("btnDateFilter");
        // Opens the time picker; returning false leaves the preference's default click handling in
        // place.
        if (timePicker != null) {
            //set listener
            timePicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTimePicker();
                    return false;
                }

            });
        }

        //register listener for subscription click
        Preference getSubscription = findPreference("pref_subscribe");
        // Logs the tap and opens the PhariseesAgainst activity; returning true marks the click as
        // handled.
        if (getSubscription != null) {
            //set listener
            getSubscription.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    //track
                    tracker.logEvent(context, "Preferences", "Button", "Subscribe");

                    //show subscribe page
                    Intent subscribe = new Intent(activity, PhariseesAgainst.class);
                    startActivity(subscribe);

                    return true;
                }
            });
        }
    }

    /**
     * Request code 25 belongs to the location request and 35 to the phone state request made in
     * onSharedPreferenceChanged; both reset the stored switch and the one on screen.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        //check location permission
        if (25 == requestCode) {
            //track
            this.tracker.logEvent(this.context, "Permission", "Location", "Denied");

            //set preference to false
            this.prefs.edit().putBoolean("pref_perm_location", false).apply();
            // Writing false to the preference re-enters onSharedPreferenceChanged while the
            // listener is registered, whose false branch shows the revoke toast in addition to the
            // one below.
            this.locationPref.setChecked(false);
        }
        //check state permission
        else if (35 == requestCode) {
            //track
            this.tracker.logEvent(this.context, "Permission", "State", "Denied");

            //set preference to false
            this.prefs.edit().putBoolean("pref_perm_state", false).apply();
            this.statePref.setChecked(false);
        }
        // Shown for every denied request code, including codes other than 25 and 35.
        Toast.makeText(this.context, String.valueOf(this.getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
    }

    /**
     * The overlay permission is checked on any activity result, whatever the request code, and
     * only on API 23 and above where canDrawOverlays exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //check system window permission
            if (!Settings.canDrawOverlays(this.context.getApplicationContext())) {
                //set preference to false
                this.prefs.edit().putBoolean("pref_perm_overlay", false).apply();
                // Keeps the switch in line with the stored false value when the overlay permission
                // is still missing.
                this.overlayPref.setChecked(false);
                Toast.makeText(this.context, String.valueOf(this.getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
            }
        }

        // Called last so the stored state is already updated before the base class handles the
        // result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only logs the grant; the switch already holds true from the user's tap that started the
     * request.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        //check location permission
        if (25 == requestCode) {
            //track
            this.tracker.logEvent(this.context, "Permission", "Location", "Granted");

        }
        //check state permission
        else if (35 == requestCode) {
            //track
            this.tracker.logEvent(this.context, "Permission", "State", "Granted");

        }
    }

    /**
     * Stores the context and hosting activity for use by every later callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    /**
     * Called by the engine created in onCreatePreferences; on failure the language and voice lists
     * keep their XML entries.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) loadTtsVoices();
    }

    /**
     * Passes the result to EasyPermissions, which calls back onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment is the callback target, which is why it implements the permission
        // callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        //get preferences
        SharedPreferences settings = this.helper.getPreferences(BibleApplication.getContext());

        //location check
        if (key.equals("pref_perm_location")) {

            //evaluate
            if (sharedPreferences.getBoolean("pref_perm_location", true)) {
                // A missing value reads as true; the request is made only when the permission is
                // not already held.
                if (!EasyPermissions.hasPermissions(this.context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Request code 25 is the one the grant and denial handlers match for location.
                    EasyPermissions.requestPermissions(this.helper.buildPermissionRequest(this.context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
                }
            } else {
                // Turning the switch off only shows a notice; no permission is changed from here.
                Toast.makeText(this.context, String.valueOf(this.getResources().getText(R.string.revoke_permissions)), Toast.LENGTH_LONG).show();
            }
        }

        //state check
        if (key.equals("pref_perm_state")) {

            //evaluate
            if (sharedPreferences.getBoolean("pref_perm_state", true)) {
                if (!EasyPermissions.hasPermissions(this.context, Manifest.permission.READ_PHONE_STATE)) {
                    // Request code 35 is the one the grant and denial handlers match for phone
                    // state.
                    EasyPermissions.requestPermissions(this.helper.buildPermissionRequest(this.context, this, 35, Manifest.permission.READ_PHONE_STATE));
                }
            } else {
                Toast.makeText(this.context, String.valueOf(this.getResources().getText(R.string.revoke_permissions)), Toast.LENGTH_LONG).show();
            }
        }

        //overlay permission check
        if (key.equals("pref_perm_overlay")) {
            if (sharedPreferences.getBoolean("pref_perm_overlay", true)) {
                // Only turning the switch on requests the overlay permission; turning it off does
                // nothing here.
                this.helper.requestOverlayPermission(this.context, this);
            }
        }

        //autostart check
        if (key.equals("pref_perm_autostart")) {
            //scan autostart intents
            for (Intent intent : this.helper.autostartIntents) {
                // Runs on any change of the autostart switch, on or off, and opens the first
                // autostart intent that resolves.
                if (this.context.getPackageManager().resolveActivity(intent,
                        PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    // Before leaving the loop the "chinesePermission" flag is stored as 1 in the
                    // helper's preferences.
                    startActivity(intent);

                    //save autostart permission flag
                    settings.edit().putInt("chinesePermission", 1).apply();

                    break;
                }
            }
        }

        //toolbar checkbox listener
        if (key.equals("pref_toolbar")) {

            // The toolbar state is read through the helper rather than from the changed value,
            // then used to stop or start the service.
            boolean toolbarStatus = this.helper.isToolbarEnabled(this.context);

            //evaluate checkbox
            if (!toolbarStatus) {
                //stop toolbar service
                this.context.stopService(new Intent(this.context, ToolbarService.class));
            }
            //start toolbar service
            else {
                // Starting goes through the helper, while stopping calls stopService on
                // ToolbarService directly.
                this.helper.startToolbarService(this.context);
            }

            //track
            this.tracker.logEvent(this.context, "Preferences", "Toolbar", String.valueOf(toolbarStatus));
        }

        //caller listener
        if (key.equals("pref_caller")) {

            // The caller switch shows or hides the phone state and overlay permission switches to
            // match its value.
            boolean stateEnabled = sharedPreferences.getBoolean("pref_caller", true);

            //set permission checkbox visibility
            if (this.statePref != null) this.statePref.setVisible(stateEnabled);
            if (this.overlayPref != null) this.overlayPref.setVisible(stateEnabled);
        }

        //night mode listener
        if (key.equals("pref_night_mode")) {

            // The switch's own value is not read; the stored mode is flipped, so MODE_NIGHT_NO
            // becomes MODE_NIGHT_YES and any other mode becomes MODE_NIGHT_NO.
            if (this.nightModeType == AppCompatDelegate.MODE_NIGHT_YES || this.nightModeType != AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                // The field is updated along with the global mode so the next change flips from
                // the new state.
                this.nightModeType = AppCompatDelegate.MODE_NIGHT_NO;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                this.nightModeType = AppCompatDelegate.MODE_NIGHT_YES;
            }

            //save setting
            settings.edit().putInt("modType", this.nightModeType).apply();

            //track
            this.tracker.logEvent(BibleApplication.getContext(), "Preferences", "Action", "NightMode");
        }

        //audio voices listener
        if (key.equals("pref_audio_voices")) {

            //save setting
            if (this.audioVoicesPref != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Writes the preference's current value back to the same key, on API 21 and above
                // only.
                SharedPreferences.Editor voicesEditor = sharedPreferences.edit();
                voicesEditor.putString("pref_audio_voices", this.audioVoicesPref.getValue());
                voicesEditor.apply();
            }
        }

        //daily verses listener
        if (key.equals("pref_daily_verses")) {

            // The key under which the verse time is stored and which is passed to scheduleAlarm.
            String alarmTime = "verTime";

            if (this.dailyVersesPref != null) {

                //get time
                this.verseTime = sharedPreferences.getString(alarmTime, this.helper.getDefaultVerseTime());
                // As in showTimePicker, only the exact "0:00" counts as unset.
                if (this.verseTime.equals("0:00")) this.verseTime = this.helper.getDefaultVerseTime();
                String[] timeParts = this.verseTime.split(":");
                int minutes = Integer.parseInt(timeParts[1]);
                // The parsed numbers are joined again without padding, so a stored "7:05" is
                // passed on as "7:5".
                int hours = Integer.parseInt(timeParts[0]);

                //get device chosen option
                String verseChoice = this.dailyVersesPref.getValue();

                String receiver = "MiriamNursing";

                // "0" schedules daily, "1" weekly and "2" passes "never" to scheduleAlarm; any
                // other value schedules nothing.
                switch (verseChoice) {
                    case "0":
                        //schedule alarm for new settings
                        this.helper.scheduleAlarm(1, hours + ":" + minutes, this.context, "day", receiver, 1, alarmTime);

                        //analytics tracker: log new alarm settings
                        this.tracker.logEvent(this.context, "Alarm", "Set", "day");
                        // The break keeps the day choice from also running the week case.
                        break;
                    case "1":
                        //schedule alarm for new settings
                        this.helper.scheduleAlarm(1, hours + ":" + minutes, this.context, "week", receiver, 1, alarmTime);

                        //analytics tracker: log new alarm settings
                        this.tracker.logEvent(this.context, "Alarm", "Set", "week");
                        // The break keeps the week choice from also running the never case.
                        break;
                    case "2":
                        this.tracker.logEvent(this.context, "Alarm", "Set", "never");
                        this.helper.scheduleAlarm(1, hours + ":" + minutes, this.context, "never", receiver, 1, alarmTime);
                        // For "2" the event is logged before the alarm call, the reverse of the
                        // other cases.
                        break;
                }
            }
        }
    }

    /**
     * Receives 24-hour values from the platform picker and reschedules only for day or week; the
     * minute is unpadded, so 7:05 is passed as "7:5".
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        //check for default settings
        if (dailyVersesPref.getValue().equals("0")) {
            //schedule alarm for new settings
            this.helper.scheduleAlarm(
                    1, hourOfDay + ":" + minute,
                    this.context, "day", "MiriamNursing", 1, "verTime");
        } else if (dailyVersesPref.getValue().equals("1")) {
            //schedule alarm for new settings
            this.helper.scheduleAlarm(
                    1, hourOfDay + ":" + minute,
                    this.context, "week", "MiriamNursing", 1, "verTime");
        }
    }

    /**
     * Releases the engine if the earlier teardown steps have not, before the base class finishes
     * destruction.
     */
    @Override
    public void onDestroy() {

        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }

        super.onDestroy();
    }

    /**
     * Stops speech when the view is torn down, since the engine is no longer needed without the
     * screen.
     */
    @Override
    public void onDestroyView() {

        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }

        super.onDestroyView();
    }

    /**
     * Runs after the base detach, shuts the engine down and then clears the context, so callbacks
     * that use the context need the fragment to be attached again.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }

        //clear context reference
        this.context = null;
    }
}
