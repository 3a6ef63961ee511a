/*
 * Contract each backend fulfils for the registry: hand out flows, restore, and report per-SKU
 * state and ownership.
 */
package unnamed;

public interface Platform extends Identifiable {
    void queryPurchases(PlatformCallback flowCallback);

    int lookupState(String sku);

    void restore();

    boolean owns(String sku);

    interface PlatformCallback {
        void onFlow(PurchaseFlow flow);
    }
}
