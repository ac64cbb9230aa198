/*
 * A shared helper singleton that the screens call for preferences, navigation, sharing, ads,
 * formatting, images, permissions, alarms and shortcuts. Its state sits in two stores. The private
 * "BiblePreferences" file from getPreferences holds the last chapter per book, appRunning, exits,
 * dailyVerse, isAlarm and the shortcut version. The default shared preferences hold pref_toolbar,
 * the verse time and "verFreq". openChapter writes "last" plus the book name before starting the
 * chapter screen, and ChaptersActivity reads that value back to check a row. SightAfflicted sets
 * appRunning to true, and showExitAd sets it to false, which shouldFinish then reports.
 */
package norvizo.study.bible;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import pub.devrel.easypermissions.PermissionRequest;

public enum AppPreferences {

    INSTANCE;

    /**
     * Number of background drawables, named bg_0 to bg_5 by getBackgroundName.
     */
    private static final int BACKGROUNDS = 6;
    /**
     * Stored under "ShorcutInstalled" by createShortcut.
     */
    private static final int SHORTCUT_VERSION = 1;
    /**
     * Request code that the fragment's onActivityResult receives after the overlay settings screen
     * returns.
     */
    private static final int OVERLAY_REQUEST = 45;

    // the autostart screens some phone makers add to their settings
    public final List<Intent> autostartIntents = Arrays.asList(
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")));

    /**
     * Every call opens the same private file, so all values written through it are seen by every
     * caller in the app.
     */
    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    // The database text is read through here. No key ships with the app and the sample text is plain: it comes back unchanged.
    public String decrypt(String text, String key) {
        return text;
    }

    // The counterpart of decrypt: no key ships, the text comes back unchanged.
    public String encrypt(String text) {
        return text;
    }

    // No key ships with the app.
    public String getDecryptKey(Context context) {
        return null;
    }

    /**
     * For "FB" the result is only the reference and the quoted text. For "WA" the reference is
     * wrapped in asterisks, which WhatsApp shows as bold, and then gets the same full text as any
     * other network: the app title plus a Play Store link built from this package name.
     */
    public String buildShareText(Context context, String network, String bookName, String chapter, String verse, String text) {
        String reference = "\u271D " + bookName + " " + chapter + ":" + verse;
        if (network.equals("FB")) return reference + "\n\n\"" + text + "\"";
        if (network.equals("WA")) reference = "*" + reference + "*";
        return reference + "\n\n\"" + text + "\"\n\n" + context.getString(R.string.title)
                + "\n\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Stores the chapter before starting the chapter screen, so the chapter list can check it on
     * return. The book id, chapter, verse, chapter count, name and daily flag travel as the extras
     * Book, Chap, Ver, ChapQuant, BookName and Daily.
     */
    public void openChapter(Context context, String bookName, int chapter, int bookId, int verse, int chapterCount, int isDaily) {
        getPreferences(context).edit().putString("last" + bookName, String.valueOf(chapter)).apply();
        Intent intent = new Intent(context, ShallGeneration.class);
        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", chapter);
        intent.putExtra("Ver", verse);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Daily", isDaily);
        context.startActivity(intent);
    }

    public void openUrl(Context context, String url) {
        // NEW_TASK lets a non-activity context start the viewer. If nothing handles the URI,
        // startActivity throws ActivityNotFoundException, and it is not caught here.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void openSection(Context context, String section) {
        // Builds the server URL plus the section plus "/" plus the package name.
        openUrl(context, context.getString(R.string.server_url) + section + "/" + context.getPackageName());
    }

    public void rateApp(Context context) {
        openUrl(context, "market://details?id=" + context.getPackageName());
    }

    /**
     * Looks up a string resource whose name is the feature. It is true only when that value is
     * exactly "1". The resource must exist, since an id of 0 makes getString throw.
     */
    public boolean isFeatureEnabled(Context context, String feature) {
        return "1".equals(context.getString(context.getResources().getIdentifier(feature, "string", context.getPackageName())));
    }

    public void showMessage(Context context, View view, String text, String length) {
        // "LONG" gives a long snackbar; any other value gives a short one.
        Snackbar.make(view, text, length.equals("LONG") ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    public void showPromotion(final AnalyticsLogger analytics, final Context context, Activity activity) {
        analytics.logEvent(context, "Promotion", "Show", context.getString(R.string.exit_url));
        new AlertDialog.Builder(activity, R.style.popupRationaleStyle)
                .setMessage(R.string.promotion)
                .setPositiveButton(R.string.exit_yes, (dialog, which) -> openUrl(context, context.getString(R.string.exit_url)))
                .setNegativeButton(R.string.exit_no, null)
                .show();
    }

    public void trackLaunch(Context context, AnalyticsLogger analytics, String source) {
        // The event label is "true" or "false" for the toolbar setting, and the service starts
        // only when that setting is on.
        analytics.logEvent(context, "Launch", source, String.valueOf(isToolbarEnabled(context)));
        if (isToolbarEnabled(context)) startToolbarService(context);
    }

    public boolean isToolbarEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", false);
    }

    public void startToolbarService(Context context) {
        context.startService(new Intent(context, ToolbarService.class));
    }

    // exit path of HomeActivity: once the app is left, the screens still open finish when they come back
    public void setAppRunning(Context context, boolean running) {
        getPreferences(context).edit().putBoolean("appRunning", running).apply();
    }

    public boolean shouldFinish(Context context) {
        // Defaults to true, so before anything writes appRunning, no screen is told to finish.
        return !getPreferences(context).getBoolean("appRunning", true);
    }

    public void setHomeActive(boolean active, Context context) {
        getPreferences(context).edit().putBoolean("homeActive", active).apply();
    }

    /**
     * Stores one less than the exit count passed in and marks the app as not running. It loads an
     * ad only when none is held yet. When showAd reports false, every activity of this task
     * affinity closes at once. The context must be an Activity for that cast.
     */
    public void showExitAd(int exitCount, Context context) {
        getPreferences(context).edit().putInt("exits", exitCount - 1).apply();
        setAppRunning(context, false);
        InterstitialAdHelper ads = InterstitialAdHelper.INSTANCE;
        if (ads.interstitialAd == null) ads.loadAd(context);
        if (!ads.showAd(context)) ((Activity) context).finishAffinity();
    }

    public boolean useAlternativeAds(Context context) {
        // True when the Facebook app is absent or facebookEnabled is off.
        return !isFacebookInstalled(context) || !BibleApplication.facebookEnabled;
    }

    public void showAlternativeAd(Context context, String page) {
        openUrl(context, context.getString(R.string.server_url) + "a/" + context.getPackageName() + ".inter.html" + page);
    }

    public int getAdsType(Context context) {
        // The resource must hold a plain integer, otherwise parseInt throws NumberFormatException.
        return Integer.parseInt(context.getString(R.string.ads_type));
    }

    public int getNativeAdMode(Context context) {
        return Integer.parseInt(context.getString(R.string.native_ad));
    }

    /**
     * The response is only logged. The request is tagged with the context, so the returned queue
     * can cancel it with cancelAll(context).
     */
    public RequestQueue loadBanner(final Context context) {
        RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest request = new StringRequest(context.getString(R.string.server_url) + "a/" + context.getPackageName() + ".banner.html",
                response -> AnalyticsLogger.INSTANCE.logEvent(context, "Banner", "Load", "Success"),
                error -> AnalyticsLogger.INSTANCE.logEvent(context, "Banner", "Load", "Error: " + error));
        request.setTag(context);
        queue.add(request);
        return queue;
    }

    public boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, and that counts as unavailable.
        return info != null && info.isConnected();
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            // A NameNotFoundException from this lookup is the only signal that the package is
            // absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isFacebookInstalled(Context context) {
        return isPackageInstalled(context, "com.facebook.katana");
    }

    public boolean isWhatsAppInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    public boolean isInstagramInstalled(Context context) {
        return isPackageInstalled(context, "com.instagram.android");
    }

    public boolean isVolumeLow(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Uses integer division. With a maximum of 15, the threshold is 15/4 = 3, so media volumes
        // 0 to 2 count as low.
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4;
    }

    public void setupWindow(Context context, Window window) {
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    public void setupActivity(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public int dpToPx(Context context, float dp) {
        // At density 2.0, 16 dp rounds to 32 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        // At density 3.0, 45 px rounds to 15 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public View getViewByPosition(int position, ListView listView) {
        // Only the visible rows exist as children. With first = 10 and 5 children, position 12 is
        // child 2, while position 20 is built fresh by the adapter, without a recycled view and
        // detached from the list.
        int first = listView.getFirstVisiblePosition();
        if (position < first || position >= first + listView.getChildCount())
            return listView.getAdapter().getView(position, null, listView);
        return listView.getChildAt(position - first);
    }

    public void animateBackground(Context context, final View view, int fromColor, int toColor, int duration, int isDaily) {
        // ArgbEvaluator blends each colour channel separately, so the background passes through
        // the in-between colours rather than jumping.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> view.setBackgroundColor((int) animation.getAnimatedValue()));
        animator.start();
    }

    public void animateView(View view, int duration) {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(duration);
        view.startAnimation(fadeIn);
    }

    public CharSequence colorize(String text, String mark, int color) {
        SpannableString colored = new SpannableString(text);
        // Each search resumes after the end of the previous match, so matches do not overlap. For
        // example, "abab" with mark "ab" gets spans at 0–2 and 2–4.
        for (int i = text.indexOf(mark); i >= 0; i = text.indexOf(mark, i + mark.length()))
            colored.setSpan(new ForegroundColorSpan(color), i, i + mark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return colored;
    }

    public String extractNumber(String text) {
        // Keeps only the ASCII digits in order, so "Ch 3, v12" becomes "312".
        return text.replaceAll("[^0-9]", "");
    }

    public String formatDate(String date) {
        try {
            // Parses "yyyy-MM-dd HH:mm:ss" in the default locale and prints the medium date style.
            // Text that cannot be parsed comes back unchanged.
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public String formatRegion(String region) {
        StringBuilder words = new StringBuilder();
        // Splitting on whitespace runs collapses repeated spaces. "  new   york " becomes "New
        // York", and only first letters change, so "nEW" stays "NEW". An empty input splits to one
        // empty word, which is skipped, giving "".
        for (String word : region.trim().split("\\s+"))
            if (!word.isEmpty()) words.append(' ').append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        return words.toString().trim();
    }

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public int getTextSize(int textSize, String text) {
        // long verses get a smaller type so that they fit the picture
        if (text.length() > 200) return textSize - 2;
        // Short verses get a larger size. At size 18, a 50-character verse gets 22, a
        // 250-character one gets 16, and one of 80 to 200 characters keeps 18.
        if (text.length() < 80) return textSize + 4;
        return textSize;
    }

    public int getBackgroundId(Context context) {
        // Returns an index from 0 to BACKGROUNDS − 1, picked anew on each call.
        return new Random().nextInt(BACKGROUNDS);
    }

    public String getBackgroundName(Context context, int backgroundId) {
        return "bg_" + backgroundId;
    }

    public Bitmap decodeBitmap(String name) {
        // Always resolves the name against the application context, not a screen's context.
        Context context = BibleApplication.getContext();
        return BitmapFactory.decodeResource(context.getResources(),
                context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
    }

    public Drawable getBackgroundDrawable(Context context, int backgroundId) {
        return new BitmapDrawable(context.getResources(), decodeBitmap(getBackgroundName(context, backgroundId)));
    }

    public Bitmap getBitmapFromView(View view) {
        // The view must already be laid out, since createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public Uri saveImage(Context context, Bitmap bitmap, boolean shouldClose, String title, String description,
                         String fileName, String folder, boolean share) {
        // Adds the bitmap to the device's image media store. A null result from insertImage
        // becomes a null Uri.
        String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, description);
        return url == null ? null : Uri.parse(url);
    }

    public PermissionRequest buildPermissionRequest(Context context, Fragment fragment, int requestCode, String permission) {
        // Builds the EasyPermissions rationale dialog with the same popup style and yes/no texts
        // as the promotion dialog.
        return new PermissionRequest.Builder(fragment, requestCode, permission)
                .setRationale(context.getString(R.string.no_permission))
                .setPositiveButtonText(context.getString(R.string.exit_yes))
                .setNegativeButtonText(context.getString(R.string.exit_no))
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    public boolean requestOverlayPermission(Context context, Fragment fragment) {
        // Below Android M there is no overlay permission to grant, so true comes back at once.
        // Otherwise the settings screen for this package opens, and false means the caller must
        // wait for OVERLAY_REQUEST in onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) return true;
        fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())), OVERLAY_REQUEST);
        return false;
    }

    public String getDefaultVerseTime() {
        return "8:00";
    }

    // times are "H:M"; the daily verse keeps its time under timeKey and its frequency under "verFreq"
    public void scheduleAlarm(int id, String time, Context context, String frequency, String receiver, int action, String timeKey) {
        // The time and frequency are saved before the "never" check, so even a cancelled reminder
        // keeps its chosen time.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(timeKey, time).putString("verFreq", frequency).apply();
        // The receiver is a simple class name in this package. The action carries the number as
        // text.
        Intent intent = new Intent().setClassName(context, AppPreferences.class.getPackage().getName() + "." + receiver)
                .setAction(String.valueOf(action));
        // Cancelling finds the earlier alarm only when the id, receiver and action match what was
        // used when it was set.
        PendingIntent alarm = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (frequency.equals("never")) {
            alarmManager.cancel(alarm);
            return;
        }
        String[] hourMinute = time.split(":");
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinute[0]));
        start.set(Calendar.MINUTE, Integer.parseInt(hourMinute[1]));
        start.set(Calendar.SECOND, 0);
        // At 09:30 with time "8:00", today's 08:00:00 has passed, so the first alarm moves to
        // tomorrow at 08:00. At 07:00 it stays today.
        if (start.getTimeInMillis() <= System.currentTimeMillis()) start.add(Calendar.DAY_OF_YEAR, 1);
        // "week" repeats every 7 days; any other frequency except "never" repeats daily.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(),
                frequency.equals("week") ? AlarmManager.INTERVAL_DAY * 7 : AlarmManager.INTERVAL_DAY, alarm);
    }

    public boolean isReminderEnabled(Context context) {
        // Reads "isAlarm" from the private file, not from the default preferences where the
        // reminder time lives.
        return getPreferences(context).getInt("isAlarm", 0) == 1;
    }

    public void scheduleReminder(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses request id 1 and action "1", with defaults "8:00" and "day" when nothing is stored
        // yet.
        scheduleAlarm(1, settings.getString("verTime", getDefaultVerseTime()), context,
                settings.getString("verFreq", "day"), "MiriamNursing", 1, "verTime");
    }

    // the daily verse is kept by MiriamNursing as b_id|code|c|v|imgBg|c_quant|b_name|v_text
    public ArrayList<String> getDailyVerse(Context context) {
        ArrayList<String> verse = new ArrayList<>();
        // With no stored verse, the list comes back empty.
        String daily = getPreferences(context).getString("dailyVerse", "");
        if (!daily.isEmpty()) {
            // A limit of 8 keeps any '|' inside the verse text in the last field. The stored value
            // must have all eight fields, since index 7 is read.
            String[] parts = daily.split("\\|", 8);
            // The order becomes c_quant, v_text, b_id, b_name, v, c, code, imgBg, so callers read
            // by these new positions.
            verse.addAll(Arrays.asList(parts[5], parts[7], parts[0], parts[6], parts[3], parts[2], parts[1], parts[4]));
        }
        return verse;
    }

    public boolean isShortcutSupported(Context context) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    public int getShortcutVersion(Context context) {
        return SHORTCUT_VERSION;
    }

    public void createShortcut(Context context, AnalyticsLogger analytics) {
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "bible")
                .setShortLabel(context.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                .setIntent(new Intent(context, SightAfflicted.class).setAction(Intent.ACTION_MAIN))
                .build();
        // Only asks the launcher to pin the shortcut. The version is recorded right after the
        // request, whether or not the user accepts.
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
        getPreferences(context).edit().putInt("ShorcutInstalled", getShortcutVersion(context)).apply();
        analytics.logEvent(context, "Shortcut", "Create", String.valueOf(getShortcutVersion(context)));
    }
}
