package com.mirero.utils.presentation.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * The reader's app bar; the activity toolbar is moved into it.
 */
public class MireroAppBarLayout extends AppBarLayout {

    public MireroAppBarLayout(Context context) {
        super(context);
    }

    public MireroAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
