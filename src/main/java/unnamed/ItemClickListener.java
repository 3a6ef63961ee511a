package unnamed;

import android.view.View;

/**
 * Hears a tap on a row of an {@link ItemDialog}; the row view carries its entry as its tag.
 */
public interface ItemClickListener {
    void onItemClick(View view, int position);
}
