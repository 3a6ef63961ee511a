/*
 * Value types for purchases. A Purchase pairs a date with the bought entry, a ProductEntry is a
 * SKU with a StatusCode, and StatusCode has exactly two instances that compare by their int code.
 * Entry equality covers both SKU and status, which the platform entry sets and launchPurchase's
 * contains check rely on.
 */
package unnamed;

import java.util.Date;

public final class Purchase {
	private final Date date;
	private final ProductEntry item;

	public Purchase(Date date, ProductEntry item) {
		this.date = date;
		this.item = item;
	}

	public static final class StatusCode {

		private StatusCode(int code) {
			this.code = code;
		}

		private final int code;

		@Override
		public boolean equals(Object o) {
			return o == this || null != o && o.getClass() == this.getClass() && ((StatusCode) o).code == code;
		}

		@Override
		public int hashCode() {
			return 31 * code;
		}

		public static final StatusCode FIRST = new StatusCode(23);
		public static final StatusCode SECOND = new StatusCode(543);
	}

	public static final class ProductEntry {
		public ProductEntry(String sku, StatusCode status) {
			this.sku = Preconditions.requireNonNull(sku);
			this.status = Preconditions.requireNonNull(status);
		}

		@Override
		public boolean equals(Object o) {
			return o == this || null != o && o.getClass() == getClass() && ObjectUtils.equal(((ProductEntry) o).getSku(), getSku()) && ObjectUtils.equal(((ProductEntry) o).getStatus(), getStatus());
		}

		@Override
		public int hashCode() {
			// Evaluates as (31 * skuHash * 31) + statusHash, which agrees with equals because both
			// use SKU and status; an overflow just wraps the int.
			return 31 * sku.hashCode() * 31 + status.hashCode();
		}

		private final String sku;

		public String getSku() {
			return sku;
		}

		public StatusCode getStatus() {
			return status;
		}

		private final StatusCode status;
	}
}
