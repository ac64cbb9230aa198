/*
 * Shows a grid of book names that a CursorLoader reads from one of three content URIs, one for
 * each tab: all books, the old list and the new list. onCreate restores saved state from
 * preferences, wires tab clicks, swipes and grid taps, then starts loader 112. Each tab change
 * saves lastTab, calls selectTab to set currentTabUri, and restarts the loader, whose
 * onCreateLoader reads that field. Tapping a book saves it as lastBook and opens ChaptersActivity.
 * A banner load is posted on handler after 7 s; pause and destroy cancel it, and resume posts it
 * again until a banner exists. onResume also uses a stored ExtraData value to jump to another
 * screen once.
 */
package norvizo.study.bible;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;

import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HomeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Handler whose only job here is to post and remove pendingAdRunnable. The no-argument Handler
     * constructor binds it to the looper of the thread that creates the activity.
     */
    private static class WeakHandler extends Handler {
        public WeakHandler(HomeActivity activity) {
            new WeakReference<>(activity);
        }
    }
    /**
     * Read from "isPurchased"; when true, the exit ad branch in onBackPressed is skipped.
     */
    private boolean purchased;
    /**
     * Set to the activity itself at the start of onCreate, together with activityContext, and null
     * before that.
     */
    private Context appContext;
    private AppCompatActivity activityContext;
    /**
     * Shared logger instance; every use below is guarded by a null check.
     */
    private final AnalyticsLogger analytics = AnalyticsLogger.INSTANCE;
    private final AppPreferences helper = AppPreferences.INSTANCE;
    private GridView bookGrid;
    /**
     * Set only by selectTab to one of the three OverchargeNaomi URIs. navigateTab compares it with
     * ==, so it must hold those exact static instances, and onCreateLoader queries whatever it
     * holds when the loader is created or restarted.
     */
    private Uri currentTabUri;
    /**
     * Loaded once in onCreate from "ExtraData". onResume consumes it and then nulls it, so each
     * redirect fires at most once.
     */
    private String extraData;
    private VerseCursorAdapter bookAdapter;
    /**
     * Mapped by position onto viewIds: _ID goes into tapostlesSolomons and "nombre" into
     * libro_name. The grid click handler parses the shown tapostlesSolomons text as an int, so
     * that column must hold a plain number.
     */
    private final String[] columns = new String[]{BaseColumns._ID, "nombre"};
    /**
     * Number of the last book tapped, 0 if none, used by selectTab as a 1-based grid position.
     */
    int lastBook;
    /**
     * Persisted as "numRun" and incremented only on launches whose Ref extra is Splash or
     * IntroActivity.
     */
    int runCount;
    /**
     * Persisted as "isAlarm": 0 until the daily verse alarm has been scheduled, then 1.
     */
    int alarmSet;
    /**
     * AppCompatDelegate night mode saved as "modType", defaulting to MODE_NIGHT_NO; the night menu
     * item toggles it.
     */
    int themeMode;
    /**
     * Persisted as "exits" and defaulting to the integer in R.string.exit_inter; the exit ad is
     * considered only while it is above 0.
     */
    int exitCount;
    /**
     * Static and parsed from R.string.last_nt_book in onCreate. selectTab uses it as the boundary
     * between the old and new tab positions.
     */
    public static int lastNtBook;
    private SharedPreferences preferences;
    /**
     * Created once in onCreate and shared by the tab and grid listeners, each of which calls apply
     * itself.
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Queue returned by helper.loadBanner. It stays null until the delayed runnable has run, and
     * onResume posts the runnable again only while it is null.
     */
    private RequestQueue pendingBanner;
    private Runnable pendingAdRunnable;
    final private WeakHandler handler = new WeakHandler(this);
    /**
     * "nulo" marks the absence of a usable Ref extra, so later equals calls never run on null.
     */
    private String refSource = "nulo";
    private final int[] viewIds = new int[]{R.id.tapostlesSolomons, R.id.libro_name};
    private TextView toolbarTitle, selectedBookName, allBooksTab, oldBooksTab, newBooksTab, selectedBookNumber;


    /**
     * Permite hacer scroll en la lista de libros.
     *
     * @param grid Lista
     * @param pos  Posición de libro en la lista
     */
    public void scrollToBook(final GridView grid, final int pos) {
        // The scroll and selection run 200 ms later on the grid's message queue, not during the
        // calling tab switch.
        grid.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // pos is 1-based and 0 means no book, so selection is skipped. For pos 5,
                        // index 4 is selected and checked, then index 2 is smooth-scrolled to the
                        // top over 120 ms, keeping two books visible above it.
                        if (pos > 0) {
                            grid.setSelection(pos - 1);
                            grid.setItemChecked(pos - 1, true);
                        }
                        grid.smoothScrollToPositionFromTop(pos - 3, 0, 120);
                    }
                }
                , 200);
    }

    /**
     * Permite cambiar de pestañas deslizando el dedo.
     *
     * @param direction Dirección del desplazamiento del dedo.
     */
    public void navigateTab(final String direction) {
        // Swipes cycle through the tabs all → old → new → all for "next" and the reverse for
        // "prev". performClick runs the same listener as a tap, so the tab is also saved and the
        // loader restarted. Any other direction, or a currentTabUri matching none of the three
        // URIs, does nothing.
        switch (direction) {
            case "prev":
                if (currentTabUri == OverchargeNaomi.booksUri)
                    newBooksTab.performClick();
                else if (currentTabUri == OverchargeNaomi.booksOldUri)
                    allBooksTab.performClick();
                else if (currentTabUri == OverchargeNaomi.booksNewUri)
                    oldBooksTab.performClick();
                break;
            case "next":
                if (currentTabUri == OverchargeNaomi.booksUri) {
                    oldBooksTab.performClick();
                }
                else if (currentTabUri == OverchargeNaomi.booksOldUri) {
                    newBooksTab.performClick();
                }
                else if (currentTabUri == OverchargeNaomi.booksNewUri) {
                    allBooksTab.performClick();
                }
                break;
        }
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A cursor that is already closed is ignored, so the adapter keeps whatever cursor it had.
        if(!data.isClosed())
            bookAdapter.swapCursor(data);
    }

    /**
     * Muestra la pestaña seleccionada.
     *
     * @param tabName Nombre de la pestaña
     */
    public void selectTab(final String tabName) {
        // Each case highlights one tab, sets currentTabUri and scrolls to lastBook translated into
        // that tab's positions. Any other name changes nothing.
        switch (tabName) {
            case "allBooks":
                allBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                newBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(Color.WHITE);
                // In the full list, positions match book numbers, so lastBook is used unchanged.
                currentTabUri = OverchargeNaomi.booksUri;
                scrollToBook(bookGrid, lastBook);
                break;
            case "oldBooks":
                oldBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                newBooksTab.setBackgroundResource(0);
                allBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(Color.WHITE);
                oldBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                currentTabUri = OverchargeNaomi.booksOldUri;

                // The old list keeps book numbers as positions, so a lastBook beyond lastNtBook is
                // not in it and the grid goes to the top. With lastNtBook 39 and lastBook 40,
                // scrollToBook gets 0.
                if (lastBook <= lastNtBook)
                    scrollToBook(bookGrid, lastBook);
                else
                    scrollToBook(bookGrid, 0);
                break;
            case "newBooks":
                newBooksTab.setBackgroundResource(R.drawable.top_border_bottom_selected);
                allBooksTab.setBackgroundResource(0);
                oldBooksTab.setBackgroundResource(0);
                allBooksTab.setTextColor(Color.WHITE);
                newBooksTab.setTextColor(getResources().getColor(R.color.colorYellow));
                oldBooksTab.setTextColor(Color.WHITE);
                currentTabUri = OverchargeNaomi.booksNewUri;

                // New-list positions are offset by lastNtBook. With lastNtBook 39 and lastBook 43,
                // scrollToBook gets 4 and index 3 is selected. When lastBook equals lastNtBook, it
                // gets 0 and nothing is selected.
                if (lastBook >= lastNtBook)
                    scrollToBook(bookGrid, lastBook - lastNtBook);
                else
                    scrollToBook(bookGrid, 0);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never reaches the default behavior. A cancelable dialog appears instead, and the
        // activity only closes through the yes or more buttons.
        final Dialog dialog = new Dialog(this, R.style.popupRationaleStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        LinearLayout currentView = (LinearLayout) layoutInflater.inflate(R.layout.behold_occurrent,null);

        Button yesBtn = currentView.findViewById(R.id.yes);
        Button moreBtn = currentView.findViewById(R.id.more);
        Button noBtn = currentView.findViewById(R.id.no);

        dialog.setContentView(currentView);
        dialog.show();

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The exit ad is chosen only when exitCount is positive, the network is up, there
                // is no purchase and the session count exceeds 1. In that branch nothing here
                // finishes the activity or clears the running flag. Otherwise the app is marked
                // not running and finishAffinity closes every activity of this task below and
                // including this one.
                if(exitCount>0
                && helper.isNetworkAvailable(appContext)
                && !purchased
                && ((BibleApplication)getApplication()).getSessionCount()>1) {

                    helper.showExitAd(exitCount, appContext);

                } else {
                    helper.setAppRunning(getApplicationContext(), false);
                    finishAffinity();
                }
            }
        });
        // Logs the choice, opens R.string.exit_url in a viewer, then marks the app not running and
        // closes the task's activities as the yes path does.
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (analytics != null)
                    analytics.logEvent(appContext, "Exit menu", "Button", "More");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.exit_url)));
                startActivity(intent);
                helper.setAppRunning(getApplicationContext(), false);
                finishAffinity();
            }
        });
        // Only closes the dialog, leaving the home screen as it was.
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Crea la actividad inicial.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nations_inheritance);
        appContext = this;
        activityContext = this;

        helper.setupWindow(this, getWindow());

        allBooksTab = this.findViewById(R.id.allBooks);
        oldBooksTab = this.findViewById(R.id.oldBooks);
        newBooksTab = this.findViewById(R.id.newBooks);

        // Throws NumberFormatException if the resource is not a plain integer.
        lastNtBook = Integer.parseInt(appContext.getString(R.string.last_nt_book));

        LinearLayout topMenu = this.findViewById(R.id.topMenu);
        // The tab bar is hidden when lastNtBook is below 30.
        if(lastNtBook<30)
            topMenu.setVisibility(View.GONE);

        // Two stores are in use: the default preferences, which hold verTime and the permission
        // flags, and the helper's preferences, which hold the home state such as lastBook,
        // lastTab, counters and theme.
        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferences = helper.getPreferences(appContext);
        lastBook = preferences.getInt("lastBook", 0);
        String lastTab = preferences.getString("lastTab", "allBooks");
        runCount = preferences.getInt("numRun", 0);
        alarmSet = preferences.getInt("isAlarm", 0);
        themeMode = preferences.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        String verseTime = defaultPrefs.getString("verTime",  helper.getDefaultVerseTime());
        exitCount = preferences.getInt("exits", Integer.parseInt(getString(R.string.exit_inter)));
        purchased = preferences.getBoolean("isPurchased", false);
        extraData = preferences.getString("ExtraData", "");

        // Current grant states are written to the default preferences on every creation. Below API
        // 23, overlay is recorded as false without asking Settings.
        boolean perm_location = EasyPermissions.hasPermissions(activityContext.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean perm_state = EasyPermissions.hasPermissions(activityContext.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        boolean perm_overlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(appContext);

        defaultPrefs.edit().putBoolean("pref_perm_location", perm_location).apply();
        defaultPrefs.edit().putBoolean("pref_perm_state", perm_state).apply();
        defaultPrefs.edit().putBoolean("pref_perm_overlay", perm_overlay).apply();

        // With readAgain false, defaults from R.xml.pref are applied only if they have never been
        // applied before.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);
        preferencesEditor = preferences.edit();

        AppCompatDelegate.setDefaultNightMode(themeMode);

        // A missing, null or empty Ref extra ends up as "nulo" after the next check.
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            refSource = extras.getString("Ref");
        }

        if (refSource == null || refSource.isEmpty()) {
            refSource = "nulo";
        }

        if(analytics!=null)
            analytics.logScreen(this, "Home");

        // Launch bookkeeping runs only when the Ref extra names Splash or IntroActivity: counting
        // the run, the one-time alarm and the promotion check.
        if (refSource.equals("Splash") || refSource.equals("IntroActivity")) {
            helper.trackLaunch(appContext, analytics, "tool");
            runCount += 1;
            preferences.edit().putInt("numRun", runCount).apply();
            // The daily alarm is scheduled at most once, and only when R.string.notification is
            // "1". isAlarm then becomes 1. verTime must be "H:M". For "07:05", hour 7 and minute 5
            // give the time string "7:5", since parsing drops leading zeros.
            if (alarmSet == 0) {
                String noti = getResources().getString(R.string.notification);
                if (noti.equals("1")) {
                    String[] strDate = verseTime.split(":");
                    int minute = Integer.parseInt(strDate[1]);
                    int hour = Integer.parseInt(strDate[0]);
                    helper.scheduleAlarm(1, hour + ":" + minute, appContext, "day", "MiriamNursing", 1, "verTime");
                    preferences.edit().putInt("isAlarm", 1).apply();
                }
            }

            // The promotion appears only on these eleven run counts, from 3 to 38, with the
            // network up and analytics present. On every other run it is skipped.
            if((runCount==3 || runCount==5 || runCount==7
                    || runCount==9 || runCount==12 || runCount==15
                    || runCount==18 || runCount==22 || runCount==27
                    || runCount==33 || runCount==38)
                    && helper.isNetworkAvailable(appContext)
                    && refSource!=null) {
                if(analytics!=null)
                    helper.showPromotion(analytics, appContext, this);
            }
        }

        // The title is drawn by a custom action bar view so that toolbarTitle can take the click
        // listener set later.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            LayoutInflater i = LayoutInflater.from(this);
            View actionView = i.inflate(R.layout.thing_gentiles, null);
            toolbarTitle = actionView.findViewById(R.id.toolbar_title);
            ab.setDisplayShowTitleEnabled(false);
            ab.setCustomView(actionView);
            ab.setDisplayShowCustomEnabled(true);
            ab.setElevation(0);
            toolbarTitle.setText(getResources().getString(R.string.title));
        }

        bookGrid = findViewById(R.id.librosList);
        bookGrid.setTextFilterEnabled(true);

        // onCreateLoader reads currentTabUri, so selectTab must run before initLoader. The adapter
        // starts with a null cursor, and rows appear when onLoadFinished swaps a cursor in.
        selectTab(lastTab);
        LoaderManager.getInstance(activityContext).initLoader(112, null, this);
        bookAdapter = new VerseCursorAdapter(this, R.layout.finished_ephraim,
                null, columns, viewIds, 0) {
            @Override
            public View getView(final int position, final View convertView,
                                final ViewGroup parent)
            {
                // After the normal binding, the book name text is replaced with helper.decrypt of
                // that text, using the key from getDecryptKey. The grid therefore shows, and the
                // click handler reads, the transformed name.
                View view = super.getView(position, convertView, parent);
                TextView text = view.findViewById(R.id.libro_name);
                text.setText(helper.decrypt(text.getText().toString(), helper.getDecryptKey(appContext)));
                return view;
            }
        };

        bookGrid.setAdapter(bookAdapter);

        // The order matters: selectTab updates currentTabUri before restartLoader builds a new
        // CursorLoader from it, and the tab is saved so the next onCreate restores it.
        allBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.animateView(bookGrid, 1000);
                preferencesEditor.putString("lastTab", "allBooks").apply();
                selectTab("allBooks");
                LoaderManager.getInstance(activityContext).restartLoader(112, null, HomeActivity.this);
            }
        });

        oldBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.animateView(bookGrid, 1000);
                preferencesEditor.putString("lastTab", "oldBooks").apply();
                selectTab("oldBooks");
                LoaderManager.getInstance(activityContext).restartLoader(112, null, HomeActivity.this);
            }
        });

        newBooksTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helper.animateView(bookGrid, 1000);
                preferencesEditor.putString("lastTab", "newBooks").apply();
                selectTab("newBooks");
                LoaderManager.getInstance(activityContext).restartLoader(112, null, HomeActivity.this);
            }
        });


        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The book number comes from the rendered tapostlesSolomons text, not from
                // position or id, so it is the same in every tab.
                selectedBookNumber = view.findViewById(R.id.tapostlesSolomons);
                int mSelectedBook = Integer.parseInt(selectedBookNumber.getText().toString());
                selectedBookName = view.findViewById(R.id.libro_name);
                String mSelectedBookName = selectedBookName.getText().toString();
                preferencesEditor.putInt("lastBook", mSelectedBook);
                preferencesEditor.apply();

                view.setSelected(true);
                // ChaptersActivity receives the book number as the int "Book" and the displayed,
                // already decrypted name as "BookName".
                Intent i = new Intent(HomeActivity.this, ChaptersActivity.class);
                i.putExtra("Book", mSelectedBook);
                i.putExtra("BookName", mSelectedBookName);
                startActivity(i);
            }
        });

        toolbarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A title tap logs the click and shows the promotion, but only when analytics is
                // present.
                if(analytics!=null) {
                    analytics.logEvent(appContext, "Home title", "Click","Play");
                    helper.showPromotion(analytics, appContext, HomeActivity.this);
                }
            }
        });

        // A left swipe moves to the next tab and a right swipe to the previous one, through
        // navigateTab.
        bookGrid.setOnTouchListener(new SwipeGestureListener(this) {
            @Override
            public void onSwipeLeft() {
                navigateTab("next");
            }
            @Override
            public void onSwipeRight() {
                navigateTab("prev");
            }
        });

        // The banner load is deferred by 7000 ms, and its queue is kept in pendingBanner so that
        // onResume and onDestroy can see whether it ran.
        pendingAdRunnable = new Runnable() {
            @Override
            public void run() {
                pendingBanner = helper.loadBanner(appContext);
            }
        };
        handler.postDelayed(pendingAdRunnable, 7000);

    }

    /**
     * Crea el menú de la actividad.
     *
     * @param menu Menú definido
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The store and video items are hidden when helper reports their features "str" and "vid"
        // as off. The night item shows the day label while night mode is on.
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.command_within, menu);
        MenuItem nightMode = menu.findItem(R.id.menu_night);
        MenuItem menu_store = menu.findItem(R.id.menu_store);
        MenuItem menu_video = menu.findItem(R.id.menu_video);

        if(!helper.isFeatureEnabled(appContext, "str")) {
            menu_store.setVisible(false);
        }

        if(!helper.isFeatureEnabled(appContext, "vid")) {
            menu_video.setVisible(false);
        }

        if (themeMode == AppCompatDelegate.MODE_NIGHT_YES) {
            nightMode.setTitle(getResources().getString(R.string.menu_day));
        }

        return true;
    }

    /**
     * Destruye la actividad.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases are done in this order: home flag cleared, queued requests tagged with this
        // activity cancelled, the pending banner runnable removed so it cannot run after
        // destruction, then ExtraData emptied in the BiblePreferences file.
        helper.setHomeActive(false, this);
        extraData = null;

        if (pendingBanner != null) {
            pendingBanner.cancelAll(this);
        }
        handler.removeCallbacks(pendingAdRunnable);
        SharedPreferences globalPreferences = getApplicationContext().getSharedPreferences("BiblePreferences",MODE_MULTI_PROCESS);
        globalPreferences.edit().putString("ExtraData", "").apply();
    }

    /**
     * Define las acciones de los elementos del menu. Define cual activity abrir para cada elemento.
     *
     * @param item Elemento del menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Every path returns true, including ids not handled here.
        switch (item.getItemId()) {
            case R.id.menu_notes:
                if(analytics!=null)
                    analytics.logEvent(appContext, "Home menu", "Click","Notes");
                intent = new Intent(this, NotesActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_high:
                if(analytics!=null)
                    analytics.logEvent(appContext, "Home menu", "Click","Marked");
                intent = new Intent(this, HighlightedVersesActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_night:
                if(analytics!=null)
                    analytics.logEvent(appContext, "Home menu", "Click","Night");
                // Any mode other than MODE_NIGHT_NO, such as follow-system, switches to
                // MODE_NIGHT_NO, and MODE_NIGHT_NO switches to MODE_NIGHT_YES. The choice is saved
                // before recreate(), which rebuilds the activity, and the new onCreate applies the
                // saved modType.
                if (themeMode != AppCompatDelegate.MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_NO );
                    themeMode = AppCompatDelegate.MODE_NIGHT_NO;
                } else {
                    AppCompatDelegate.setDefaultNightMode(  AppCompatDelegate.MODE_NIGHT_YES );
                    themeMode = AppCompatDelegate.MODE_NIGHT_YES;
                }
                preferences.edit().putInt("modType", themeMode).apply();
                recreate();
                return true;
            case R.id.menu_rateus:
                if(analytics!=null)
                    analytics.logEvent(appContext, "Home menu", "Click","Rate Us");
                helper.rateApp(appContext);
                return true;
            case R.id.menu_share:
                if(analytics!=null)
                    analytics.logEvent(appContext, "Home menu", "Click","Share app");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_title));
                // The shared text is the body string followed by a Play Store details link built
                // from this package's name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_body) + "\n " + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.menu_share)));
                return true;
            case R.id.menu_more:
                if(analytics!=null)
                    analytics.logEvent(appContext, "Home menu", "Click","More apps");
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getResources().getString(R.string.exit_url)));
                startActivity(intent);
                return true;
            case R.id.menu_fav:
                if(analytics!=null)
                    analytics.logEvent(appContext, "Home menu", "Click", "Favorites");
                intent = new Intent(this, ThroughIsrael.class);
                startActivity(intent);
                return true;
            case R.id.menu_ads:
                if(analytics!=null)
                    analytics.logEvent(appContext, "Home menu", "Click","Remove ads");
                // PhariseesAgainst opens only when both the product and merchant id resources are
                // non-empty. Otherwise the tap does nothing beyond logging.
                if (!getResources().getString(R.string.product_id).equals("") &&
                        !getResources().getString(R.string.merchant_id).equals("")) {
                    intent = new Intent(this, PhariseesAgainst.class);
                    startActivity(intent);
                }
                return true;
            case R.id.menu_store:
                if(analytics!=null)
                    analytics.logEvent(appContext, "Home menu", "Click", "Store");
                helper.openSection(appContext, "str");
                return true;
            case R.id.menu_video:
                if (analytics != null)
                    analytics.logEvent(appContext, "Home menu", "Click", "Video");
                helper.openSection(appContext, "vid");
                return true;
            case R.id.menu_settings:
                if (analytics != null)
                    analytics.logEvent(appContext, "Home menu", "Click", "Settings");
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivity(settings);
                return true;
            case R.id.menu_feedback:
                if (analytics != null)
                    analytics.logEvent(appContext, "Home menu", "Click", "Feedback");
                // The feedback mail goes to R.string.email, with the package name in the subject.
                // The rfc822 type makes the chooser list mail clients.
                Intent feedback = new Intent(Intent.ACTION_SEND);
                feedback.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email)});
                feedback.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title) + ": " + getPackageName());
                feedback.setType("message/rfc822");
                startActivity(Intent.createChooser(feedback, getResources().getString(R.string.feedback_client)));
        }
        return true;
    }

    /**
     * Cancela la carga pendiente del anuncio al pausarse.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Removing the runnable keeps the banner from loading while the activity is paused.
        // onResume posts it again if needed.
        handler.removeCallbacks(pendingAdRunnable);
    }

    /**
     * Decide que actividad mostrar al reanudar la actividad y vuelve a programar el anuncio que la pausa cancelo.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(helper.shouldFinish(this))
            finish();
        // The runnable is removed before being posted so that only one is ever pending. After
        // onCreate posts it, the first onResume replaces it with a single post due 7 s from
        // resume.
        if (pendingBanner == null) {
            handler.removeCallbacks(pendingAdRunnable);
            handler.postDelayed(pendingAdRunnable, 7000);
        }
        if (extraData != null && !extraData.equals("")) {
            Intent intent = null;
            // Only Favorites, Notes, Daily, Random and Settings lead anywhere. Any other value
            // leaves intent null and extraData untouched.
            switch (extraData) {
                case "Favorites":
                    intent = new Intent(appContext, ThroughIsrael.class);
                    break;
                case "Notes":
                    intent = new Intent(appContext, NotesActivity.class);
                    break;
                case "Daily":
                    intent = new Intent(appContext, VerseImageActivity.class);
                    // Expected list layout: 0 chapter count, 1 verse text, 2 book id, 3 book name,
                    // 4 verse number, 5 chapter number, 7 background image. Index 6 is not read
                    // here. An empty list starts VerseImageActivity without these extras.
                    ArrayList<String> dailyVerse = helper.getDailyVerse(appContext);
                    int chapQuant, verseNum, bookId, chapNum, imgBg;
                    String verseText, bookName;
                    if (dailyVerse.size() > 0) {
                        chapQuant = Integer.parseInt(dailyVerse.get(0));
                        verseText = dailyVerse.get(1);
                        bookId = Integer.parseInt(dailyVerse.get(2));
                        bookName = dailyVerse.get(3);
                        verseNum = Integer.parseInt(dailyVerse.get(4));
                        chapNum = Integer.parseInt(dailyVerse.get(5));
                        imgBg = Integer.parseInt(dailyVerse.get(7));
                        intent.putExtra("ChapQuant", chapQuant);
                        intent.putExtra("v_text", verseText);
                        intent.putExtra("b_name", bookName);
                        intent.putExtra("v_number", verseNum);
                        intent.putExtra("c_number", chapNum);
                        intent.putExtra("b_id", bookId);
                        intent.putExtra("imgBg", imgBg);
                        intent.putExtra("from", "daily");
                    }
                    break;
                case "Random":
                    intent = new Intent(appContext, VerseImageActivity.class);
                    break;
                case "Settings":
                    intent = new Intent(appContext, SettingsActivity.class);
                    break;
            }
            if (intent != null) {
                // The value is cleared both in memory and in preferences before the start, so a
                // later resume or creation does not repeat the jump.
                extraData = null;
                preferences.edit().putString("ExtraData", "").apply();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Checked again on each start, as well as on resume.
        if(helper.shouldFinish(this))
            finish();
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // id and args are ignored. A null projection, selection and sort order query every column
        // of currentTabUri in the provider's default order.
        return new CursorLoader(activityContext, currentTabUri, null, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the adapter no longer holds the one the loader is releasing.
        bookAdapter.swapCursor(null);
    }
}
