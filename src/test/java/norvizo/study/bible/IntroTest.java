/*
 * Drives the intro from a fresh install with Robolectric, checking the "never" choice on the last
 * slide and location updates from the location slide. setUp rebuilds the sample database, clears
 * the static BibleApplication.lastLocation and keeps the shadow location manager so tests can
 * inject fixes. startIntro runs the splash (SightAfflicted), checks that it asks for
 * IntroActivity, and starts the intro from that exact intent. slide looks up a pager page, and
 * reported pushes one network fix and drains the main looper so its listeners have run before the
 * caller asserts.
 */
package norvizo.study.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

// The intro slides, "never" and the location slide.
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private Context app;
    /**
     * The shadow lets a test feed fixes with simulateLocation and see which update listeners are
     * still registered.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        Sample.freshInstall();
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // lastLocation is static, so it outlives a test; clearing it makes every assertion depend
        // only on fixes reported in this test.
        BibleApplication.lastLocation = null;
    }

    private ActivityController<IntroActivity> startIntro() {
        SightAfflicted splash = Robolectric.buildActivity(SightAfflicted.class).setup().get();
        // Pops the intent the splash passed to startActivity; on a fresh install it must name
        // IntroActivity.
        Intent intro = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        return Robolectric.buildActivity(IntroActivity.class, intro).setup();
    }

    // the view of a slide, as the pager shows it
    private View slide(IntroActivity intro, int position) {
        // The "android:switcher:<pager id>:<position>" tag is the one FragmentPagerAdapter gives
        // its pages, so this only works for a page the pager has already created, such as the
        // current one.
        return intro.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private Location reported(double latitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        // Only the latitude varies between fixes, so the tests compare latitudes alone.
        location.setLongitude(-3.7);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
        // The fix reaches listeners through the main looper; without idling, lastLocation would
        // still hold the previous value.
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    // "never" on the last slide, confirmed, is kept, and the next start goes straight home
    @Test
    public void neverSkipsTheIntroOnTheNextStart() {
        IntroActivity intro = startIntro().get();
        // Five clicks move from slide 0 to slide 5, the last one, whose allow button reads as
        // "never".
        for (int i = 0; i < 5; i++) intro.findViewById(R.id.next).performClick();
        TextView never = slide(intro, 5).findViewById(R.id.allowButton);
        assertEquals(intro.getString(R.string.never_permission), never.getText().toString());
        never.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirmation posted before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.INSTANCE.getPreferences(app).getBoolean("neverPermissions", false));

        // A second splash in the same test now finds neverPermissions set and is expected to start
        // HomeActivity, tagged with Ref "Splash".
        SightAfflicted splash = Robolectric.buildActivity(SightAfflicted.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Splash", next.getStringExtra("Ref"));
    }

    // moving past the location slide asks for location; once granted, the reported location lands in lastLocation
    @Test
    public void aGrantedLocationLandsInLastLocation() {
        IntroActivity intro = startIntro().get();
        intro.findViewById(R.id.next).performClick();
        // The first click lands on slide 1, the location slide; this second one moves past it and
        // should trigger the permission request.
        intro.findViewById(R.id.next).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);

        // The grant is recorded before the result is delivered, as on a device, so a permission
        // check made from the callback passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric does not answer permission requests, so the result goes back by hand with
        // the request code the activity used.
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Location location = reported(40.4);
        assertEquals(location.getLatitude(), BibleApplication.lastLocation.getLatitude(), 0);
    }

    // with location already granted, the slide's icon starts the updates; they stop when the intro stops
    @Test
    public void theUpdatesStopWhenTheSlideStops() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<IntroActivity> controller = startIntro();
        controller.get().findViewById(R.id.next).performClick();
        slide(controller.get(), 1).findViewById(R.id.logoIcon).performClick();
        reported(40.4);
        assertEquals(40.4, BibleApplication.lastLocation.getLatitude(), 0);

        // pause then stop, in lifecycle order; after stop no update listener may remain
        // registered.
        controller.pause().stop();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // A fix after the stop must not reach lastLocation, which keeps 40.4 from before.
        reported(51.5);
        assertEquals(40.4, BibleApplication.lastLocation.getLatitude(), 0);
    }
}
