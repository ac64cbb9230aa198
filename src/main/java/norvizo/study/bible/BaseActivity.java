package norvizo.study.bible;

import androidx.appcompat.app.AppCompatActivity;

// The screen every activity of the app extends.
public class BaseActivity extends AppCompatActivity {
}
