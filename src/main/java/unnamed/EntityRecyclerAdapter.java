package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.List;

/**
 * A RecyclerView adapter over a fixed list of {@link Identifiable} models; a subclass creates
 * the holders and binds a model to one.
 */
public abstract class EntityRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected final LayoutInflater inflater;
    private final List models;

    public EntityRecyclerAdapter(Context context, List models) {
        this.inflater = LayoutInflater.from(context);
        this.models = models;
    }

    /**
     * The list given to the constructor.
     */
    public List getItems() {
        return models;
    }

    public abstract void bindModel(RecyclerView.ViewHolder viewHolder, Identifiable model, int position);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindModel(holder, (Identifiable) models.get(position), position);
    }

    @Override
    public int getItemCount() {
        return models == null ? 0 : models.size();
    }
}
