package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of {@link Identifiable} items, with stable ids (the items'
 * ids) as the drag-and-drop wrapper requires. The list handed to setItems is kept as it is, so a
 * caller may change it through getItems() and notify. An optional empty view is shown while the
 * list is empty.
 */
public abstract class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final Context context;
    private List items = new ArrayList();
    private View emptyView;

    public ItemAdapter(Context context) {
        this.context = context;
        setHasStableIds(true);
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        });
    }

    public void setItems(List items) {
        this.items = items == null ? new ArrayList() : items;
        notifyDataSetChanged();
    }

    public List getItems() {
        return items;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public abstract void onBindItem(RecyclerView.ViewHolder holder, Identifiable item, int viewType);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindItem(holder, (Identifiable) items.get(position), getItemViewType(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return ((Identifiable) items.get(position)).getId();
    }

    /**
     * Drag start and end of advrecyclerview's DraggableItemAdapter; nothing to do here.
     */
    public void onItemDragStarted(int position) {
    }

    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }
}
