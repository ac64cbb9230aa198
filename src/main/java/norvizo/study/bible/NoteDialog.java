/*
 * Reads the verse row by id and turns its book id into a book number. It loads any note for that
 * book number, chapter and verse, then closes the database before showing the dialog. Save reopens
 * the same BibleDatabase object, writes the text, closes it and recreates the activity so the new
 * note appears.
 */
package norvizo.study.bible;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

// Writes or edits the note of a verse; the screen is rebuilt to show it.
public class NoteDialog {

    private final Activity activity;
    private final AppPreferences appPrefs = AppPreferences.INSTANCE;

    public NoteDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(int verseId) {
        final BibleDatabase database = new BibleDatabase(activity);
        database.openDatabase();
        Cursor verse = database.getVerseById(verseId);
        int bookId = verse.getInt(verse.getColumnIndex("libro"));
        final int bookNumber = database.getBookNumberById(bookId);
        final int chapter = verse.getInt(verse.getColumnIndex("capitulo"));
        final int number = verse.getInt(verse.getColumnIndex("numero"));
        verse.close();
        String bookName = appPrefs.decrypt(database.getBookName(bookId), appPrefs.getDecryptKey(activity));
        String note = database.getNote(bookNumber, chapter, number);
        database.closeDatabase();

        final EditText noteText = new EditText(activity);
        // Only the text before the first '|' is shown. A stored "Love|x" shows "Love", and save
        // passes just the edited text.
        if (note != null) noteText.setText(note.split("\\|")[0]);
        new AlertDialog.Builder(activity)
                .setTitle(bookName + " " + chapter + ":" + number)
                .setView(noteText)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    database.openDatabase();
                    database.saveNote(bookNumber, chapter, number, noteText.getText().toString());
                    database.closeDatabase();
                    activity.recreate();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
