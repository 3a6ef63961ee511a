/*
 * Gives context menus of a RecyclerView the row that was pressed. Before the base class shows a
 * menu for a child, prepareMenuInfo records the row view, its adapter position and its item id,
 * and getContextMenuInfo returns that record to the menu callbacks. A child without an adapter
 * position gets no menu.
 */
package com.mirero.utils.presentation.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

/**
 * RecyclerView that hands the row view, its position and its item id to context menus.
 */
public class ContextMenuRecyclerView extends RecyclerView {

    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final View targetView;
        public final int position;
        public final long id;

        public RecyclerContextMenuInfo(View targetView, int position, long id) {
            this.targetView = targetView;
            this.position = position;
            this.id = id;
        }
    }

    /**
     * The last prepared record. Each menu request replaces it, and nothing here clears it
     * afterwards.
     */
    private RecyclerContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    private boolean prepareMenuInfo(View originalView) {
        // NO_POSITION means the view has no adapter position. In that case no record is made and
        // false refuses the menu.
        int position = getChildAdapterPosition(originalView);
        if (position != NO_POSITION) {
            contextMenuInfo = new RecyclerContextMenuInfo(originalView, position, getChildItemId(originalView));
            return true;
        }
        return false;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // && short-circuits, so the base class is asked to show the menu only after the record is
        // set, and never when preparation fails.
        return prepareMenuInfo(originalView) && super.showContextMenuForChild(originalView);
    }

    @Override
    public boolean showContextMenuForChild(View originalView, float x, float y) {
        return prepareMenuInfo(originalView) && super.showContextMenuForChild(originalView, x, y);
    }
}
