/*
 * Gives read and write access to a SQLite Bible database. On first run the database file is copied
 * from the app's assets into the app's databases directory. After that, the code reads books,
 * chapters, verses, notes, subheadings, commentaries and blessing verses, and stores marks,
 * bookmarks and notes. Callers run initialize() once, then bracket queries with openDatabase() and
 * closeDatabase(), which share one connection in the database field through a reference count.
 * Book names, subheadings, commentaries, and the verse text handed out by getChapterVerses and
 * getRandomBlessing go through AppPreferences.decrypt with a key from AppPreferences. The
 * "isUpgraded" flag in the "BiblePreferences" preferences records that the blessing table is
 * ready, so the import does not run again after it succeeds.
 */
package norvizo.study.bible;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class BibleDatabase extends SQLiteOpenHelper {
    /**
     * Shared AppPreferences instance used here for the decrypt key, decryption and date
     * formatting.
     */
    private final AppPreferences textUtil = AppPreferences.INSTANCE;
    /**
     * The one connection used by every query method, assigned only in openDatabase; queries read
     * it directly, so openDatabase must have succeeded before they are called.
     */
    private SQLiteDatabase database;
    /**
     * Mirrors the "isUpgraded" preference. It is set after a fresh asset copy or a successful
     * blessing import, and getRandomBlessing returns an empty list while it is false.
     */
    private boolean upgraded;
    private SharedPreferences prefs;
    private Context context;
    private String decryptKey;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; only the step from 0 to 1
     * opens the file and only the step from 1 to 0 closes it.
     */
    private AtomicInteger openCounter = new AtomicInteger();

    public BibleDatabase(Context context) {
        // The helper only receives the file name and version 1; this class opens the file itself
        // in openDatabase, which is why onCreate and onUpgrade can stay empty.
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = this.context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        upgraded = prefs.getBoolean("isUpgraded", false);
        // The key is read once here; getChapterVerses reads it again on every call.
        decryptKey = textUtil.getDecryptKey(context);
    }

    /**
     * Overwrites whatever is at the target path with the bundled asset, copied in 1 KB chunks. Any
     * IOException becomes an Error carrying the message, and prepareDatabase does not catch it.
     */
    private void copyDatabaseFromAssets() {
        try {
            // Open the bundled db as input stream
            InputStream myInput = context.getAssets().open("bible.db");
            String outFileName = "data/data/norvizo.study.bible/databases/" + "bible.db";
            // Creates the databases directory, which may not exist on a fresh install; without it
            // the FileOutputStream would fail.
            new File(outFileName).getParentFile().mkdirs();
            // Open the target database file as output stream
            OutputStream myOutput = new FileOutputStream(outFileName);
            // Transfer bytes from input file to output file
            byte[] buffer = new byte[1024];
            int length;
            // Writes exactly the number of bytes read in each pass, so the last partial chunk does
            // not carry stale buffer bytes.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            // Close and flush streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns true only when the path is a regular file that opens read-write. As a side effect
     * the open sets the locale and locking and stamps version 1 into the file. An open failure is
     * only logged and counts as missing, so prepareDatabase then replaces the file with the asset
     * copy.
     */
    private boolean databaseExists() {
        SQLiteDatabase db = null;
        try {
            String dbPath = "data/data/norvizo.study.bible/databases/" + "bible.db";
            File file = new File(dbPath);
            if (file.exists() && !file.isDirectory()) {
                db = SQLiteDatabase.openDatabase(
                        dbPath,
                        null,
                        SQLiteDatabase.OPEN_READWRITE);
                db.setLocale(Locale.getDefault());
                db.setLockingEnabled(true);
                db.setVersion(1);
            }
        } catch (SQLiteException e) {
            Log.e("SqlHelper", "database not found");
        }
        // The handle is only a probe and is closed before returning, so it never touches
        // openCounter or the database field.
        if (db != null) {
            db.close();
        }
        return db != null;
    }

    /**
     * With no usable file, copies the asset and sets the flag directly, so the blessing import is
     * skipped for a fresh copy. With an existing file, it calls importBlessings, which checks the
     * flag itself and does nothing once it is true.
     */
    private void prepareDatabase() {
        if (!databaseExists()) {
            copyDatabaseFromAssets();
            prefs.edit().putBoolean("isUpgraded", true).apply();
            upgraded = true;
        } else {
            importBlessings();
        }
    }

    /**
     * Decodes the whole stream as UTF-8 in 2048-character chunks. The input stream is closed in
     * finally, even when a read throws.
     */
    private static String readStreamAsString(InputStream in)
            throws java.io.IOException {
        StringWriter sw = new StringWriter();
        char[] buffer = new char[2048];
        try {
            int count;
            Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            while ((count = reader.read(buffer)) != -1) {
                sw.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return sw.toString();
    }

    /**
     * Creates the bless table if needed, then runs each line of bless.sql as its own statement
     * inside one transaction, so every line must be a complete SQL statement. On success it
     * commits and sets the flag. On IOException or SQLException the transaction ends without being
     * marked successful, so the work is rolled back, the flag stays false, and the next initialize
     * tries again.
     */
    private void importBlessings() {
        if (!this.upgraded) {
            try {
                // Paired with closeDatabase in finally, which keeps openCounter balanced whether
                // the import succeeds or fails.
                openDatabase();
                database.beginTransactionNonExclusive();
                // IF NOT EXISTS keeps this statement from failing when the table already exists.
                String createCommand = "CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);";
                database.execSQL(createCommand);
                String contents = readStreamAsString(context.getResources().getAssets().open("bless.sql"));
                Scanner scanner = new Scanner(contents);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    database.execSQL(line);
                }
                scanner.close();
                database.setTransactionSuccessful();
                prefs.edit().putBoolean("isUpgraded", true).apply();
                upgraded = true;
            } catch (IOException | SQLException e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
                closeDatabase();
            }
        }
    }

    /**
     * Returns the verses of one chapter whose decrypted text contains argument, ignoring case.
     * Each match is wrapped in an HTML span and font tag, using colorMark for the background and
     * colorPrimary for the text. Verses without a match are left out. When nothing matches, the
     * returned cursor is already closed instead of being an open empty one.
     */
    public Cursor searchChapter(Integer book_number, Integer chapter, String argument) {
        // Masking with 0x00ffffff drops the alpha byte, so for example 0xFF3F51B5 becomes "3f51b5"
        // for use after '#'.
        String color = Integer.toHexString(ContextCompat.getColor(context, R.color.colorPrimary) & 0x00ffffff);
        String mark = Integer.toHexString(ContextCompat.getColor(context, R.color.colorMark) & 0x00ffffff);
        MatrixCursor result = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        // getChapterVerses hands back texts that are already decrypted, so the search runs on
        // readable text.
        Cursor cursor = getChapterVerses(book_number, chapter);
        if (cursor != null) {
            cursor.moveToFirst();
            int searchResults = 0;
            while (!cursor.isAfterLast()) {
                String text = cursor.getString(cursor.getColumnIndex("texto"));
                // Highlight every case-insensitive occurrence of the search term
                String highlighted = text.replaceAll("(?i)" + Pattern.quote(String.valueOf(argument)), "<span style='background-color: #" +
                        mark + "'><font color='#" + color + "'>$0</font></span>");
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                int number = cursor.getInt(cursor.getColumnIndex("numero"));
                int chapterNumber = cursor.getInt(cursor.getColumnIndex("capitulo"));
                int bookNumber = cursor.getInt(cursor.getColumnIndex("libro"));
                int bis = cursor.getInt(cursor.getColumnIndex("bis"));
                int verseMark = cursor.getInt(cursor.getColumnIndex("mark"));
                // An unchanged string means the term did not occur in this verse.
                if (!highlighted.equals(text)) {
                    result.addRow(new Object[]{id, number, chapterNumber, bookNumber, highlighted, bis, verseMark});
                    searchResults++;
                }
                cursor.moveToNext();
            }
            if (searchResults == 0) {
                result.close();
            }
        }
        return result;
    }

    /**
     * Picks one of the least-sent blessings and returns five strings: verse number, book id,
     * chapter, decrypted book name and decrypted verse text. The blessing's sent count goes up by
     * one whether or not its verse was found. The database must already be open, because this
     * method does not open it.
     */
    public ArrayList<String> getRandomBlessing() {
        Cursor bless, versicle;
        int id, verse, chapter, book, sent = 0;
        ArrayList<String> verses = new ArrayList<>();
        if (upgraded) {
            // Sorting by sent first, then at random, spreads the blessings out. For example, with
            // sent counts 0, 0 and 1, one of the two zero rows is chosen, so no blessing repeats
            // before the others have been sent.
            bless = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
            if (bless != null) {
                if (bless.moveToFirst()) {
                    // Columns are read by position in the CREATE TABLE order: id, book, chapter,
                    // verse, sent.
                    book = bless.getInt(1);
                    chapter = bless.getInt(2);
                    verse = bless.getInt(3);
                    // The stored book value goes to getVerse, which converts it to a libros _id.
                    versicle = getVerse(book, chapter, verse);
                    if (versicle != null) {
                        if (versicle.moveToFirst()) {
                            verses.add(versicle.getString(versicle.getColumnIndex("numero")));
                            verses.add(versicle.getString(versicle.getColumnIndex("libro")));
                            verses.add(versicle.getString(versicle.getColumnIndex("capitulo")));
                            // getBookName looks up by libros _id, so the verse's libro value is
                            // passed to it, not the blessing's book value.
                            verses.add(textUtil.decrypt(
                                    getBookName(
                                            Integer.parseInt(versicle.getString(
                                                    versicle.getColumnIndex("libro")))), decryptKey));
                            verses.add(textUtil.decrypt(
                                    versicle.getString(versicle.getColumnIndex("texto")
                                    ), decryptKey));
                        }
                        versicle.close();
                    }
                    id = bless.getInt(0);
                    sent = bless.getInt(4) + 1;
                    ContentValues data = new ContentValues();
                    data.put("sent", sent);
                    String where = "id=?";
                    String[] whereArgs = new String[]{String.valueOf(id)};
                    // Increase the sent counter of the chosen blessing, also when its verse is missing
                    try {
                        database.beginTransaction();
                        database.update("bless", data, where, whereArgs);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }
                bless.close();
            }
        }
        // Retry while a blessing remains that was sent less than the one just counted
        if (verses.isEmpty() && upgraded && DatabaseUtils.queryNumEntries(database, "bless", "sent < ?", new String[]{String.valueOf(sent)}) > 0)
            return getRandomBlessing();
        else
            return verses;
    }

    /**
     * Each call must match an earlier openDatabase; only the call that brings the count to 0
     * closes the shared connection.
     */
    public void closeDatabase() {
        if (openCounter.decrementAndGet() == 0) {
            // Closing database
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Must run before blessings are read, because it copies the asset on first run or imports the
     * bless table.
     */
    public void initialize() {
        // Copy or upgrade the database so it is ready for use.
        prepareDatabase();
    }

    /**
     * Like the other cursor getters, returns the cursor moved to its first row (past the end when
     * there is no match) and leaves closing it to the caller.
     */
    public Cursor getVerseById(int verse_id) {
        Cursor cursor;
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis"};
        cursor = database.query("versiculos", columns, "_id = " + verse_id, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * book_number is turned into the libros _id first; an unknown number becomes 0. The returned
     * texto stays encrypted as stored.
     */
    public Cursor getVerse(int book_number, int chapter, int verse) {
        int book = getBookIdFromNumber(book_number);
        Cursor cursor;
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        cursor = database.query("versiculos",
                columns,
                "libro = " + book + " AND capitulo = " + chapter + " AND numero = " + verse,
                null,
                null,
                null,
                null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Counts the distinct _id values in libros, which gives the number of books.
     */
    public int getBookCount() {
        int result = 0;
        Cursor cursor = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * mark holds a color value, and any value other than 0 counts as marked.
     */
    public Cursor getMarkedVerses() {
        Cursor cursor;
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "mark != 0";
        cursor = database.query(
                "versiculos",
                columns, selection,
                null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Creates cabezales when it is missing, so the query does not fail on a database without the
     * table. Returns the first decrypted subheading, or null.
     */
    public String getSubheading(int book_number, int chapter, int verse) {
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", book_number int(11) NOT NULL" +
                ", chapter int(11) NOT NULL" +
                ", verse int(11) NOT NULL" +
                ", subheading text NOT NULL" +
                ");");
        String selectQuery = "SELECT subheading FROM cabezales WHERE book_number = " + book_number + " AND chapter = " + chapter + " AND verse = " + verse;
        Cursor cursor = database.rawQuery(selectQuery, null);
        String subheading = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                subheading = textUtil.decrypt(cursor.getString(0), decryptKey);
            }
            cursor.close();
        }
        return subheading;
    }

    /**
     * Returns 0 when the verse has no note; saveNote relies on 0 meaning "insert".
     */
    public int getNoteId(int book_number, int chapter, int verse) {
        int _id = 0;
        String selectQuery = "SELECT _id FROM notas WHERE book_number = " +
                book_number + " AND chapter = " + chapter + " AND verse = " + verse;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                _id = cursor.getInt(0);
            }
            cursor.close();
        }
        return _id;
    }

    /**
     * bis = 1 marks a bookmarked verse, as set by toggleBookmark.
     */
    public Cursor getBookmarkedVerses() {
        Cursor cursor;
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selection = "bis = 1";
        cursor = database.query(
                "versiculos",
                columns, selection,
                null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * verse is the versiculos _id as a string. An unmarked verse gets color; a marked one is reset
     * to "0". Returns true when the verse is now marked. The check and the update are two separate
     * statements, not one transaction.
     */
    public boolean toggleMark(String verse, int color) {
        boolean mark = false;
        ContentValues data = new ContentValues();
        if (!isMarked(verse)) {
            data.put("mark", color);
            mark = true;
        } else {
            data.put("mark", "0");
        }
        database.update(
                "versiculos",
                data,
                "_id = ?",
                new String[]{verse});
        return mark;
    }

    /**
     * Upsert keyed on book, chapter and verse: getNoteId finds an existing row to update,
     * otherwise a new row is inserted. The date is saved in local time as yyyy-MM-dd HH:mm:ss.
     */
    public void saveNote(int book_number, int chapter, int verse, String note) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int id = getNoteId(book_number, chapter, verse);
        ContentValues data = new ContentValues();
        data.put("book_number", book_number);
        data.put("chapter", chapter);
        data.put("verse", verse);
        data.put("text", note);
        data.put("date", dateFormat.format(date));
        if (id == 0) {
            database.insert(
                    "notas",
                    null,
                    data);
        } else {
            database.update(
                    "notas",
                    data,
                    "_id = " + id,
                    null);
        }
    }

    /**
     * Same toggle as toggleMark, but switches bis between "1" and "0"; returns true when the verse
     * is now bookmarked.
     */
    public boolean toggleBookmark(String verse) {
        boolean bookmark = false;
        ContentValues data = new ContentValues();
        if (!isBookmarked(verse)) {
            data.put("bis", "1");
            bookmark = true;
        } else {
            data.put("bis", "0");
        }
        database.update(
                "versiculos",
                data,
                "_id = ?",
                new String[]{verse});
        return bookmark;
    }

    /**
     * Maps a libros _id to its book_number, or 0 when no row matches; getBookIdFromNumber does the
     * reverse.
     */
    public int getBookNumberById(int book_id) {
        int book_number = 0;
        String selectQuery = "SELECT book_number FROM libros WHERE _id = " + book_id;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                book_number = cursor.getInt(0);
            }
            cursor.close();
        }
        return book_number;
    }

    public int getBookIdFromNumber(int book_number) {
        int _id = 0;
        String selectQuery = "SELECT _id FROM libros WHERE book_number = " + book_number;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                _id = cursor.getInt(0);
            }
            cursor.close();
        }
        return _id;
    }

    /**
     * BETWEEN includes both ends, so 0 to 100 returns every book whose _id falls in that range.
     */
    public Cursor getBooksInRange(int from_book, int to_book) {
        Cursor cursor;
        String[] columns = new String[]{"_id", "nombre"};
        String selection = "_id BETWEEN " + from_book + " AND " + to_book;
        cursor = database.query("libros", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Grouping by capitulo gives one row per chapter. The bare _id in each row comes from one of
     * the group's verses, following SQLite's rule for non-aggregated columns.
     */
    public Cursor getChapters(Integer book_id) {
        Cursor cursor;
        String[] columns = new String[]{"_id", "capitulo"};
        cursor = database.query(
                "versiculos",
                columns,
                "libro = " + book_id,
                null,
                "capitulo",
                null,
                null,
                null
        );
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Copies the chapter's rows into a MatrixCursor with decrypted texto, so the database cursor
     * can be closed right away. The key is read again on each call. No ORDER BY is given, so rows
     * come in the order SQLite returns them.
     */
    public Cursor getChapterVerses(Integer book, Integer chapter) {
        Cursor cursor;
        prefs = this.context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        decryptKey = textUtil.getDecryptKey(this.context);
        MatrixCursor result = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        cursor = this.database.query(
                "versiculos"
                , columns
                , "libro = " + book + " AND capitulo = " + chapter
                , null
                , null
                , null
                , null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String text = cursor.getString(cursor.getColumnIndex("texto"));
                text = textUtil.decrypt(text, decryptKey);               //Decrypt
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                int number = cursor.getInt(cursor.getColumnIndex("numero"));
                int chapterNumber = cursor.getInt(cursor.getColumnIndex("capitulo"));
                int bookNumber = cursor.getInt(cursor.getColumnIndex("libro"));
                int bis = cursor.getInt(cursor.getColumnIndex("bis"));
                int mark = cursor.getInt(cursor.getColumnIndex("mark"));
                result.addRow(new Object[]{id, number, chapterNumber, bookNumber, text, bis, mark});
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    /**
     * For each note, in note _id order, fetches its verse with getVerse and outputs the verse
     * columns, the note text and the date formatted by AppPreferences inside parentheses. The
     * verse text is passed on without decryption.
     */
    public Cursor getNotesVerses() {
        String text;
        Cursor cursor, verse;
        MatrixCursor result = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        String[] columns = new String[]{"_id", "book_number", "chapter", "verse", "text", "date"};
        cursor = database.query(
                "notas",
                columns,
                null,
                null,
                null,
                null,
                "_id"
        );
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                verse = getVerse(
                        cursor.getInt(cursor.getColumnIndex("book_number")),
                        cursor.getInt(cursor.getColumnIndex("chapter")),
                        cursor.getInt(cursor.getColumnIndex("verse")));
                int id = verse.getInt(verse.getColumnIndex("_id"));
                int number = verse.getInt(verse.getColumnIndex("numero"));
                int chapterNumber = verse.getInt(verse.getColumnIndex("capitulo"));
                int bookNumber = verse.getInt(verse.getColumnIndex("libro"));
                text = verse.getString(verse.getColumnIndex("texto"));
                int bis = verse.getInt(verse.getColumnIndex("bis"));
                int mark = verse.getInt(verse.getColumnIndex("mark"));
                String date = "(" + textUtil.formatDate(cursor.getString(cursor.getColumnIndex("date"))) + ")";

                result.addRow(new Object[]{id, number, chapterNumber, bookNumber, text, bis, mark
                        , cursor.getString(cursor.getColumnIndex("text")), date});
                verse.close();

                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Closes both this class's own connection and any connection held by the helper.
     */
    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        super.close();
    }

    /**
     * Reads bis as a string, and only "1" counts as bookmarked; a missing verse returns false.
     */
    public boolean isBookmarked(String verse) {
        boolean bookmarked = false;
        Cursor cursor;
        String[] columns = new String[]{"bis"};
        cursor = database.query("versiculos",
                columns,
                "_id = ?",
                new String[]{verse},
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String ifBookmarked = cursor.getString(0);
                bookmarked = ifBookmarked.equals("1");
            }
            cursor.close();
        }
        return bookmarked;
    }

    /**
     * Opens the file only on the first of nested calls. A failed open is only logged: the counter
     * stays raised and database keeps its earlier value.
     */
    public void openDatabase() {
        if (openCounter.incrementAndGet() == 1) {
            try {
                database = SQLiteDatabase.openDatabase("data/data/norvizo.study.bible/databases/" +
                        "bible.db", null, SQLiteDatabase.OPEN_READWRITE);
            } catch (SQLiteException sqle) {
                Log.e("SqlHelper", "Database not found");
            }
        }
    }

    /**
     * Matches only commentaries whose range starts at this chapter and verse, and returns the
     * first one decrypted, or null.
     */
    public String getCommentary(int book_number, int chapter, int verse) {
        String comment = null;
        Cursor cursor;
        String selection = "SELECT text FROM comentarios WHERE book_number = " + book_number
                + " AND chapter_number_from = " + chapter
                + " AND verse_number_from = " + verse;
        cursor = database.rawQuery(selection, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                comment = cursor.getString(0);
                comment = textUtil.decrypt(comment, decryptKey);
            }
            cursor.close();
        }
        return comment;
    }

    /**
     * Counts the distinct capitulo values of one book, which is the number of its chapters.
     */
    public int getChapterCount(int book_id) {
        int count = 0;
        String selectQuery = "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book_id;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the note text and its date joined by "|", or null when the verse has no note.
     */
    public String getNote(int book_number, int chapter, int verse) {
        Cursor cursor;
        String selectQuery = "SELECT text,date FROM notas WHERE book_number = " + book_number
                + " AND chapter = " + chapter
                + " AND verse = " + verse;
        cursor = database.rawQuery(selectQuery, null);
        String note = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                note = cursor.getString(0) + "|" + cursor.getString(1);
            }
            cursor.close();
        }
        return note;
    }

    /**
     * libro = 1 is compared with the libros _id, not with book_number.
     */
    public Cursor getFirstVerse() {
        Cursor cursor;
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis"};
        cursor = database.query(
                "versiculos",
                columns,
                "libro = 1 AND capitulo = 1 AND numero = 1",
                null,
                null,
                null,
                null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * A stored "0" means unmarked; any other value means marked, and a missing verse returns
     * false.
     */
    public boolean isMarked(String verse) {
        boolean marked = false;
        Cursor cursor;
        String[] columns = new String[]{"mark"};
        cursor = database.query(
                "versiculos",
                columns,
                "_id = ?",
                new String[]{verse},
                null,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String mark = cursor.getString(0);
                marked = !mark.equals("0");
            }
            cursor.close();
        }
        return marked;
    }

    /**
     * Returns the stored, still encrypted name for a libros _id; getRandomBlessing decrypts it,
     * and the book list dialog decrypts it per row.
     */
    public String getBookName(int book_id) {
        String nombre = null;
        String selection = "SELECT nombre FROM libros WHERE _id = " + book_id;
        Cursor cursor = database.rawQuery(selection, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                nombre = cursor.getString(0);
            }
            cursor.close();
        }
        return nombre;
    }

    /**
     * Same as getBookName, but looks the book up by book_number instead of _id.
     */
    public String getBookNameByNumber(int book_number) {
        String nombre = null;
        String selection = "SELECT nombre FROM libros WHERE book_number = " + book_number;
        Cursor cursor = database.rawQuery(selection, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                nombre = cursor.getString(0);
            }
            cursor.close();
        }
        return nombre;
    }

}
