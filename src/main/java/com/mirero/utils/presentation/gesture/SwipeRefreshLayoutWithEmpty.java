package com.mirero.utils.presentation.gesture;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * SwipeRefreshLayout that asks a listener whether its content can still scroll up, so the pull
 * works over an empty view or a list the layout does not know.
 */
public class SwipeRefreshLayoutWithEmpty extends SwipeRefreshLayout {

    public interface OnChildScrollUpListener {
        boolean canChildScrollUp();
    }

    private OnChildScrollUpListener onChildScrollUpListener;

    public SwipeRefreshLayoutWithEmpty(Context context) {
        super(context);
    }

    public SwipeRefreshLayoutWithEmpty(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
        onChildScrollUpListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        if (onChildScrollUpListener != null) {
            return onChildScrollUpListener.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }
}
