/*
 * A purchase session handed out by a platform: it lists its entries, starts a purchase that
 * reports back through FlowCallback with a PurchaseResult, forwards activity results, and is
 * released through dispose.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface PurchaseFlow {
	List<Purchase.ProductEntry> getPurchases();

	void launchPurchase(Activity activity, Purchase.ProductEntry item, FlowCallback callback);

	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	void dispose();

	interface FlowCallback {
		void onResult(PurchaseResult result);
	}

	final class PurchaseResult {
		private final Purchase purchase;
		private final String message;
		private final int code;

		public PurchaseResult(Purchase purchase, int code, String message) {
			this.purchase = purchase;
			this.message = message;
			this.code = code;
		}

		/**
		 * Empty means the message is blank; BillingPlatform's success codes can leave it null.
		 */
		public boolean isEmpty() {
			return StringUtils.isBlank(message);
		}
	}
}
