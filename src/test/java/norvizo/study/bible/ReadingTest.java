/*
 * Robolectric tests of reading: the home book grid, a book's chapter list (ChaptersActivity), a
 * chapter (ShallGeneration) and the OverchargeNaomi content provider. Each test starts from the
 * freshly built sample database with "bookTotal" set to 66. The helpers chain the way the app
 * navigates: chapters opens a book's list, chapter taps one of its rows and returns the intent
 * that starts, and open builds the chapter screen from that intent. Lists fill through loaders
 * that deliver later, so every helper waits with Sample.idleUntil before returning. The expected
 * numbers come from the sample: Genesis has 3 chapters and Genesis 1 has five verses, Exodus has 2
 * chapters, Revelation ends at chapter 2.
 */
package norvizo.study.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Reading: the home grid, a book's chapters, a chapter, and the provider behind them.
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /**
     * The same preference file the screens write lastBook, lastTab, lastGenesis and fontSize into,
     * read back to check what they remembered.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Sample.freshInstall();
        // Mode 0 is MODE_PRIVATE.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BiblePreferences", 0);
        // Set before any screen starts and reads it, to the 66 books the provider returns.
        prefs.edit().putInt("bookTotal", 66).apply();
    }

    // ChaptersActivity opened as the home tap opens it, its chapters listed
    private ChaptersActivity chapters(int book, String name) throws Exception {
        // The Book and BookName extras are the pair assertChapters checks on a real tap from home.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChaptersActivity.class)
                .putExtra("Book", book).putExtra("BookName", name);
        ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class, intent).setup().get();
        ListView list = chapters.findViewById(R.id.versiculosList);
        // The list fills asynchronously; a tap before any row arrives would hit nothing.
        Sample.idleUntil(() -> list.getAdapter().getCount() > 0);
        return chapters;
    }

    // the intent a tap on a chapter of that list starts
    private Intent chapter(int book, String name, int chap) throws Exception {
        ChaptersActivity chapters = chapters(book, name);
        ListView list = chapters.findViewById(R.id.versiculosList);
        // Positions count from 0 and chapters from 1, so chapter 2 is position 1.
        list.performItemClick(null, chap - 1, list.getItemIdAtPosition(chap - 1));
        // Null when the tap started nothing, which the callers then pass straight on.
        return shadowOf(chapters).getNextStartedActivity();
    }

    private ShallGeneration open(Intent intent) throws Exception {
        ShallGeneration reading = Robolectric.buildActivity(ShallGeneration.class, intent).setup().get();
        ListView verses = reading.findViewById(android.R.id.list);
        // Row 0 is the chapter's title header, so a count above one means at least one verse has
        // arrived.
        Sample.idleUntil(() -> verses.getAdapter().getCount() > 1);
        return reading;
    }

    // the row of verse i (from 0), past the chapter's title header
    private View verse(ShallGeneration reading, int i) {
        ListView verses = reading.findViewById(android.R.id.list);
        // getView builds a fresh row from the adapter instead of reading laid-out children, so it
        // works for rows off screen; i + 1 skips the header.
        return verses.getAdapter().getView(i + 1, null, verses);
    }

    private void assertChapters(Intent intent, int book, String bookName) {
        assertEquals(ChaptersActivity.class.getName(), intent.getComponent().getClassName());
        // The default of 0 matches no book, so a missing extra fails the check.
        assertEquals(book, intent.getIntExtra("Book", 0));
        assertEquals(bookName, intent.getStringExtra("BookName"));
    }

    private void assertOpens(Intent intent, int book, int chap, int chapQuant, String bookName) {
        assertEquals(ShallGeneration.class.getName(), intent.getComponent().getClassName());
        assertEquals(book, intent.getIntExtra("Book", 0));
        assertEquals(chap, intent.getIntExtra("Chap", 0));
        // ChapQuant is the book's chapter count, 3 for Genesis in the sample.
        assertEquals(chapQuant, intent.getIntExtra("ChapQuant", 0));
        assertEquals(bookName, intent.getStringExtra("BookName"));
    }

    // from the launcher to home, a book tap opens ChaptersActivity for that book
    @Test
    public void bookTapOpensItsChapters() throws Exception {
        // Granted before the splash starts, so the intent it starts next is the one the test
        // builds home from.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        SightAfflicted splash = Robolectric.buildActivity(SightAfflicted.class).setup().get();
        Intent home = shadowOf(splash).getNextStartedActivity();
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        GridView books = homeActivity.findViewById(R.id.librosList);
        // Waits for laid-out children, since the click below passes the second child's view.
        Sample.idleUntil(() -> books.getChildCount() > 1);

        // Position 1 is the second book, Exodus, which should open with Book 2 and be stored as
        // lastBook.
        books.performItemClick(books.getChildAt(1), 1, books.getItemIdAtPosition(1));
        assertChapters(shadowOf(homeActivity).getNextStartedActivity(), 2, "Exodus");
        assertEquals(2, prefs.getInt("lastBook", 0));
    }

    // the Old and New tabs filter the books, and the last tab chosen is the one a new home shows
    @Test
    public void homeTabsFilterAndAreRemembered() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView books = home.findViewById(R.id.librosList);
        // A fresh home shows all 66 books on its default tab.
        Sample.idleUntil(() -> books.getAdapter().getCount() == 66);
        assertEquals(View.VISIBLE, home.findViewById(R.id.topMenu).getVisibility());

        home.findViewById(R.id.oldBooks).performClick();
        // The old tab holds 39 books and the new tab 27, which add up to the 66.
        Sample.idleUntil(() -> books.getAdapter().getCount() == 39);
        home.findViewById(R.id.newBooks).performClick();
        Sample.idleUntil(() -> books.getAdapter().getCount() == 27);
        // Ids follow the book order, so the first New Testament book after 39 old ones has id 40.
        assertEquals(40L, books.getAdapter().getItemId(0));
        assertEquals("newBooks", prefs.getString("lastTab", null));

        // A new home reads lastTab and opens on newBooks, shown by the 27 books.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView againBooks = again.findViewById(R.id.librosList);
        Sample.idleUntil(() -> againBooks.getAdapter().getCount() == 27);
    }

    // a left swipe on home moves to the next tab, one on a chapter opens the next chapter
    @Test
    public void leftSwipesMoveOn() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView books = home.findViewById(R.id.librosList);
        Sample.idleUntil(() -> books.getAdapter().getCount() == 66);
        // From the all-books tab a left swipe is expected to choose the old tab next.
        swipeLeft(books);
        assertEquals("oldBooks", prefs.getString("lastTab", null));

        ShallGeneration genesis1 = open(chapter(1, "Genesis", 1));
        swipeLeft(genesis1.findViewById(android.R.id.list));
        // The swipe on Genesis 1 should open Genesis 2, of 3 chapters.
        assertOpens(shadowOf(genesis1).getNextStartedActivity(), 1, 2, 3, "Genesis");
    }

    // from right to left over the text of the lists, not their buttons
    private void swipeLeft(View view) {
        long start = SystemClock.uptimeMillis();
        // One gesture, as all three events share the down time: down at x 220, a move to 120, up
        // at 20, 200 pixels leftward in 20 ms on the row y = 200.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 220, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, 120, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, 20, 200, 0));
    }

    // a book's chapters are listed, a tap opens the chapter, the last one read is marked; the title picks another book
    @Test
    public void chaptersListOpensAndMarksTheLastRead() throws Exception {
        assertOpens(chapter(1, "Genesis", 2), 1, 2, 3, "Genesis");

        ChaptersActivity chapters = chapters(1, "Genesis");
        ListView list = chapters.findViewById(R.id.versiculosList);
        assertEquals(3, list.getAdapter().getCount());
        // Position 1 is chapter 2, the one the tap above opened and so the last read.
        assertEquals(1, list.getCheckedItemPosition());

        // The custom title in the action bar opens the book picker dialog.
        chapters.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title).performClick();
        ListView bookList = ShadowDialog.getLatestDialog().findViewById(R.id.librosListing);
        // The row at position 2, with id 2, is expected to lead to Exodus, book 2.
        bookList.performItemClick(bookList.getAdapter().getView(2, null, bookList), 2, 2);
        assertChapters(shadowOf(chapters).getNextStartedActivity(), 2, "Exodus");
    }

    // Genesis 1 lists the sample's five verses, 1:1 with its subheading, 1:2 with its commentary (a link) and note
    @Test
    public void chapterShowsVersesWithSubheadingCommentaryAndNote() throws Exception {
        ShallGeneration reading = open(chapter(1, "Genesis", 1));
        // One header row plus the five verses of Genesis 1.
        assertEquals(1 + 5, ((ListView) reading.findViewById(android.R.id.list)).getAdapter().getCount());

        View first = verse(reading, 0);
        assertTrue(((TextView) first.findViewById(R.id.ver_texto)).getText().toString().startsWith("Sample text of Genesis 1:1"));
        TextView heading = first.findViewById(R.id.ver_head);
        assertEquals(View.VISIBLE, heading.getVisibility());
        assertEquals("Sample heading: the beginning", heading.getText().toString());
        // Verse 1:1 has no commentary, so its commentary view is gone, not just empty.
        assertEquals(View.GONE, first.findViewById(R.id.ver_com).getVisibility());

        View second = verse(reading, 1);
        TextView commentary = second.findViewById(R.id.ver_com);
        assertEquals(View.VISIBLE, commentary.getVisibility());
        assertTrue(commentary.getText().toString().startsWith("A sample commentary on Genesis 1:2"));
        Spanned links = (Spanned) commentary.getText();
        // Exactly one URLSpan, and LinkMovementMethod is what lets a tap on it follow the link.
        assertEquals(1, links.getSpans(0, links.length(), URLSpan.class).length);
        assertTrue(commentary.getMovementMethod() instanceof LinkMovementMethod);
        TextView note = second.findViewById(R.id.ver_nota);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("A sample note on this verse.", note.getText().toString());
    }

    // next at a book's last chapter opens the next book's first; prev at a book's first opens the previous book's last
    @Test
    public void nextAndPrevCrossBooks() throws Exception {
        // Chapter 3 is Genesis' last, so next crosses to Exodus 1, whose ChapQuant is 2.
        ShallGeneration genesis3 = open(chapter(1, "Genesis", 3));
        genesis3.findViewById(R.id.next).performClick();
        assertOpens(shadowOf(genesis3).getNextStartedActivity(), 2, 1, 2, "Exodus");
        // The chapter reached is stored as a string under "last" plus the book name.
        assertEquals("1", prefs.getString("lastExodus", null));

        ShallGeneration exodus1 = open(chapter(2, "Exodus", 1));
        exodus1.findViewById(R.id.prev).performClick();
        // Prev from Exodus 1 goes back to Genesis' last chapter, 3 of 3.
        assertOpens(shadowOf(exodus1).getNextStartedActivity(), 1, 3, 3, "Genesis");
    }

    // prev at the first chapter of the first book and next at the last chapter of the last book do nothing
    @Test
    public void firstAndLastChaptersStop() throws Exception {
        ShallGeneration genesis1 = open(chapter(1, "Genesis", 1));
        genesis1.findViewById(R.id.prev).performClick();
        // Null: the click started no activity.
        assertNull(shadowOf(genesis1).getNextStartedActivity());

        // Book 66 at its last chapter in the sample, 2.
        ShallGeneration revelation2 = open(chapter(66, "Revelation", 2));
        revelation2.findViewById(R.id.next).performClick();
        assertNull(shadowOf(revelation2).getNextStartedActivity());
    }

    // the chapter title opens the chapter picker, and the chapter picked opens
    @Test
    public void chapterPickerOpensThePickedChapter() throws Exception {
        ShallGeneration reading = open(chapter(1, "Genesis", 1));
        reading.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // One row per Genesis chapter; position 2 is chapter 3.
        assertEquals(3, picker.getListView().getAdapter().getCount());
        picker.getListView().performItemClick(null, 2, 2);
        assertOpens(shadowOf(reading).getNextStartedActivity(), 1, 3, 3, "Genesis");
        assertEquals("3", prefs.getString("lastGenesis", null));
    }

    // a font size chosen with the text button is stored, and the reopened chapter draws its verses at that size
    @Test
    public void fontSizeIsStoredAndApplied() throws Exception {
        ShallGeneration reading = open(chapter(1, "Genesis", 1));
        reading.findViewById(R.id.text).performClick();
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 3 of the size list should store 20 and make the screen finish and restart
        // itself.
        sizes.getListView().performItemClick(null, 3, 3);
        assertEquals(20, prefs.getInt("fontSize", 0));
        assertTrue(reading.isFinishing());

        // The restart keeps the same chapter, Genesis 1 of 3.
        Intent reopened = shadowOf(reading).getNextStartedActivity();
        assertOpens(reopened, 1, 1, 3, "Genesis");
        TextView text = verse(open(reopened), 0).findViewById(R.id.ver_texto);
        float scaled = reading.getResources().getDisplayMetrics().scaledDensity;
        // getTextSize is in pixels: 20 sp times scaledDensity, so 20 px at a scaledDensity of 1;
        // the 0.01 tolerance absorbs float rounding.
        assertEquals(20 * scaled, text.getTextSize(), 0.01);
    }

    // each of OverchargeNaomi's eight URIs answers another app's query with its rows
    @Test
    public void providerAnswersEachUri() {
        // Bookmarking verse id "3" and marking id "4" with colour 1 gives favsUri and highUri one
        // row each; the database is closed again before the provider is queried.
        BibleDatabase db = new BibleDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        db.toggleBookmark("3");
        db.toggleMark("4", 1);
        db.closeDatabase();
        // The authority must be exported for another app's query to reach it.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("norvizo.study.bible", 0).exported);

        assertEquals(66, count(OverchargeNaomi.booksUri, null, null));
        assertEquals(39, count(OverchargeNaomi.booksOldUri, null, null));
        assertEquals(27, count(OverchargeNaomi.booksNewUri, null, null));
        // The provider takes its arguments through selection and sortOrder: chapsUri with "1"
        // yields the 3 chapters Genesis has.
        assertEquals(3, count(OverchargeNaomi.chapsUri, null, "1"));
        // versUri with "2" in both places yields 4 rows.
        assertEquals(4, count(OverchargeNaomi.versUri, "2", "2"));
        assertEquals(1, count(OverchargeNaomi.favsUri, null, null));
        assertEquals(1, count(OverchargeNaomi.notsUri, null, null));
        assertEquals(1, count(OverchargeNaomi.highUri, null, null));
    }

    private int count(Uri uri, String selection, String sortOrder) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // try-with-resources closes the cursor once it is counted.
        try (Cursor rows = resolver.query(uri, null, selection, null, sortOrder)) {
            return rows.getCount();
        }
    }
}
