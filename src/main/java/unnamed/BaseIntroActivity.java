/*
 * Supplies intro_layout as the layout for AbstractIntroActivity and adds setters that recolor its
 * bottom area and relabel its skip and done views.
 */
package unnamed;

import android.widget.TextView;

import com.mirero.news.R;

public abstract class BaseIntroActivity extends AbstractIntroActivity {

    @Override
    protected int getIntroLayout() {
        return R.layout.intro_layout;
    }

    public void setBottomBackgroundColor(final int color) {
        // Each setter looks up its view by id on every call, so it only works once the content
        // view holding bottom, skip and done is set; before that findViewById returns null.
        findViewById(R.id.bottom).setBackgroundColor(color);
    }

    public void setSkipText(final CharSequence value) {
        final TextView skipView = findViewById(R.id.skip);
        skipView.setText(value);
    }

    public void setDoneText(final CharSequence value) {
        final TextView doneView = findViewById(R.id.done);
        doneView.setText(value);
    }
}
