package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchases.
 */
public final class Inventory {
    /**
     * Both maps are keyed by product id. A later entry with the same id replaces the earlier one.
     */
    private Map<String, SkuDetails> skuDetailsMap;
    private Map<String, Purchase2> purchaseMap;

    public Inventory() {
        skuDetailsMap = new HashMap<>();
        purchaseMap = new HashMap<>();
    }

    /**
     * Returns purchase information for a given product, or null if there is no purchase.
     */
    public Purchase2 getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Returns the ids of purchases whose item type equals s. The order follows the HashMap and is
     * unspecified.
     */
    List<String> getAllOwnedSkus(Purchase.StatusCode s) {
        List<String> all = new ArrayList<>();
        for (Purchase2 p : purchaseMap.values()) {
            if (ObjectUtils.equal(p.getSku().getStatus(), s))
                all.add(p.getSku().getSku());
        }
        return all;
    }

    void addPurchase(Purchase2 p) {
        purchaseMap.put(p.getSku().getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsMap.put(d.getSku().getSku(), d);
    }
}
