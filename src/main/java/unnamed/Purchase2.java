/*
 * Parses one purchase JSON string from the billing service, keeping the raw text and signature for
 * verification together with the product id, purchase time and developer payload; malformed JSON
 * throws JSONException.
 */
package unnamed;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app purchase.
 */
public final class Purchase2 {
    private Purchase.ProductEntry sku;
    private String signature;

    private JSONObject json;
    private String originalJson;
    private Date purchaseTime;
    private String developerPayload, token;

    public Purchase2(String jsonPurchaseInfo, Purchase.StatusCode status, String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.sku = new Purchase.ProductEntry(this.json.optString("productId"), status);
        // A missing purchaseTime gives optLong's 0, which becomes a Date at the epoch.
        this.purchaseTime = new Date(this.json.optLong("purchaseTime"));
        this.developerPayload = this.json.optString("developerPayload");
        // Takes "token" if present, otherwise "purchaseToken", otherwise an empty string.
        this.token = this.json.optString("token", this.json.optString("purchaseToken"));
        this.signature = signature;
    }

    public Date getPurchaseTime() { return purchaseTime; }

    public Purchase.ProductEntry getSku() {
        return this.sku;
    }

    public String getDeveloperPayload() {
        return this.developerPayload;
    }

    public String getOriginalJson() {
        return this.originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
