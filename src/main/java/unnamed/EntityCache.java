/*
 * Base for caches that keep Identifiable items in a LongSparseArray, which maps long keys to
 * values, alongside a required Context.
 */
package unnamed;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

/**
 * Cache sketch
 */
public abstract class EntityCache<T extends Identifiable> {
    protected final Context context;
    protected final LongSparseArray<T> cache;

    public EntityCache(Context context) {
        this.context = Preconditions.requireNonNull(context);
        this.cache = new LongSparseArray<>();
    }
}
