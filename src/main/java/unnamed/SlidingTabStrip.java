/*
 * A horizontal tab container that draws a colored indicator under the selected tab child and a
 * border line along its bottom edge. The indicator slides between tabs and changes color as the
 * pager scrolls. setScrollPosition stores the selected index and the fraction of the way toward
 * the next tab, then triggers a redraw. onDraw blends the indicator's edges and color between the
 * two tabs. Colors come from a custom TabColorizer when one is set and otherwise from the built-in
 * SimpleTabColorizer; setting indicator colors drops any custom colorizer.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.mirero.utils.presentation.view.SlidingTabLayout;

public class SlidingTabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int indicatorThickness;
    private final Paint indicatorPaint;

    private final int bottomBorderColor;
    private int selectedPosition;
    private float positionOffset;

    private SlidingTabLayout.TabColorizer customColorizer;
    private final SimpleTabColorizer defaultColorizer;

    /**
     * Keeps the RGB channels and replaces the alpha; e.g. alpha 0x26 is 38 of 255, about 15%
     * opacity.
     */
    private static int withAlpha(final int color, final byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Linear mix in which ratio weights color1: ratio 1 gives color1, 0 gives color2, and 0.25
     * applied to red 200 and red 0 gives red 50; the result is always opaque because Color.rgb
     * sets alpha to 255.
     */
    private static int blendColors(final int color1, final int color2, final float ratio) {
        final float inverseRatio = 1f - ratio;
        final float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        final float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        final float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    public SlidingTabStrip(final Context context) {
        this(context, null);
    }

    SlidingTabStrip(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; clearing this flag makes the indicator and border
        // get drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        final TypedValue outValue = new TypedValue();
        // Resolves the theme's foreground color so the border follows the theme; outValue.data
        // holds that color once the attribute resolves.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;

        this.bottomBorderColor = withAlpha(themeForegroundColor, (byte) 0x26);

        this.defaultColorizer = new SimpleTabColorizer();
        // Starts with a single color, so every tab uses it until setSelectedIndicatorColors
        // supplies others.
        this.defaultColorizer.setIndicatorColors(0xFF33B5E5);

        this.bottomBorderThickness = (int) (0f * density);
        this.bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        // 3 dp converted to pixels; e.g. density 2.0 gives 6 pixels.
        this.indicatorThickness = (int) (3f * density);
        this.indicatorPaint = new Paint();
    }

    /**
     * positionOffset is the fraction, 0 to 1, of the way from position toward position + 1.
     */
    public void setScrollPosition(final int position, final float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = (this.customColorizer != null) ? this.customColorizer : this.defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // selectedPosition must be a valid child index here, since getChildAt returns null for
            // an index outside the children.
            final View selectedTitle = getChildAt(this.selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(this.selectedPosition);

            // Blending runs only mid-swipe and only when a next tab exists, so the last tab keeps
            // its own bounds and color.
            if ((this.positionOffset > 0f) && (this.selectedPosition < (getChildCount() - 1))) {
                int nextColor = tabColorizer.getIndicatorColor(this.selectedPosition + 1);
                if (color != nextColor) {
                    // Argument order makes positionOffset weight the next color; e.g. an offset of
                    // 0.3 gives 30% of the next tab's color.
                    color = blendColors(nextColor, color, this.positionOffset);
                }

                final View nextTitle = getChildAt(this.selectedPosition + 1);
                // Edges move linearly between the tabs: with offset 0.5, a current left of 100 and
                // a next left of 300, left becomes 200.
                left = (int) ((this.positionOffset * nextTitle.getLeft()) + ((1.0f - this.positionOffset) * left));
                right = (int) ((this.positionOffset * nextTitle.getRight()) + ((1.0f - this.positionOffset) * right));
            }

            this.indicatorPaint.setColor(color);

            // Drawn as a band indicatorThickness pixels tall at the bottom of the strip.
            canvas.drawRect(left, height - this.indicatorThickness, right, height, this.indicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - this.bottomBorderThickness, getWidth(), height, this.bottomBorderPaint);
    }

    /**
     * Set the custom {@link SlidingTabLayout.TabColorizer} to be used.
     */
    public void setCustomTabColorizer(final SlidingTabLayout.TabColorizer tabColorizer) {
        // A non-null custom colorizer takes precedence over the default one in onDraw.
        this.customColorizer = tabColorizer;
        invalidate();
    }

    /**
     * Sets the colors to be used for indicating the selected tab.
     * Note: If you want to customize the drawing you should call {@link #setCustomTabColorizer(SlidingTabLayout.TabColorizer)} instead of this method.
     */
    public void setSelectedIndicatorColors(final int... colors) {
        // Clearing the custom colorizer makes onDraw fall back to the default one, which now holds
        // the new colors.
        this.customColorizer = null;
        this.defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {

        private int[] indicatorColors;

        private SimpleTabColorizer() {
        }

        @Override
        public final int getIndicatorColor(final int position) {
            // Colors repeat cyclically: with 3 colors, position 4 uses index 1; an empty array
            // makes the modulo throw ArithmeticException.
            return this.indicatorColors[position % this.indicatorColors.length];
        }

        void setIndicatorColors(final int... colors) {
            this.indicatorColors = colors;
        }
    }
}
