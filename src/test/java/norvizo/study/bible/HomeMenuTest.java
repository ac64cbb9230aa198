/*
 * Robolectric tests drive HomeActivity's back dialog and menu, the remove-ads screen
 * PhariseesAgainst and the chapter screen ShallGeneration, checking the intents they start, the
 * preferences they write and the ad views they show. setUp resets static state that would
 * otherwise carry over between tests: the ad flags on BibleApplication, the cached interstitial on
 * InterstitialAdHelper, plus a bookTotal of 66 in the preferences. tearDown puts back the day mode
 * that the night tests change. openChapter opens chapter 1 of a three-chapter book 1 named Genesis
 * for the purchase, banner and shortcut tests.
 */
package norvizo.study.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.time.Duration;

// Home menu, exit, remove ads and the ad paths.
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Sample.freshInstall();
        context = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.INSTANCE.getPreferences(context);
        prefs.edit().putInt("bookTotal", 66).apply();
        // Both flags are static and the purchase test turns them off, so each test sets them back
        // on.
        BibleApplication.facebookEnabled = true;
        BibleApplication.admobEnabled = true;
        // Clearing the cached interstitial makes each test start without an ad loaded by an
        // earlier one.
        InterstitialAdHelper.INSTANCE.interstitialAd = null;
    }

    @After
    public void tearDown() {
        // The default night mode is process-wide, so it is reset to day after every test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private ShallGeneration openChapter() {
        Intent intent = new Intent(context, ShallGeneration.class).putExtra("Book", 1).putExtra("Chap", 1)
                .putExtra("ChapQuant", 3).putExtra("BookName", "Genesis");
        return Robolectric.buildActivity(ShallGeneration.class, intent).setup().get();
    }

    // back on home asks: no stays, yes leaves in the first session, more opens exit_url and leaves
    @Test
    public void exitDialogButtons() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No only closes the dialog; home keeps running.
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(home.isFinishing());
        // Yes in the first session finishes home at once and leaves shouldFinish set.
        assertTrue(AppPreferences.INSTANCE.shouldFinish(context));

        // A new home is built because the first one is already finishing.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        again.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        assertEquals(context.getString(R.string.exit_url), shadowOf(again).getNextStartedActivity().getDataString());
        assertTrue(again.isFinishing());
    }

    // past the first session, yes shows the exit ad (the house ad: no Audience Network app here), then home closes
    @Test
    public void exitAdPastFirstSession() {
        // Two sessions put the app past its first session, so yes takes the ad path.
        prefs.edit().putInt("sessions", 2).apply();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The exit ad opens as a page whose address ends in the package's inter.html; home is not
        // finished yet.
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("norvizo.study.bible.inter.html"));
        assertEquals(1, prefs.getInt("exits", 0));
        assertFalse(home.isFinishing());
        // Pausing and resuming is the return from the ad page, which is when home finishes.
        controller.pause().resume();
        assertTrue(home.isFinishing());
    }

    // the menu hands over to the store page, the share chooser, settings, remove ads and the store section
    @Test
    public void menuHandsOver() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_rateus));
        assertEquals("market://details?id=norvizo.study.bible", shadowOf(home).getNextStartedActivity().getDataString());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ads));
        assertEquals(PhariseesAgainst.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_store));
        assertEquals(context.getString(R.string.server_url) + "str/norvizo.study.bible",
                shadowOf(home).getNextStartedActivity().getDataString());
    }

    // home asks for its banner seven seconds on, also when it was left before and came back
    @Test
    public void bannerAfterAReturn() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        controller.pause();
        // Eight seconds pass while paused and eight more after resuming, each past the
        // seven-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The test passes once a log line under tag Analytics starts with "Banner / Load".
        Sample.idleUntil(() -> ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.startsWith("Banner / Load")));
    }

    // on a listed run count the promotion is offered and leads to exit_url
    @Test
    public void promotionOnThirdRun() {
        // A stored count of 2 plus this launch gives 3, a run on which the promotion dialog
        // appears.
        prefs.edit().putInt("numRun", 2).apply();
        Intent splash = new Intent(context, HomeActivity.class).putExtra("Ref", "Splash");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, splash).setup().get();
        // The count is written back during the launch, before the dialog is answered.
        assertEquals(3, prefs.getInt("numRun", 0));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.exit_url), shadowOf(home).getNextStartedActivity().getDataString());
    }

    // the night item stores modType and switches the theme; the item then offers day
    @Test
    public void nightModeToggles() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_night));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // A new HomeActivity is needed because the night theme applies when an activity is
        // created.
        HomeActivity night = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A MenuBuilder on the new activity lets onCreateOptionsMenu inflate a real menu whose
        // item title can be read.
        MenuBuilder menu = new MenuBuilder(night);
        night.onCreateOptionsMenu(menu);
        assertEquals(context.getString(R.string.menu_day), menu.findItem(R.id.menu_night).getTitle().toString());
    }

    // with no store here, buy does nothing and the app stays unpaid
    @Test
    public void unpaidBuyDoesNothing() {
        PhariseesAgainst screen = Robolectric.buildActivity(PhariseesAgainst.class).setup().get();
        // Idling lets the screen finish its start-up work before buy is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.buy).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(prefs.getBoolean("isPurchased", false));
    }

    // a purchase (made by the test: no store runs here) is kept, hides the chapter banner and restarts the app
    @Test
    public void purchaseHidesBannerAndRestarts() {
        PhariseesAgainst screen = Robolectric.buildActivity(PhariseesAgainst.class).setup().get();
        // The purchase details are built from JSON; the saved purchaseInfo must hold the product
        // id and token between bars, as "|remove_ads|token-1|".
        PurchaseInfo info = new PurchaseInfo("{\"orderId\":\"order-1\",\"productId\":\"remove_ads\","
                + "\"purchaseTime\":1700000000000,\"purchaseToken\":\"token-1\"}", "signature");
        screen.onProductPurchased("remove_ads", new TransactionDetails(info));
        assertTrue(prefs.getBoolean("isPurchased", false));
        assertTrue(prefs.getString("purchaseInfo", "").contains("|remove_ads|token-1|"));
        // facebookEnabled turning false shows the purchase is applied to the running app straight
        // away.
        assertFalse(BibleApplication.facebookEnabled);

        SecurityManager original = System.getSecurityManager();
        // The security manager turns System.exit into a SecurityException so the test JVM keeps
        // running; the empty checkPermission allows everything else, including restoring the old
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.subscription_reload_button).performClick();
            // Reaching this line means the button returned without exiting.
            fail("the app restarts by leaving");
        } catch (SecurityException expected) {
        } finally {
            // The finally block restores the previous manager whether or not the exit happened.
            System.setSecurityManager(original);
        }
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Before leaving, the app schedules an alarm whose intent opens SightAfflicted, which is
        // how it restarts.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SightAfflicted.class.getName(), restart.getComponent().getClassName());

        ShallGeneration chapter = openChapter();
        // After the purchase the chapter's footer banner is GONE.
        assertEquals(View.GONE, chapter.findViewById(R.id.footer).getVisibility());
    }

    // every ad network reports no fill, so a chapter's ad chain ends in the iframe banner from server_url
    @Test
    public void chapterBannerChainEndsInIframe() {
        ShallGeneration chapter = openChapter();
        // Twenty idles give each network's no-fill result time to hand over to the next step of
        // the chain.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idle();
        WebView banner = chapter.findViewById(R.id.iframe_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The chain ends in the WebView loading server_url plus
        // "a/norvizo.study.bible.banner.html".
        assertEquals(context.getString(R.string.server_url) + "a/norvizo.study.bible.banner.html", shadowOf(banner).getLastLoadedUrl());
    }

    // from the second chapter opened, the home-screen shortcut is asked for once
    @Test
    public void shortcutFromSecondChapter() {
        // openCount is static, so it is reset for the first openChapter to count as the first
        // chapter.
        BibleApplication.openCount = 0;
        openChapter();
        // One chapter opened: no shortcut asked for yet.
        assertEquals(0, prefs.getInt("ShorcutInstalled", 0));
        openChapter();
        assertEquals(1, prefs.getInt("ShorcutInstalled", 0));
        // The second chapter sets ShorcutInstalled to 1 and leaves exactly one pinned shortcut.
        assertEquals(1, context.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
    }
}
