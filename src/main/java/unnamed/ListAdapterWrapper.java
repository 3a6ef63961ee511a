/*
 * Passes count, items, ids, views, view types and enabled state straight through to the wrapped
 * adapter, so it acts as that adapter unless a subclass overrides a method such as getView.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Hands every call to the wrapped adapter, so a subclass can restyle the rows in getView.
 */
public class ListAdapterWrapper extends BaseAdapter {
    private final ListAdapter adapter;

    public ListAdapterWrapper(ListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return adapter.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // View type count and type are forwarded together so the list recycles rows by the wrapped
        // adapter's types.
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        // Enabled state follows the wrapped adapter, so its disabled rows stay disabled here.
        return adapter.isEnabled(position);
    }
}
