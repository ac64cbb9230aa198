package norvizo.study.bible;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

// The cursor adapter behind the book, chapter and verse lists; each screen overrides getView.
public class VerseCursorAdapter extends SimpleCursorAdapter {

    public VerseCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }
}
