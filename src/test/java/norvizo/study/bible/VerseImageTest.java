/*
 * Robolectric tests drive VerseImageActivity through its buttons and verse text, then check the
 * intents it started by reading them from the shadow activity instead of letting another screen
 * run. Each test builds a screen with open and reads the shown strings with text.
 * assertSharesPicture checks sharing, so the granted-permission and refused-permission paths must
 * both end in the same chooser. Where work is posted, such as the rationale dialog, the main
 * looper is idled before the result is read.
 */
package norvizo.study.bible;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

// The verse image opened with no extras, its reload, share and text tap.
@RunWith(RobolectricTestRunner.class)
public class VerseImageTest {

    /**
     * Runs before every test, so each one starts from the state Sample.freshInstall sets up.
     */
    @Before
    public void freshInstall() {
        Sample.freshInstall();
    }

    // Opened with no extras, the screen shows a random verse and its reference over a background picture
    @Test
    public void randomVerseIsShownOverABackground() {
        VerseImageActivity screen = open(new Intent());
        // The reference must be a book name, a space and chapter:verse digits: "Genesis 1:1"
        // matches, while "Genesis 1" fails.
        assertTrue(text(screen, R.id.verseNumber).matches(".+ \\d+:\\d+"));
        // The verse text must sit inside double quotes with at least one character between them.
        assertTrue(text(screen, R.id.verseTitle).matches("\".+\""));
        // The cast throws if the background is not a BitmapDrawable, so this line also checks the
        // background's type.
        assertNotNull(((BitmapDrawable) screen.findViewById(R.id.verseImg).getBackground()).getBitmap());
    }

    // Reload opens the screen again without extras, and it shows another verse
    @Test
    public void reloadShowsAnotherVerse() {
        VerseImageActivity first = open(new Intent());
        // Reload must finish this screen and start a new one with no extras; a new screen is then
        // built from that intent to compare its reference.
        first.findViewById(R.id.btn_reload).performClick();
        Intent again = shadowOf(first).getNextStartedActivity();
        assertTrue(first.isFinishing());
        assertNull(again.getExtras());
        assertNotEquals(text(first, R.id.verseNumber), text(open(again), R.id.verseNumber));
    }

    // Share (with the storage permission) sends the saved picture through the chooser
    @Test
    public void shareSendsThePictureThroughTheChooser() {
        // The permission is granted before the screen opens, so the click skips the rationale.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        VerseImageActivity screen = open(new Intent());
        screen.findViewById(R.id.btn_share).performClick();
        assertSharesPicture(screen);
    }

    // Without the permission, share asks for it through the rationale dialog, and a refusal still shares
    @Test
    public void refusedStoragePermissionStillShares() {
        // Asking to show the rationale makes share open the explanation dialog first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        VerseImageActivity screen = open(new Intent());
        screen.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.no_permission),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The shadow records the permission request as a started activity; taking it here leaves
        // the chooser as the next intent for assertSharesPicture.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());

        // The stored request code and permissions are replayed with a denial, as a refusing user
        // would give.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertSharesPicture(screen);
    }

    // Tapping the verse text opens its chapter at that verse
    @Test
    public void textTapOpensTheChapterAtTheVerse() {
        VerseImageActivity screen = open(new Intent());
        screen.findViewById(R.id.verseTitle).performClick();
        Intent chapter = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShallGeneration.class.getName(), chapter.getComponent().getClassName());
        // Each extra reads as 0 when absent.
        int book = chapter.getIntExtra("Book", 0), chap = chapter.getIntExtra("Chap", 0), verse = chapter.getIntExtra("Ver", 0);
        // For example, BookName "Genesis", Chap 1 and Ver 1 must give the shown "Genesis 1:1".
        assertEquals(text(screen, R.id.verseNumber), chapter.getStringExtra("BookName") + " " + chap + ":" + verse);

        BibleDatabase db = new BibleDatabase(screen);
        db.openDatabase();
        // The Book extra goes through getBookNumberById before the lookup, and column 4 of that
        // row must match the quoted text on screen.
        assertEquals(text(screen, R.id.verseTitle), "\"" + db.getVerse(db.getBookNumberById(book), chap, verse).getString(4) + "\"");
        assertEquals(db.getChapterCount(book), chapter.getIntExtra("ChapQuant", 0));
    }

    private static VerseImageActivity open(Intent intent) {
        // A bare intent has no component, so the target class is set here; for the reload intent
        // it is set to the same class.
        intent.setClass(RuntimeEnvironment.getApplication(), VerseImageActivity.class);
        // setup takes the activity through create, start and resume and makes it visible before it
        // is returned.
        return Robolectric.buildActivity(VerseImageActivity.class, intent).setup().get();
    }

    private static String text(VerseImageActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertSharesPicture(VerseImageActivity screen) {
        // Takes the next started intent off the shadow's queue, which must be the chooser wrapping
        // an image/jpeg send with a stream Uri.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertNotNull(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
