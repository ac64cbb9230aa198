/*
 * Serves read-only Bible data through a ContentProvider backed by BibleDatabase. A static
 * UriMatcher maps eight paths under the norvizo.study.bible authority to integer codes. query
 * opens the database and dispatches on that code, taking its arguments from the sortOrder and
 * selection strings. Insert, update, delete and getType do nothing.
 */
package norvizo.study.bible;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class OverchargeNaomi extends ContentProvider {

    public static final Uri booksUri = Uri.parse("content://norvizo.study.bible/books");

    public static final Uri chapsUri = Uri.parse("content://norvizo.study.bible/chaps");

    public static final Uri versUri = Uri.parse("content://norvizo.study.bible/vers");
    public static final Uri favsUri = Uri.parse("content://norvizo.study.bible/favs");

    public static final Uri notsUri = Uri.parse("content://norvizo.study.bible/nots");
    public static final Uri highUri = Uri.parse("content://norvizo.study.bible/high");
    public static final Uri booksOldUri = Uri.parse("content://norvizo.study.bible/books_old");
    public static final Uri booksNewUri = Uri.parse("content://norvizo.study.bible/books_new");

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        uriMatcher.addURI("norvizo.study.bible", "books", 1);
        uriMatcher.addURI("norvizo.study.bible", "chaps", 2);
        uriMatcher.addURI("norvizo.study.bible", "vers", 3);
        uriMatcher.addURI("norvizo.study.bible", "favs", 4);
        uriMatcher.addURI("norvizo.study.bible", "nots", 5);
        // Codes do not follow path order: "high" is 8, while books_old and books_new are 6 and 7.
        uriMatcher.addURI("norvizo.study.bible", "high", 8);
        uriMatcher.addURI("norvizo.study.bible", "books_old", 6);
        uriMatcher.addURI("norvizo.study.bible", "books_new", 7);
    }

    BibleDatabase database;
    @Override
    public boolean onCreate()
    {
        database = new BibleDatabase(getContext());
        return true;
    }
    /**
     * This static field is overwritten from the last_nt_book string resource on every query and
     * splits the book list into two ranges.
     */
    public static int lastBookNumber = 0;
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int uriType = uriMatcher.match(uri);
        // A resource value that is not an integer makes parseInt throw a NumberFormatException.
        lastBookNumber = Integer.parseInt(BibleApplication.getContext().getString(R.string.last_nt_book));
        database.openDatabase();
        // The book id comes in sortOrder, the chapter in selection
        switch (uriType)
        {
            case 1: return database.getBooksInRange(0, 100);
            // A null or non-numeric sortOrder makes Integer.valueOf throw.
            case 2: return database.getChapters(Integer.valueOf(sortOrder));
            case 3: return database.getChapterVerses(Integer.valueOf(sortOrder),
                    Integer.valueOf(selection));
            case 4: return database.getBookmarkedVerses();
            case 5: return database.getNotesVerses();
            // For a value of 39, books_old requests books 0 to 39 and books_new requests books 40
            // to 100, so the two ranges do not share a boundary.
            case 6: return database.getBooksInRange(0, lastBookNumber);
            case 7: return database.getBooksInRange(lastBookNumber+1,100);
            case 8: return database.getMarkedVerses();
        }
        // Any unmatched URI gets a null cursor.
        return null;

    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

}
