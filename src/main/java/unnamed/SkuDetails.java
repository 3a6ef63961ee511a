/*
 * Parses one product-details JSON string into product id, title and description, pairing the id
 * with the caller's item status; missing fields become empty strings through optString, while
 * malformed JSON throws JSONException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product.
 */
public final class SkuDetails {
    private final Purchase.ProductEntry sku;
    private final String title;
    private final String description;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails, Purchase.StatusCode status) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
        this.sku = new Purchase.ProductEntry(this.json.optString("productId"), status);
        this.title = this.json.optString("title");
        this.description = this.json.optString("description");
    }

    public Purchase.ProductEntry getSku() {
        return this.sku;
    }
}
