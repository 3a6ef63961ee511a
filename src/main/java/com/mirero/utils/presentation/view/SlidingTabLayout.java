/*
 * Keeps a scrollable row of tabs in step with a ViewPager. setViewPager clears the strip, adds an
 * InternalViewPagerListener to the pager and builds one TextView tab per adapter page, shaped by
 * the text colour and even-width settings. As the pager scrolls, the listener moves the strip's
 * indicator and scrolls this view so the current tab stays in sight, then passes each event to the
 * caller's listener. setDistributeEvenly affects only tabs built by a later setViewPager, while
 * setTextColor also recolours the existing tabs.
 */
package com.mirero.utils.presentation.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.SlidingTabStrip;

/**
 * A row of tabs over a {@link ViewPager}: one text tab per page, titled by the pager adapter's
 * page titles. The tabs sit in a {@link SlidingTabStrip}, which draws the underline of the
 * selected tab as the pager scrolls. A tap on a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the underline colour of the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    /**
     * 24 dp converted to pixels; for example, density 2 gives 48 px.
     */
    private final int titleOffset;
    private final SlidingTabStrip tabStrip;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean distributeEvenly;
    /**
     * Every int is a valid colour, so this flag tells "no colour set" apart from a set colour.
     * Without a set colour, tabs keep the theme's text colour.
     */
    private boolean hasTextColor;
    private int textColor;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // The strip is at least as wide as this view, so evenly distributed tabs fill it.
        setFillViewport(true);

        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Colour of the tab titles; applies to tabs built by a later {@link #setViewPager(ViewPager)}
     * and to those already shown.
     */
    public void setTextColor(int color) {
        textColor = color;
        hasTextColor = true;
        // The strip's children are the TextViews added by populateTabStrip, which is why the cast
        // holds.
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TextView) tabStrip.getChildAt(i)).setTextColor(color);
        }
    }

    /**
     * True gives every tab the same width, filling the row.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * The listener hears the pager's events after the tabs have followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Builds one tab per page of the pager's current adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        // The old tabs are removed even when viewPager is null, which leaves an empty row.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private TextView createTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setAllCaps(true);
        textView.setSingleLine(true);

        TypedValue outValue = new TypedValue();
        // With resolveRefs set to true, resourceId is the theme's selectableItemBackground
        // drawable, which gives each tab its pressed feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        // Example: 16 dp at density 1.5 gives 24 px of padding on all four sides.
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            // The index is copied to a final local, so each click listener keeps the page index of
            // its own tab.
            final int position = i;
            TextView tabView = createTabView(getContext());
            tabView.setText(adapter.getPageTitle(i));
            if (hasTextColor) {
                tabView.setTextColor(textColor);
            }
            if (distributeEvenly) {
                // A width of zero with weight 1 gives each tab an equal share of the width.
                // setFillViewport makes the strip at least as wide as this view, so the tabs fill
                // the row.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                tabView.setLayoutParams(lp);
            }
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
            // Set after the tab is added, this marks only the pager's current page as selected.
            tabView.setSelected(i == viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Once attached, the row jumps to the current tab, with no partial offset.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // An empty strip or an index outside it leaves the scroll position unchanged.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        // Example: a tab whose left edge is at 300 px, an offset of 40 and a titleOffset of 48
        // give scrollTo(292). Tab 0 with no offset scrolls to its own left edge.
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            // Keeps part of the previous tab in sight.
            targetScrollX -= titleOffset;
        }
        scrollTo(targetScrollX, 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }

            tabStrip.setScrollPosition(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // The offset is the scrolled fraction of the current tab's width. For example, 0.5 on
            // a 200 px tab adds 100 px.
            int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only when no scroll is under way. While the pager is dragging or settling,
            // onPageScrolled already moves the indicator and the row.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setScrollPosition(position, 0f);
                scrollToTab(position, 0);
            }
            // Every tab is updated, so only the selected page's tab stays marked.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }
}
