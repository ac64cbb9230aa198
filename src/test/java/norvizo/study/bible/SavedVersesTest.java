package norvizo.study.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// The favourites, notes and highlighted screens list what was saved and act on it.
@RunWith(RobolectricTestRunner.class)
public class SavedVersesTest {

    private BibleDatabase db;
    private String favId, markId;
    private int green;

    // a favourite (Exodus 2:1), and a verse marked green with a note (Numbers 2:2), saved as the chapter screen saves them
    @Before
    public void saveSomeVerses() {
        Sample.freshInstall();
        db = new BibleDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase();
        favId = db.getVerse(20, 2, 1).getString(0);
        markId = db.getVerse(40, 2, 2).getString(0);
        green = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.markGreen);
        db.toggleBookmark(favId);
        db.toggleMark(markId, green);
        db.saveNote(40, 2, 2, "Read it again");
    }

    // The favourites screen lists the bookmarked verse; tapping its row opens the chapter at that verse
    @Test
    public void favouritesListTheVerseAndOpenItsChapter() throws Exception {
        ThroughIsrael screen = Robolectric.buildActivity(ThroughIsrael.class, new Intent()).setup().get();
        View row = rowOf(screen, favId);
        assertEquals("Exodus 2:1", text(row, R.id.ver_book) + " " + text(row, R.id.ver_chap) + text(row, R.id.ver_num));
        assertEquals(db.getVerse(20, 2, 1).getString(4), text(row, R.id.ver_texto));
        row.performClick();
        assertOpens(screen, "Exodus", 2, 2, 1);
    }

    // The notes screen lists the annotated verse with its note, date and mark colour; its row opens the chapter
    @Test
    public void notesListTheNoteAndOpenItsChapter() throws Exception {
        NotesActivity screen = Robolectric.buildActivity(NotesActivity.class, new Intent()).setup().get();
        View row = rowOf(screen, markId);
        assertEquals("Numbers 2:2", text(row, R.id.ver_book) + " " + text(row, R.id.ver_chap) + text(row, R.id.ver_num));
        assertEquals("Read it again", text(row, R.id.ver_nota));
        assertTrue(text(row, R.id.note_date).matches("\\(.+\\)"));
        assertEquals(green, ((ColorDrawable) row.getBackground()).getColor());
        row.performClick();
        assertOpens(screen, "Numbers", 4, 2, 2);
    }

    // The highlighted screen lists the marked verse behind a block of its colour; its row opens the chapter
    @Test
    public void highlightedListTheMarkAndOpenItsChapter() throws Exception {
        HighlightedVersesActivity screen = Robolectric.buildActivity(HighlightedVersesActivity.class, new Intent()).setup().get();
        View row = rowOf(screen, markId);
        CharSequence book = ((TextView) row.findViewById(R.id.ver_book)).getText();
        assertEquals("\u2588 Numbers 2:2", book + " " + text(row, R.id.ver_chap) + text(row, R.id.ver_num));
        ForegroundColorSpan block = ((Spanned) book).getSpans(0, 1, ForegroundColorSpan.class)[0];
        assertEquals(green, block.getForegroundColor());
        row.performClick();
        assertOpens(screen, "Numbers", 4, 2, 2);
    }

    // "Remove favourite" in a favourite's context menu takes it off the list, which then says it is empty
    @Test
    public void removingTheFavouriteEmptiesTheFavourites() throws Exception {
        ThroughIsrael screen = Robolectric.buildActivity(ThroughIsrael.class, new Intent()).setup().get();
        choose(rowOf(screen, favId), R.id.fav, R.string.fav_del);
        ListView list = screen.findViewById(R.id.versiculosList);
        Sample.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertFalse(db.isBookmarked(favId));
        assertTrue(shows(screen.getWindow().getDecorView(), screen.getString(R.string.favorites_empty)));
    }

    // "Remove mark" in a marked verse's context menu takes it off the list, which then says it is empty
    @Test
    public void removingTheMarkEmptiesTheHighlighted() throws Exception {
        HighlightedVersesActivity screen = Robolectric.buildActivity(HighlightedVersesActivity.class, new Intent()).setup().get();
        choose(rowOf(screen, markId), R.id.mark, R.string.mark_del);
        ListView list = screen.findViewById(R.id.versiculosList);
        Sample.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, db.getMarkedVerses().getCount());
        assertTrue(shows(screen.getWindow().getDecorView(), screen.getString(R.string.highlighted_empty)));
    }

    // the colour a verse is marked with, picked again, takes the mark off
    @Test
    public void theSameColourAgainClearsTheMark() {
        assertFalse(db.toggleMark(markId, green));
        assertEquals(0, db.getMarkedVerses().getCount());
    }

    // waits for the list to load and returns the row of the verse
    private static View rowOf(Activity screen, String verseId) throws InterruptedException {
        ListView list = screen.findViewById(R.id.versiculosList);
        View[] row = new View[1];
        Sample.idleUntil(() -> {
            for (int i = 1; i < list.getChildCount(); i++)
                if (text(list.getChildAt(i), R.id.ver_id).equals(verseId)) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        return row[0];
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertOpens(Activity screen, String bookName, int bookId, int chapter, int verse) {
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShallGeneration.class.getName(), opened.getComponent().getClassName());
        assertEquals(bookName, opened.getStringExtra("BookName"));
        assertEquals(bookId, opened.getIntExtra("Book", 0));
        assertEquals(chapter, opened.getIntExtra("Chap", 0));
        assertEquals(verse, opened.getIntExtra("Ver", 0));
    }

    // long-presses the row and clicks the context menu item, checking the title the screen gave it
    private static void choose(View row, int itemId, int title) {
        assertTrue(row.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            if (item.getItemId() == itemId) {
                assertEquals(row.getContext().getString(title), item.getTitle().toString());
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no such item in the context menu");
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
