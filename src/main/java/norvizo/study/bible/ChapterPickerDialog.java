/*
 * Builds the labels "1" to chapterCount. A tap opens that 1-based chapter at verse 0 with the
 * daily flag 0. For example, with a count of 3, tapping row 0 opens chapter 1, and a count of 0
 * gives an empty list.
 */
package norvizo.study.bible;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

// Lists the chapters of a book and opens the one picked.
public class ChapterPickerDialog {

    private final Activity activity;

    public ChapterPickerDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(final int bookId, final int chapterCount, final String bookName) {
        String[] chapters = new String[chapterCount];
        for (int i = 0; i < chapterCount; i++) chapters[i] = String.valueOf(i + 1);
        new AlertDialog.Builder(activity)
                .setTitle(bookName)
                .setItems(chapters, (dialog, which) ->
                        AppPreferences.INSTANCE.openChapter(activity, bookName, which + 1, bookId, 0, chapterCount, 0))
                .show();
    }
}
