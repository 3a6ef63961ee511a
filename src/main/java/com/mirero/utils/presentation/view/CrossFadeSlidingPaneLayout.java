/*
 * Keeps two drawer views in the side pane cross-faded with the slide. The constructor installs a
 * slide listener on the base class, and each slide, open or close event calls crossFade. crossFade
 * sets the full drawer's alpha to the offset and the narrow drawer's alpha to one minus the
 * offset, then passes the offset to the caller's SlideListener. setPanelSlideListener here takes
 * that SlideListener type, so setting it leaves the internal listener in place.
 */
package com.mirero.utils.presentation.view;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.View;

import com.mirero.news.R;

/**
 * Tablet side pane: the left pane shows the full drawer when expanded and the narrow one when
 * collapsed, cross-fading between the two while it slides. Offset 0 is collapsed, 1 expanded.
 */
public class CrossFadeSlidingPaneLayout extends SlidingPaneLayout {

    public interface SlideListener {
        void onSlide(View panel, float offset);
    }

    private SlideListener slideListener;

    public CrossFadeSlidingPaneLayout(Context context) {
        this(context, null);
    }

    public CrossFadeSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setPanelSlideListener(new SimplePanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                crossFade(slideOffset);
            }

            @Override
            public void onPanelOpened(View panel) {
                // Open and close pass exactly 1 and 0, so the alphas end fully on one view even if
                // the last slide offset stopped short of the end.
                crossFade(1f);
            }

            @Override
            public void onPanelClosed(View panel) {
                crossFade(0f);
            }
        });
    }

    private void crossFade(float offset) {
        // Both views are looked up on each call, and a view that is missing is skipped. Example:
        // offset 0.25 gives the full drawer alpha 0.25 and the narrow drawer alpha 0.75.
        View full = findViewById(R.id.news_drawer);
        View partial = findViewById(R.id.particular_news_drawer);
        if (full != null) {
            full.setAlpha(offset);
        }
        if (partial != null) {
            partial.setAlpha(1f - offset);
        }
        if (slideListener != null) {
            slideListener.onSlide(this, offset);
        }
    }

    public void setPanelSlideListener(SlideListener listener) {
        slideListener = listener;
    }

    public void collapse() {
        closePane();
    }

    public void expand() {
        openPane();
    }

    public boolean isExpanded() {
        return isOpen();
    }
}
