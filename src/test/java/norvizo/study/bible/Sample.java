package norvizo.study.bible;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

// Test helpers: the sample database as a fresh install has it, and waiting for the cursor loaders.
final class Sample {

    // the app keeps its database at a path relative to the working directory, which outlives a test
    static void freshInstall() {
        new File("data/data/norvizo.study.bible/databases/bible.db").delete();
        new BibleDatabase(RuntimeEnvironment.getApplication()).initialize();
    }

    // CursorLoader queries on a background thread and delivers on the main looper
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting", done.getAsBoolean());
    }
}
