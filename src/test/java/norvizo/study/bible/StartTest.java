/*
 * Runs one fresh start end to end: a rebuilt sample database, the splash expected to start the
 * intro, the intro clicked through to home, and home loaded with all 66 books. It then prints the
 * home title and the names of the books laid out, and draws the whole window into home.png in the
 * working directory. NATIVE graphics mode makes that drawing produce real pixels, and the only
 * check on the picture is that the file is not empty.
 */
package norvizo.study.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The start: SightAfflicted on a fresh install, through the intro, to the home screen.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void freshStartReachesHomeWithTheBooks() throws Exception {
        Sample.freshInstall();
        SightAfflicted splash = Robolectric.buildActivity(SightAfflicted.class).setup().get();
        Intent intro = shadowOf(splash).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // Five clicks reach the last slide; the sixth leaves the intro, which should start home
        // tagged with Ref "IntroActivity".
        for (int i = 0; i < 6; i++) introActivity.findViewById(R.id.next).performClick();
        Intent home = shadowOf(introActivity).getNextStartedActivity();
        assertEquals("IntroActivity", home.getStringExtra("Ref"));

        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        GridView books = homeActivity.findViewById(R.id.librosList);
        Sample.idleUntil(() -> books.getAdapter().getCount() == 66);

        TextView title = homeActivity.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_title);
        System.out.println("Screen: " + title.getText());
        // Only the children laid out on screen are printed, not all 66 books.
        for (int i = 0; i < books.getChildCount(); i++)
            System.out.println("  " + ((TextView) books.getChildAt(i).findViewById(R.id.libro_name)).getText());
        View screen = homeActivity.getWindow().getDecorView();
        // Sized to the decor view as laid out by setup; ARGB_8888 keeps full colour.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Relative to the working directory and overwritten on each run.
        File png = new File("home.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
        assertTrue(png.length() > 0);
    }
}
