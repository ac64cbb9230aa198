package norvizo.study.bible;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// The verse text of the verse image.
public class VerseTextView extends AppCompatTextView {

    public VerseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
