/*
 * A RecyclerView adapter over a cursor that adds a multi-select mode keyed by ids from
 * Identifiable view holders. Selection lives in a Serializable State: choiceMode null means the
 * mode is off, FALSE means checkedIds are the selected ids, and TRUE means every item is selected
 * except checkedIds. This lets check-all and invert work without knowing every id. One shared
 * ClickHandler finds the holder through a view tag: a long click starts the mode and toggles that
 * item, while a plain click toggles in the mode or calls onItemClick otherwise. After each change
 * the adapter may end the mode, rebinds all items and reports to the SelectionListener.
 */
package com.mirero.utils.presentation.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import unnamed.CursorRecyclerAdapter;
import unnamed.Identifiable;

public abstract class CursorMultiChoiceAdapter<VH extends RecyclerView.ViewHolder & Identifiable> extends CursorRecyclerAdapter<VH> {

    static class State implements Serializable {
        private Boolean choiceMode = null;
        private Set<Long> checkedIds = new HashSet<>();

        private State() {
        }

        public void setChoiceMode(boolean enabled) {
            // Enabling the mode starts with an explicit, empty selection, and disabling it sets
            // null. Both clear the ids.
            choiceMode = enabled ? Boolean.FALSE : null;
            checkedIds.clear();
        }

        public boolean isChoiceMode() {
            return choiceMode != null;
        }

        public boolean isChecked(Long id) {
            // For example, with TRUE and {5}, id 5 reads unchecked and id 6 reads checked; with
            // FALSE and {5}, only id 5 reads checked. The isChoiceMode guard runs first, so a null
            // mode is never unboxed.
            return isChoiceMode() && (choiceMode ? !checkedIds.contains(id) : checkedIds.contains(id));
        }

        public void toggleId(Long id) {
            if (isChoiceMode()) {
                if (checkedIds.contains(id)) {
                    checkedIds.remove(id);
                } else {
                    checkedIds.add(id);
                }
            }
        }

        public void setAllChecked(boolean allChecked) {
            if (isChoiceMode()) {
                // Passing false leaves an empty explicit selection, and passing true selects
                // everything with no exceptions.
                choiceMode = allChecked;
                checkedIds.clear();
            }
        }

        public boolean isAllChecked() {
            return Boolean.TRUE.equals(choiceMode);
        }

        public Set<Long> getCheckedIds() {
            // This returns the live set. In all-checked mode it holds the unchecked ids, so
            // readers must also look at isAllChecked.
            return checkedIds;
        }

        public void invertAll() {
            if (isChoiceMode()) {
                // The ids are kept and only their meaning flips, so TRUE with {5} becomes FALSE
                // with {5}, leaving only item 5 selected.
                choiceMode = !choiceMode;
            }
        }
    }

    public interface SelectionListener {
        void onChoiceModeStarted();
        void onSelectionChanged(boolean allChecked, Set<Long> checkedIds);
        void onChoiceModeEnded();
    }

    private CursorMultiChoiceAdapter<VH>.ClickHandler clickHandler = new ClickHandler();
    private State checkedState = new CursorMultiChoiceAdapter.State();
    private SelectionListener listener;

    public CursorMultiChoiceAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    private void endChoiceModeIfNeeded() {
        // The mode ends once nothing is selected. Either every item is an exception to
        // all-checked, or the explicit list is empty. For example, with 10 items, all-checked and
        // 10 exceptions ends it.
        if (isChoiceMode() && ((checkedState.choiceMode && checkedState.checkedIds.size() >= getTotalCount()) ||
                (!checkedState.choiceMode && checkedState.checkedIds.size() == 0))) {
            endChoiceMode();
        }
    }

    private void notifySelectionChanged() {
        if (listener != null && isChoiceMode()) {
            // The listener receives the State's live set rather than a copy, together with the
            // flag that says how to read it.
            listener.onSelectionChanged(checkedState.isAllChecked(), checkedState.getCheckedIds());
        }
    }

