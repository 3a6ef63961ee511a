package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView adapter over a cursor whose rows carry an "_id" column. Item ids are the row ids,
 * and an optional empty view is shown while there are no rows.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;
    private int idColumn = -1;
    private View emptyView;

    /**
     * Takes the cursor as is; the overridable swapCursor is not called here, because subclass
     * fields are not set yet.
     */
    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        this.idColumn = cursor != null ? cursor.getColumnIndex("_id") : -1;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Replaces the cursor and returns the old one, which is not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        idColumn = newCursor != null ? newCursor.getColumnIndex("_id") : -1;
        notifyDataSetChanged();
        updateEmptyView();
        return oldCursor;
    }

    public abstract void bindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            bindViewHolder(holder, cursor);
        }
    }

    @Override
    public int getItemCount() {
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && idColumn != -1 && !cursor.isClosed() && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * @return the position of the row with this id, or -1 when it is not in the cursor
     */
    public int getPositionForId(long id) {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(cursor != null && getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
