/*
 * A screen that loads a book's chapter rows with a cursor loader and shows them in a single-choice
 * list. onCreate reads the extras, where Book defaults to 1. It sets a custom toolbar title whose
 * tap calls BookListDialog.showBookList with this book, wires the list and starts loader 112.
 * onLoadFinished swaps in the cursor and checks the chapter stored under "last" plus the book name
 * by openChapter. onLoaderReset drops the cursor.
 */
package norvizo.study.bible;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

// The chapters of a book ("Book", "BookName"); the last one read is checked, a tap opens it.
public class ChaptersActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private final AppPreferences appPrefs = AppPreferences.INSTANCE;
    private int bookId;
    private String bookName;
    private ListView chapterList;
    private VerseCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valiantly_devour);
        appPrefs.setupWindow(this, getWindow());
        bookId = getIntent().getIntExtra("Book", 1);
        bookName = getIntent().getStringExtra("BookName");

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
            View customView = LayoutInflater.from(this).inflate(R.layout.thing_gentiles, null);
            TextView titleView = customView.findViewById(R.id.toolbar_title);
            titleView.setText(bookName);
            titleView.setOnClickListener(view -> new BookListDialog(this).showBookList(bookId));
            bar.setCustomView(customView);
            bar.setDisplayShowCustomEnabled(true);
        }

        chapterList = findViewById(R.id.versiculosList);
        chapterList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The adapter starts with no cursor until the loader delivers one, binding the "capitulo"
        // column to text1.
        adapter = new VerseCursorAdapter(this, android.R.layout.simple_list_item_activated_1, null,
                new String[]{"capitulo"}, new int[]{android.R.id.text1}, 0);
        chapterList.setAdapter(adapter);
        chapterList.setOnItemClickListener((parent, view, position, id) -> {
            Cursor chapter = (Cursor) adapter.getItem(position);
            // The chapter count passed on is the number of rows loaded. Because openChapter stores
            // the tapped chapter, the check mark follows it when this screen reloads.
            appPrefs.openChapter(this, bookName, chapter.getInt(chapter.getColumnIndex("capitulo")), bookId, 0, adapter.getCount(), 0);
        });
        // initLoader reuses an existing loader with id 112 after a configuration change instead of
        // querying again.
        LoaderManager.getInstance(this).initLoader(112, null, this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // the book id goes in sortOrder, as OverchargeNaomi reads it
        return new CursorLoader(this, OverchargeNaomi.chapsUri, null, null, null, String.valueOf(bookId));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        String lastChapter = appPrefs.getPreferences(this).getString("last" + bookName, null);
        // A stored "3" checks row 2, so the rows must run from chapter 1 in order.
        if (lastChapter != null)
            chapterList.setItemChecked(Integer.parseInt(lastChapter) - 1, true);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the adapter's reference so it does not read a cursor the loader is about to
        // close.
        adapter.swapCursor(null);
    }
}
