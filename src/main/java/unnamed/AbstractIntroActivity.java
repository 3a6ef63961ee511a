/*
 * Shows fragments as slides in a ViewPager whose adapter reads straight from the slides list, so
 * adding a slide takes only a list add and a change notification. Page selection and addSlide both
 * call updateButtons, which shows next on earlier slides and done on the last. Skip and done hand
 * the slide on screen to the hooks. onCreate has to run before addSlide, because pager, adapter
 * and the buttons are only set there.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mirero.news.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of slides with next, skip and done buttons. Skip calls onSkipPressed and done (on the
 * last slide) calls onDonePressed, each with the current slide.
 */
public abstract class AbstractIntroActivity extends AppCompatActivity {

    protected View nextButton;
    protected View doneButton;
    protected View skipButton;

    private final List<Fragment> slides = new ArrayList<Fragment>();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;

    /**
     * The layout must contain view_pager, next, done and skip, or onCreate fails when it uses the
     * missing view.
     */
    protected abstract int getIntroLayout();

    /**
     * Skip hook.
     */
    public void onSkipPressed(Fragment fragment) {
    }

    /**
     * Done hook.
     */
    public void onDonePressed(Fragment fragment) {
    }

    /**
     * Buttons are recomputed because the slide on screen may stop being the last one.
     */
    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * Gives null when there are no slides, so the hooks can receive null.
     */
    private Fragment getCurrentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    private void updateButtons() {
        // With 3 slides, item 1 gives 1 >= 2, which is false, so next shows. Item 2 shows done.
        // With no slides the bound is -1, so done shows. The skip button is never hidden.
        boolean last = pager.getCurrentItem() >= slides.size() - 1;
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntroLayout());

        pager = findViewById(R.id.view_pager);
        nextButton = findViewById(R.id.next);
        doneButton = findViewById(R.id.done);
        skipButton = findViewById(R.id.skip);

        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipPressed(getCurrentSlide());
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed(getCurrentSlide());
            }
        });
        // Runs before any slide is added, so done starts visible.
        updateButtons();
    }
}
