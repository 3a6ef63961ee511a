/*
 * Draws a draggable scroll thumb at the right edge of a host view and scrolls the host while the
 * thumb is dragged. The host reports range, offset and visible extent through ScrollHost. On every
 * draw, updatePosition turns these into the thumb rectangle; during a drag it turns thumb movement
 * back into a scroll delta. handleTouch starts a drag only on a touch inside the visible thumb.
 * FadeRunnable and its fade state hide the thumb some time after scrolling or dragging stops. The
 * host must forward draw, touch and scroll-state calls.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Interpolator;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.PopupWindow;

public final class FastScroller {

    /**
     * host of the scroller thumb
     */
    public interface ScrollHost {

        /**
         * @return view where fast scroller is rendered
         */
        public View getFastScrollableView();

        /**
         * @return the available scroll range of ScrollHost content.
         */
        public int getScrollRange();

        /**
         * @return offset into the scroll range
         */
        public int getScrollOffset();

        /**
         * @return visible extent of the range
         */
        public int getVisibleExtent();

        /**
         * apply touch event to host view
         */
        public void dispatchTouch(MotionEvent e);
    }

    /**
     * Delay in ms before scheduleFadeOut starts the fade; the field is static, so every instance
     * shares it.
     */
    public static long autoHideDelay = 1000L;

    /**
     * State sets applied to the thumb drawable: pressedState while dragging, emptyState otherwise.
     */
    private static final int[] pressedState = new int[]{android.R.attr.state_pressed};
    private static final int[] emptyState = new int[0];

    /**
     * Collects thumb size, colors and scaling for a FastScroller. Defaults come from the static
     * fields, converted with the host view's screen density at construction.
     */
    public static class ScrollerBuilder {

        public ScrollerBuilder(ScrollHost host) {
            final Context context = host.getFastScrollableView().getContext();
            density = context.getResources().getDisplayMetrics().density;
            this.host = host;
            thumbWidth = dpToPx(defaultThumbWidthDp);
            thumbHeight = dpToPx(defaultThumbHeightDp);

        }

        private final float density;
        private final ScrollHost host;
        private int thumbWidth;
        private int thumbHeight;
        private boolean scaleThumb = true;
        private int normalColor = defaultColor;
        private int pressedColor = FastScroller.pressedColor;
        /**
         * Created on the first build and reused by later builds from this builder, so those
         * scrollers share one Drawable instance.
         */
        private Drawable cachedDrawable;

        /**
         * creates the default thumb drawable with normal and pressed states
         */
        private Drawable createDrawable() {
            // create state list drawable
            StateListDrawable stateListDrawable = new StateListDrawable();
            // pressed shape
            GradientDrawable pressedDrawable = new GradientDrawable();
            pressedDrawable.setColor(pressedColor);
            // Half the full thumb width, which keeps the ends of the narrower visible pill fully
            // rounded.
            float cornerRadius = thumbWidth / 2.0f;
            final int insetTopBottom = dpToPx(defaultInsetEndDp);
            final int insetStart = dpToPx(defaultInsetStartDp);
            final int insetEnd = dpToPx(defaultInsetEndDp);
            // This left inset leaves a pill exactly insetStart wide, with insetEnd spare on the
            // right. At density 2 with the defaults, the thumb is 40 px wide and both insets are 8
            // px. That gives a left inset of 24 px, a right inset of 8 px and an 8 px pill.
            int insetHorizontal = thumbWidth - insetEnd - insetStart;
            pressedDrawable.setCornerRadius(cornerRadius);
            InsetDrawable pressedInset = new InsetDrawable(pressedDrawable, insetHorizontal, insetTopBottom, insetTopBottom, insetTopBottom);
            // Added before the catch-all empty state because a StateListDrawable uses the first
            // matching entry. In the reverse order, the pressed color would never show.
            stateListDrawable.addState(pressedState, pressedInset);
            // normal state
            GradientDrawable normalDrawable = new GradientDrawable();
            normalDrawable.setColor(normalColor);
            normalDrawable.setCornerRadius(cornerRadius);
            InsetDrawable normalInset = new InsetDrawable(normalDrawable, insetHorizontal, insetTopBottom, insetTopBottom, insetTopBottom);
            stateListDrawable.addState(emptyState, normalInset);
            return stateListDrawable;
        }

        public int dpToPx(float dp) {
            // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
            return (int) (dp * density + 0.5f);
        }

        public FastScroller build() {
            if (cachedDrawable == null) {
                cachedDrawable = createDrawable();
            }
            return new FastScroller(host, thumbWidth, thumbHeight, cachedDrawable, scaleThumb);
        }

    }

    /**
     * drop down popup shown next to the scroller thumb
     */
    public static class ThumbPopup {

        public int getPopupWidth() {
            return popupWidth;
        }

        /**
         * Used as both the width and the height of the popup window.
         */
        int popupWidth;
        int anchorOffset;

        /**
         * popupWindow and anchor are not set in this class. While popupWindow is null, setPosition
         * only stores the position, and show and hide do nothing.
         */
        PopupWindow popupWindow;
        View anchor;
        int posX;
        int posY;

        /**
         * The position is kept even while hidden, so show opens the popup where the last update
         * placed it. anchorOffset shifts x to the left.
         */
        public void setPosition(int x, int y) {
            posX = x;
            posY = y;
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.update(anchor, x - anchorOffset, y, popupWidth, popupWidth);
            }
        }

        public void show() {
            if (popupWindow != null && !popupWindow.isShowing()) {
                popupWindow.showAsDropDown(anchor, posX - anchorOffset, posY);
            }
        }

        public void hide() {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }

    }

    /**
     * Holds the fade state that drawThumb, handleTouch and scheduleFadeOutAfter share: 0 means
     * hidden, 1 shown with a fade pending, 2 fading. When run at or after fadeStartTime, it sets
     * keyframes from alpha 255 to 0 over the system scroll bar fade duration and redraws the view.
     */
    static class FadeRunnable implements Runnable {
        private static final float[] opaqueAlpha = new float[] { 255f };
        private static final float[] transparentAlpha = new float[] { 0f };
        public View view;
        public long fadeStartTime;
        /**
         * One value per keyframe and two keyframes: opaque at the start, transparent at the end.
         */
        public final Interpolator interpolator = new Interpolator(1, 2);
        public int fadeState = 0;
        public final int scrollDefaultDelay;
        public final int fadeDuration;
        public float[] alphaValues;

        public FadeRunnable(ViewConfiguration configuration, View view) {
            scrollDefaultDelay = ViewConfiguration.getScrollDefaultDelay();
            fadeDuration = ViewConfiguration.getScrollBarFadeDuration();
            this.view = view;
        }

        public void run() {
            long now = AnimationUtils.currentAnimationTimeMillis();
            // A run before fadeStartTime changes nothing.
            if(now >= fadeStartTime) {
                // Truncated to int because Interpolator keyframe times are int milliseconds.
                int nowi = (int)now;
                Interpolator interpolator = this.interpolator;
                interpolator.setKeyFrame(0, nowi, opaqueAlpha);
                interpolator.setKeyFrame(1, nowi + this.fadeDuration, transparentAlpha);
                this.fadeState = 2;
                view.invalidate();
            }
        }

    }

    /**
     * Notified when a drag scrolls the host or a forced update reports the position, and when
     * dragging starts and ends.
     */
    public interface ThumbListener {
        void onScrolled(View view, FastScroller fastScroller, int offset, int offset_unclipped, float position);
        void onDragStart(View view, FastScroller fastScroller);

        void onDragEnd(View view, FastScroller fastScroller);
    }

    public static int defaultThumbWidthDp = 20;
	public static int defaultThumbHeightDp = 32;
	public static int defaultInsetStartDp = 4;
	public static int defaultInsetEndDp = 4;
	/**
	 * Default normal and pressed thumb colors as ARGB ints, passed to GradientDrawable.setColor by
	 * the builder.
	 */
	public static int defaultColor = 0x80808080;
	public static int pressedColor = 0xFF03A9F4;

	private static int largeSizeDp = 72;
	private static int smallSizeDp = 24;
	private static int mediumSizeDp = 36;
	private static int popupAnimationStyle = android.R.style.Animation_Dialog;

	private final float density;
	/**
	 * In px: the minimum thumb length when scaling, or the fixed length otherwise.
	 */
	private int thumbSizePx;
	/**
	 * Touch y at the last applied move; each ACTION_MOVE is turned into a pixel delta against it.
	 */
	private float lastTouchY;
	private boolean dragging;
	private boolean scaleThumb;

	/**
	 * Thumb rectangle in view coordinates, without the scroll offset. Touches are tested against
	 * it, and drawThumb shifts it by the scroll position before drawing.
	 */
	private final Rect thumbBounds;
	private final View scrollView;
	private final FadeRunnable fadeRunnable;

	private ThumbListener scrollListener;
	private ThumbPopup popup;
	private final ScrollHost host;
	private Drawable thumb;

	private FastScroller(ScrollHost host, int thumbWidth, int thumbHeight, Drawable thumb,
						 boolean scaleThumb) {
		this.dragging = false;
		this.scrollView = host.getFastScrollableView();
		// Turns off the host's own vertical scroll bar, so only this thumb is shown.
		scrollView.setVerticalScrollBarEnabled(false);
		final Context context = scrollView.getContext();
		final Resources res = context.getResources();
		density = res.getDisplayMetrics().density;
		// The minimum or fixed length starts from defaultThumbHeightDp. The thumbHeight argument
		// only sets the first rectangle, which updatePosition resizes.
		thumbSizePx = dpToPx(defaultThumbHeightDp);
		thumbBounds = new Rect(0, 0, thumbWidth, thumbHeight);
		this.thumb = thumb;
		this.host = host;
		final ViewConfiguration config = ViewConfiguration.get(context);
		fadeRunnable = new FadeRunnable(config, scrollView);
		this.scaleThumb = scaleThumb;
	}

	private int dpToPx(float dp) {
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Recomputes the thumb rectangle from the host's scroll metrics. With a non-zero deltaY it
	 * also scrolls the host by the matching amount. It returns false when there is nothing to
	 * scroll, either a range of 0 or an extent covering the range, and the thumb is then not
	 * drawn.
	 */
	private boolean updatePosition(int deltaY, boolean forceTextUpdate) {
		boolean success = false;
		final int w = thumbBounds.width();

		final Rect bounds = thumbBounds;
		bounds.right = scrollView.getWidth();
		// Pinned to the right edge with the current width kept.
		bounds.left = bounds.right - w;
		final int range = host.getScrollRange();
		if (range > 0) {
			final int offset = host.getScrollOffset();
			final int extent = host.getVisibleExtent();

			final int scrollBarYRange = range - extent;
			if (scrollBarYRange > 0) {
				// Example: range 1000, extent 200 and offset 400 give a span of 800, ratio 0.5 and
				// extent ratio 0.2. In a 1000 px view a scaled thumb is max(thumbSizePx, 200) px
				// tall, and its top lands at round(800 × 0.5) = 400.
				final float ratio = offset * 1.0f / scrollBarYRange;
				final float xRatio = extent * 1.0f / range;
				final int height = scrollView.getHeight();
				final int scrollBarTop;
				if (scaleThumb) {
					final int scrollBarHeight = Math.max(thumbSizePx, Math.round(xRatio * height));
					// The height is applied from the old top, then offsetTo moves the whole
					// rectangle to its new top.
					bounds.bottom = bounds.top + scrollBarHeight;
					scrollBarTop = Math.round((height - scrollBarHeight) * ratio);
				} else {
					bounds.bottom = bounds.top + thumbSizePx;
					scrollBarTop = Math.round((height - thumbSizePx) * ratio);
				}
				bounds.offsetTo(bounds.left, scrollBarTop);
				if (popup != null) {
					// x puts the popup just left of the thumb. showAsDropDown offsets from the
					// anchor's bottom edge, so y subtracts the view height and the popup size.
					// When the anchor spans the view, this brings the popup's bottom level with
					// the thumb's center.
					popup.setPosition(scrollView.getWidth() - popup.getPopupWidth() - bounds.width(), -height + bounds.centerY() - popup.getPopupWidth());
				}
				// The thumb top moves by deltaY, clamped to 0 through height minus thumb height,
				// and that fraction is mapped back onto the scrollable span. Continuing the
				// example, deltaY 100 gives newY 500 and toBottom 800. That makes y 0.625, scrollY
				// 500 and a scroll delta of 100.
				if (deltaY != 0) {
					int newY = scrollBarTop + deltaY;
					final int toBottom = height - bounds.height();
					if (newY > toBottom) {
						newY = toBottom;
					} else if (newY < 0) {
						newY = 0;
					}
					final float y = newY * 1.0f / toBottom;
					final int scrollY = Math.round(y * (range - extent));
					final int scrollDelta = scrollY - offset;
					// AbsListView scrolls through smoothScrollBy; any other view uses scrollBy
					// directly.
					if (scrollView instanceof AbsListView) {
						((AbsListView)scrollView).smoothScrollBy(scrollDelta, 0);
					} else {
						scrollView.scrollBy(0, scrollDelta);
					}
                    if (scrollListener != null) {
                        // Reports the requested deltaY, the computed scroll delta and the position
                        // fraction.
                        scrollListener.onScrolled(scrollView, this, deltaY, scrollDelta, y);
                    }
				} else if (forceTextUpdate) {
                    if (scrollListener != null) {
                        scrollListener.onScrolled(scrollView, this, 0, 0, ratio);
                    }
				}
				success = true;
			}
		}
		return success;
	}

	@SuppressWarnings("deprecation")
	private void drawThumb(Canvas canvas) {
		boolean needInvalidate = true;
		if (dragging) {
			thumb.setAlpha(255);
			needInvalidate = false;
		} else {
			final int fadeState = fadeRunnable.fadeState;
			if(fadeState == 0) {
				return;
			} else if(fadeState == 2) {
				final FadeRunnable fadeRunnable = this.fadeRunnable;
				if (fadeRunnable.alphaValues == null) {
					fadeRunnable.alphaValues = new float[1];
				}
				final float[] alphaValues = fadeRunnable.alphaValues;
				// FREEZE_END means the fade time has passed; this last frame still draws with the
				// previous alpha.
				if (fadeRunnable.interpolator.timeToValues(alphaValues) == Interpolator.Result.FREEZE_END) {
					fadeRunnable.fadeState = 0;
				} else {
					thumb.setAlpha(Math.round(alphaValues[0]));
				}
			} else {
				thumb.setAlpha(255);
				needInvalidate = false;
			}
		}

		// moveThumb(0) refreshes the rectangle each frame. Adding the scroll offsets places it in
		// content coordinates, so it stays on screen while the view scrolls.
		if (moveThumb(0)) {
			final int scrollY = scrollView.getScrollY();
			final int scrollX = scrollView.getScrollX();
			thumb.setBounds(thumbBounds.left + scrollX, thumbBounds.top + scrollY, scrollX + thumbBounds.right, scrollY + thumbBounds.bottom);
			thumb.draw(canvas);
		}
		if (needInvalidate) {
			scrollView.invalidate();
		}
	}

	/**
	 * Switches the drawable's pressed state, shows or hides the popup and tells the listener that
	 * a drag started or ended.
	 */
	private void setDragging(boolean dragging) {
		thumb.setState(dragging ? pressedState : emptyState);
		scrollView.invalidate();
		if (popup != null) {
			if (dragging) {
				popup.show();
			} else {
				popup.hide();
			}
		}
		if (scrollListener != null) {
			if (dragging) {
                scrollListener.onDragStart(scrollView, this);
			} else {
                scrollListener.onDragEnd(scrollView, this);
			}
		}
	}

	private boolean moveThumb(int deltaY) {
		return updatePosition(deltaY, false);
	}

	private boolean onTouchDown(MotionEvent event) {
		// Used for interception: only ACTION_DOWN is passed on, and true lets the thumb take the
		// gesture.
		return event.getActionMasked() == MotionEvent.ACTION_DOWN && handleTouch(event);
	}

	/**
	 * Returns true only while dragging. In that case it also stops ancestors from intercepting the
	 * rest of the gesture.
	 */
	private boolean handleTouch(MotionEvent event) {

		boolean handled = false;
		final int action = event.getActionMasked();
		final float y = event.getY();
		switch(action) {
			case MotionEvent.ACTION_DOWN:
				// A hidden thumb can't be grabbed, so the touch goes through to the host.
				if(fadeRunnable.fadeState == 0) {
					dragging = false;
					break;
				}
				if(!dragging) {
					// Refreshes the rectangle before the hit test so it matches the current scroll
					// position.
					moveThumb(0);
					final float x = event.getX();
					if(y >= thumbBounds.top && y <= thumbBounds.bottom &&
							x >= thumbBounds.left && x <= thumbBounds.right) {
						dragging = true;
						lastTouchY = y;
						// The host receives the down and then a cancelled copy, so any gesture it
						// began is ended while the thumb owns the touch. The copy is recycled
						// afterwards.
						host.dispatchTouch(event);
						// dispatch cancel event
						MotionEvent cancel = MotionEvent.obtain(event);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						host.dispatchTouch(cancel);
						cancel.recycle();
						setDragging(true);
						// The forced update gives listeners the position at drag start. Removing
						// the pending fade keeps the thumb visible during the drag.
						updatePosition(0, true);
						scrollView.removeCallbacks(fadeRunnable);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					setDragging(false);
					dragging = false;
					// Release starts the hide timer with autoHideDelay.
					scheduleFadeOut();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					final float delta = y - lastTouchY;
					// Rounding drops sub-pixel moves. lastTouchY advances only when a move is
					// applied, so small moves add up until they reach a pixel.
					int deltaY = Math.round(delta);
					if (deltaY != 0) {
						moveThumb(deltaY);
						lastTouchY = y;
					}
				}
				break;
		}
		if (dragging) {
			scrollView.invalidate();
			scrollView.getParent().requestDisallowInterceptTouchEvent(true);
			handled = true;
		}
		return handled;
	}

	private boolean scheduleFadeOutDefault() {
		// Four times the system's default scroll delay.
		return scheduleFadeOutAfter(fadeRunnable.scrollDefaultDelay * 4);
	}

	public void onScrollStateChanged(int state) {
		if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Starts the hide timer when scrolling comes to rest.
			scheduleFadeOutDefault();
		}
	}

	public void setThumbSize(int width, int height) {
		// Width moves only the left edge, and updatePosition later re-pins the right edge while
		// keeping this width.
		thumbBounds.left = thumbBounds.right - dpToPx(width);
		// Height becomes the minimum or fixed thumb length.
		thumbSizePx = dpToPx(height);
		moveThumb(0);
	}

	public void draw(Canvas canvas) {
		drawThumb(canvas);
	}

	public void setThumbDrawable(Drawable thumb) {
		if (thumb == null) {
			throw new IllegalArgumentException("drawable is null");
		}
		this.thumb = thumb;
		moveThumb(0);
	}

	/**
	 * call from onScrollStateChanged
	 */
	public void onListScrollStateChanged(View view, int scrollState) {
		// Same as onScrollStateChanged, except nothing is scheduled while the view is detached.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && ViewCompat.isAttachedToWindow(scrollView)) {
			scheduleFadeOutDefault();
		}
	}

	/**
	 * whether the thumb height scales with the visible extent
	 */
	public void setScaleThumb(boolean val) {
		if(scaleThumb != val){
			scaleThumb = val;
			moveThumb(0);
		}
	}

	/**
	 * schedule thumb hide
	 *
	 * @return always false
	 */
	public boolean scheduleFadeOut() {
		return scheduleFadeOutAfter(autoHideDelay);
	}

	/**
	 * schedule thumb hide
	 *
	 * @return always false
	 */
	public boolean scheduleFadeOutAfter(long fadeDelayMillis) {
		// Requests a frame so the thumb, now in state 1, draws at full alpha. Nothing is scheduled
		// while dragging.
		ViewCompat.postInvalidateOnAnimation(scrollView);
		if (!dragging) {
			if(fadeRunnable.fadeState == 0) {
				// From the hidden state the delay is at least 750 ms, so a request of 300 becomes
				// 750 while 1000 stays 1000.
				fadeDelayMillis = Math.max(750L, fadeDelayMillis);
			}
			long fadeStartTime = fadeDelayMillis + AnimationUtils.currentAnimationTimeMillis();
			fadeRunnable.fadeStartTime = fadeStartTime;
			fadeRunnable.fadeState = 1;
			// Removes any earlier pending fade before posting the new one.
			scrollView.removeCallbacks(fadeRunnable);
			scrollView.postDelayed(fadeRunnable, fadeStartTime - AnimationUtils.currentAnimationTimeMillis());
		}
		return false;
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return onTouchDown(ev);
	}

	public void resetFade() {
		scheduleFadeOutDefault();
	}

	public boolean onTouchEvent(MotionEvent event) {
		return handleTouch(event);
	}

}
