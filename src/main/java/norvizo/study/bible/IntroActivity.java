/*
 * A pager of SLIDES fragments, each made by IntroSliderFragment.newInstance with its position and
 * the total. The next button steps forward, and on the last slide it acts like back. Back always
 * starts HomeActivity with Ref "IntroActivity" and finishes, so the intro does not remain on the
 * stack.
 */
package norvizo.study.bible;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

// The six permission slides; leaving them opens home.
public class IntroActivity extends BaseActivity {

    private static final int SLIDES = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        final ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return SLIDES;
            }

            @Override
            public Fragment getItem(int position) {
                return IntroSliderFragment.newInstance(position, SLIDES);
            }
        });
        findViewById(R.id.next).setOnClickListener(view -> {
            // With 6 slides, positions run from 0 to 5, and at 5 the button calls onBackPressed.
            if (pager.getCurrentItem() < SLIDES - 1) pager.setCurrentItem(pager.getCurrentItem() + 1);
            else onBackPressed();
        });
    }

    @Override
    public void onBackPressed() {
        Intent home = new Intent(this, HomeActivity.class);
        home.putExtra("Ref", "IntroActivity");
        startActivity(home);
        finish();
    }
}