    public void saveState(Bundle savedState) {
        if (savedState != null) {
            // The whole State, including the mode and ids, is serialized under this fixed key,
            // which restoreState reads back.
            savedState.putSerializable("#CursorMultiChoiceAdapterCheckedItems", checkedState);
        }
    }

    protected void onItemClick(View view, VH viewHolder) {
    }

    protected void updateItemState(VH viewHolder, View view, boolean isChecked) {
        if (isChecked) {
            // Checked items are dimmed to a quarter opacity, and the rest are fully opaque.
            view.setAlpha(0.25f);
        } else {
            view.setAlpha(1f);
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void toggleItem(Long id) {
        // A null id is ignored. After a toggle, an empty selection ends the mode, so
        // notifySelectionChanged then reports nothing.
        if (id != null && checkedState.isChoiceMode()) {
            checkedState.toggleId(id);
            endChoiceModeIfNeeded();
            notifyDataSetChanged();
            notifySelectionChanged();
        }
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            // A missing entry gives null, which becomes a fresh State with the mode off. The
            // listener hears about a restored mode only if it was set before this call.
            checkedState = (CursorMultiChoiceAdapter.State) savedState.getSerializable("#CursorMultiChoiceAdapterCheckedItems");
            if (checkedState == null) {
                checkedState = new CursorMultiChoiceAdapter.State();
            }
            if (checkedState.isChoiceMode() && listener != null) {
                listener.onChoiceModeStarted();
            }
            notifyDataSetChanged();
        }
    }

    protected boolean isLongClickSelectable() {
        return true;
    }

    protected long getTotalCount() {
        // Subclasses can override this when the true total differs from the rows currently in the
        // adapter. endChoiceModeIfNeeded compares against it.
        return getItemCount();
    }

    public void startChoiceMode() {
        if (!checkedState.isChoiceMode()) {
            checkedState.setChoiceMode(true);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onChoiceModeStarted();
            }
        }
    }

    public void endChoiceMode() {
        if (checkedState.isChoiceMode()) {
            checkedState.setChoiceMode(false);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onChoiceModeEnded();
            }
        }
    }

    public void checkAll() {
        // With zero items, TRUE with 0 exceptions meets 0 >= 0, so the mode ends at once. Outside
        // the mode this does nothing.
        checkedState.setAllChecked(true);
        endChoiceModeIfNeeded();
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    public void invertSelection() {
        checkedState.invertAll();
        endChoiceModeIfNeeded();
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    public Set<Long> getCheckedIds() {
        return new HashSet<>(checkedState.getCheckedIds());
    }

    public boolean isAllChecked() {
        return checkedState.isAllChecked();
    }

    public boolean isChoiceMode() {
        return checkedState.isChoiceMode();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        super.onBindViewHolder(holder, position);

        View itemView = holder.itemView;
        // the view holder is kept on the item view under a fixed tag key
        itemView.setTag(39558238, holder);
        updateItemState(holder, itemView, checkedState.isChecked(holder.getId()));
        // The listeners are reattached on every bind because views are recycled between positions.
        itemView.setOnClickListener(clickHandler);
        if (isLongClickSelectable()) {
            itemView.setOnLongClickListener(clickHandler);
        }
    }

    class ClickHandler implements View.OnClickListener, View.OnLongClickListener {
        private ClickHandler() {
        }

        @Override
        public void onClick(View view) {
            // The cast relies on onBindViewHolder having stored this adapter's holder under the
            // same tag key.
            VH viewHolder = (VH) view.getTag(39558238);
            if (checkedState.isChoiceMode()) {
                toggleItem(viewHolder.getId());
            } else {
                onItemClick(view, viewHolder);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (!checkedState.isChoiceMode()) {
                VH viewHolder = (VH) view.getTag(39558238);

                // The mode is set directly, not through startChoiceMode, so there is no extra
                // rebind before toggleItem rebinds once.
                checkedState.setChoiceMode(true);
                if (listener != null) {
                    listener.onChoiceModeStarted();
                }
                toggleItem(viewHolder.getId());
            }
            // It returns true even when already in the mode, which consumes the long press so no
            // click follows it.
            return true;
        }
    }

}
