/*
 * Shows a seek bar beside a colour swatch and maps the bar position onto a seven-segment colour
 * ramp. createLayout builds the row when onCreateView asks for the preference's view, and reads
 * the saved position and colour back from Prefs. Each drag in onProgressChanged recomputes the
 * colour, repaints colorView and writes both values. The colour is stored under the preference key
 * and the position under the key plus "_progress", so the two are always written together.
 */
package com.mirero.news.presentation.util.preferences;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import unnamed.DimenUtils;
import unnamed.Prefs;

public class ColorSeekBarPreference extends Preference implements
        SeekBar.OnSeekBarChangeListener {

    /**
     * Swatch created by createLayout; onProgressChanged repaints it, so the row must exist before
     * the bar can be dragged.
     */
    private View colorView;

    public ColorSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private View createLayout() {
        int margin = DimenUtils.dpToPx(8);

        LinearLayout parent = new LinearLayout(getContext());
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            parent.setLayoutParams(params);
            parent.setOrientation(LinearLayout.HORIZONTAL);
            parent.setGravity(Gravity.CENTER);
        }

        // Seek bar
        {
            SeekBar myControl = new SeekBar(getContext());
            // Seven 256-step segments give positions 0 to 1791, one per branch in
            // onProgressChanged.
            myControl.setMax(256 * 7 - 1);
            // Restores the last dragged position, or 0 when nothing has been stored yet.
            myControl.setProgress(Prefs.getInt(getKey() + "_progress", 0));
            myControl.setOnSeekBarChangeListener(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 5.0f);
            params.gravity = Gravity.CENTER;
            params.setMargins(margin, margin, margin, margin);
            myControl.setLayoutParams(params);
            parent.addView(myControl);
        }

        // Color view
        {
            View view = new View(getContext());
            // The default is opaque black, which is also the colour at position 0. When the
            // preference is disabled, the stored colour is shown at alpha 127 as a dimmed cue, and
            // the stored value is left unchanged.
            int color = Prefs.getInt(getKey(), Color.argb(255, 0, 0, 0));
            if (!isEnabled()) {
                color = Color.argb(127, Color.red(color), Color.green(color),
                        Color.blue(color));
            }
            view.setBackgroundColor(color);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            params.gravity = Gravity.CENTER;
            params.setMargins(margin, margin, margin, margin);
            view.setLayoutParams(params);
            parent.addView(view);
            this.colorView = view;
        }

        return parent;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Keeps the standard title and summary layout when the superclass returns a container and
        // appends the row to it; otherwise the row replaces that view.
        View ret = super.onCreateView(parent);
        View myView = createLayout();
        if (ret instanceof ViewGroup) {
            ((ViewGroup) ret).addView(myView);
        } else {
            ret = myView;
        }
        return ret;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int progress,
                                  boolean fromTouch) {
        // Only user drags are stored; progress set from code leaves the saved colour untouched.
        if (fromTouch) {
            int r = 0;
            int g = 0;
            int b = 0;
            // Each segment uses progress % 256 as its ramp value, and each boundary meets the
            // neighbouring segment's colour: black to blue, blue to green, green to cyan, cyan to
            // red, red to magenta, magenta to yellow, then yellow to white at 1791. For example,
            // 300 falls in the second segment: g = 300 % 256 = 44 and b = 255 − 44 = 211, giving
            // rgb(0, 44, 211).
            if (progress < 256) {
                r = 0;
                g = 0;
                b = progress;
            } else if (progress < 256 * 2) {
                r = 0;
                g = progress % 256;
                b = 255 - progress % 256;
            } else if (progress < 256 * 3) {
                r = 0;
                g = 255;
                b = progress % 256;
            } else if (progress < 256 * 4) {
                r = progress % 256;
                g = 255 - progress % 256;
                b = 255 - progress % 256;
            } else if (progress < 256 * 5) {
                r = 255;
                g = 0;
                b = progress % 256;
            } else if (progress < 256 * 6) {
                r = 255;
                g = progress % 256;
                b = 255 - progress % 256;
            } else if (progress < 256 * 7) {
                r = 255;
                g = 255;
                b = progress % 256;
            }

            int color = Color.argb(255, r, g, b);
            this.colorView.setBackgroundColor(color);
            Prefs.putInt(this.getKey(), color);
            Prefs.putInt(this.getKey() + "_progress", progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        // Do nothing
    }
}
