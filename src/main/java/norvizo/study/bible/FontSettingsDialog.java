/*
 * Offers seven fixed sizes with the stored one preselected. A pick saves it, closes the dialog,
 * finishes this screen and starts the chapter again with the given verse, book, chapter count and
 * daily flag.
 */
package norvizo.study.bible;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

// Picks the text size of the verses ("fontSize") and reopens the chapter with it.
public class FontSettingsDialog {

    private static final String[] SIZES = {"14", "16", "18", "20", "22", "24", "28"};

    private final Activity activity;

    public FontSettingsDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(final int verse, final int bookId, final int chapter, final int chapterCount, final String bookName, final int isDaily) {
        final SharedPreferences prefs = AppPreferences.INSTANCE.getPreferences(activity);
        // An unset size reads as 0, which is not in SIZES, so indexOf gives −1 and nothing is
        // preselected. A stored 18 gives index 2.
        int current = Arrays.asList(SIZES).indexOf(String.valueOf(prefs.getInt("fontSize", 0)));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.text_size)
                .setSingleChoiceItems(SIZES, current, (dialog, which) -> {
                    prefs.edit().putInt("fontSize", Integer.parseInt(SIZES[which])).apply();
                    dialog.dismiss();
                    // Finishing before the new start keeps the old screen from staying under the
                    // reopened one.
                    activity.finish();
                    AppPreferences.INSTANCE.openChapter(activity, bookName, chapter, bookId, verse, chapterCount, isDaily);
                })
                .show();
    }
}
