/*
 * Chooses a purchase state code from a resolver query: the payload must be blank or equal the
 * computed signature before the purchase JSON and signature are checked by LicenseVerifier against
 * the product id.
 */
package unnamed;

import android.content.Context;

public class PurchaseRule extends SignatureResolver {
    protected final String productId;
    protected final LicenseVerifier validator;

    public PurchaseRule(Context context, StringCipher cipher, String productId) {
        super(context, cipher);
        this.productId = Preconditions.requireNonEmpty(productId);
        this.validator = new LicenseVerifier(true);
    }

    @Override
    public int resolveState(Resolver2.ResolverQuery query) {
        int state;

        // A blank payload while restoring returns 4495 before any verification; a blank payload
        // otherwise still goes to the verifier, where a result above 0 gives 1383 and anything
        // else 8539.
        if (StringUtils.isBlank(query.getPayload()) && BooleanUtils.isTrue(query.getRestoring())) {
            state = 4495;
        } else if (StringUtils.isBlank(query.getPayload()) || computeSignature(query).equals(query.getPayload())) {
            Purchase2 p = (Purchase2) query.getExtra();
            state = (validator.verify(p.getOriginalJson(), p.getSignature(), productId) > 0) ? 1383 : 8539;
        } else {
            state = 8539;
        }

        return state;
    }
}
