/*
 * Wraps a billing response code; any nonzero code counts as a failure, so only 0 means success.
 */
package unnamed;

/**
 * Represents the result of a billing operation.
 */
public final class BillingResult {
    private final int responseCode;
    private final boolean failure;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
        this.failure = this.responseCode != 0;
    }

    public int getResponse() {
        return this.responseCode;
    }
}
