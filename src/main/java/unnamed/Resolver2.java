/*
 * Pluggable judge for purchases. computeSignature produces the value sent with a purchase, and
 * resolveState compares a returned purchase against it to produce a numeric state. ResolverQuery
 * carries the context as a fluent builder: each setter returns the same query so calls can be
 * chained, and any field left unset stays null.
 */
package unnamed;

import java.util.Date;

public interface Resolver2 {
	String computeSignature(ResolverQuery query);

	int resolveState(ResolverQuery query);

	class ResolverQuery {
		private Platform platform;
		private PurchaseFlow flow;
		private Purchase.ProductEntry item;
		private String payload;

		private Date date;

		private Object extra;

		private Boolean restoring;

		public ResolverQuery() {
		}

		public Purchase.ProductEntry getItem() {
			return item;
		}

		public ResolverQuery setItem(Purchase.ProductEntry item) {
			this.item = item;
			return this;
		}

		public ResolverQuery setFlow(PurchaseFlow flow) {
			this.flow = flow;
			return this;
		}

		public ResolverQuery setPlatform(Platform platform) {
			this.platform = platform;
			return this;
		}

		public ResolverQuery setRestoring(Boolean restoring) {
			this.restoring = restoring;
			return this;
		}

		public ResolverQuery setExtra(Object extra) {
			this.extra = extra;
			return this;
		}

		public ResolverQuery setPayload(String payload) {
			this.payload = payload;
			return this;
		}

		public ResolverQuery setDate(Date date) {
			this.date = date;
			return this;
		}

		public Date getDate() {
			return date;
		}

		/**
		 * Unchecked cast: the caller picks T, so a wrong type fails with ClassCastException where
		 * the result is assigned, not here.
		 */
		public <T> T getExtra() {
			return (T) extra;
		}

		public String getPayload() {
			return payload;
		}

		public Boolean getRestoring() {
			return restoring;
		}
	}
}
