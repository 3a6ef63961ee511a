/*
 * Holds the state every platform shares: a numeric id that alone decides equality and hash code,
 * the application context, an insertion-ordered set of product entries, a restored flag and a
 * resolver. owns answers by scanning the entry set for a matching SKU, so entries must be added
 * before ownership or restore checks run.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AbstractPlatform implements Platform {
    protected final long platformId;
    protected final Context context;
    protected final Set<Purchase.ProductEntry> items;
    protected boolean restored;
    protected Resolver2 resolver;

    public AbstractPlatform(long platformId, Context context, Resolver2 resolver) {
        this.platformId = platformId;
        // The application context is kept instead of the passed one, so the platform does not hold
        // on to an activity.
        this.context = context.getApplicationContext();

        this.items = new LinkedHashSet<>();
        this.restored = false;
        this.resolver = resolver;
    }

    public void setResolver(Resolver2 resolver) {
        this.resolver = resolver;
    }

    public Resolver2 getResolver() {
        return resolver;
    }

    @Override
    public boolean owns(String sku) {
        // Linear scan that compares only the SKU and ignores the entry's status, so any entry with
        // that SKU counts.
        for (Purchase.ProductEntry item : items) {
            if (ObjectUtils.equal(sku, item.getSku())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || null != o && o.getClass() == getClass() && ((AbstractPlatform) o).platformId == this.platformId;
    }

    @Override
    public long getId() {
        return platformId;
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both depend only on platformId; the int cast drops the high
        // bits, so distinct ids can share a hash.
        return (int) (31 * platformId);
    }
}
