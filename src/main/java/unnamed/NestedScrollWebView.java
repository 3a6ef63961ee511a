/*
 * A WebView that acts as a nested-scrolling child, so a scrolling parent can take part of each
 * vertical drag. Each NestedScrollingChild method delegates to one NestedScrollingChildHelper
 * created in the constructor. onTouchEvent starts a nested scroll on touch down, offers each move
 * to the parent before and after the WebView handles it, and stops the nested scroll on up or
 * cancel. scrollOffset and lastTouchY carry state across the events of one gesture, so touch
 * coordinates stay consistent while the parent moves the view within the window.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    /**
     * Filled by the helper with how far this view moved in the window during a dispatch; index 1
     * holds the vertical shift.
     */
    private final int[] offsetInWindow = new int[2];
    /**
     * Filled by dispatchNestedPreScroll with the distance the parent consumed; index 1 holds the
     * vertical part.
     */
    private final int[] consumedOffset = new int[2];
    private NestedScrollingChildHelper scrollingChildHelper;
    /**
     * Running total of window shifts in the current gesture, applied to each event so the WebView
     * sees coordinates as if the view had not moved; reset on ACTION_DOWN.
     */
    private int scrollOffset;
    private int lastTouchY;

    public NestedScrollWebView(final Context context) {
        this(context, null);
    }

    public NestedScrollWebView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedScrollWebView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Must be created before setNestedScrollingEnabled, which delegates to it.
        this.scrollingChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed) {
        return this.scrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
        return this.scrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed, final int[] offsetInWindow) {
        return this.scrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int[] offsetInWindow) {
        return this.scrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.scrollingChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.scrollingChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean intercept = false;
        // A copy is adjusted and passed on, so the caller's event keeps its original coordinates;
        // the copy is recycled before returning.
        final MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(trackedEvent);
        if (action == MotionEvent.ACTION_DOWN) {
            this.scrollOffset = 0;
        }
        // y is read before the offset is applied, so lastTouchY tracks raw finger positions while
        // the WebView receives the shifted copy.
        final int y = (int) trackedEvent.getY();
        trackedEvent.offsetLocation(0, this.scrollOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                intercept = super.onTouchEvent(trackedEvent);
                this.lastTouchY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up; e.g. lastTouchY 500 and y 480 give deltaY 20,
                // a request to scroll 20 pixels toward later content.
                int deltaY = this.lastTouchY - y;
                // If the parent consumed part of the drag, e.g. 15 of those 20, deltaY drops to 5,
                // and lastTouchY and the event are shifted by the parent's window movement so the
                // next move does not count that movement as finger motion.
                if (dispatchNestedPreScroll(0, deltaY, this.consumedOffset, this.offsetInWindow)) {
                    deltaY -= this.consumedOffset[1];
                    this.lastTouchY = y - this.offsetInWindow[1];
                    trackedEvent.offsetLocation(0, -this.offsetInWindow[1]);
                    this.scrollOffset += this.offsetInWindow[1];
                }
                intercept = super.onTouchEvent(trackedEvent);
                // The remaining deltaY is offered as unconsumed distance for the parent to use;
                // any further window shift is again folded into the event, scrollOffset and
                // lastTouchY.
                if (dispatchNestedScroll(0, this.offsetInWindow[1], 0, deltaY, this.offsetInWindow)) {
                    trackedEvent.offsetLocation(0, this.offsetInWindow[1]);
                    this.scrollOffset += this.offsetInWindow[1];
                    this.lastTouchY -= this.offsetInWindow[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                intercept = super.onTouchEvent(trackedEvent);
                // Ends the nested scroll started on ACTION_DOWN, letting the parent finish the
                // gesture.
                stopNestedScroll();
                break;
            default:
                intercept = super.onTouchEvent(trackedEvent);
                break;
        }
        trackedEvent.recycle();
        return intercept;
    }

    @Override
    public void setNestedScrollingEnabled(final boolean enabled) {
        this.scrollingChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(final int axes) {
        return this.scrollingChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.scrollingChildHelper.stopNestedScroll();
    }
}
