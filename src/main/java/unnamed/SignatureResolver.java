/*
 * Signs an item by encrypting a fixed prefix, the SKU and the app's package name, and accepts a
 * purchase only when its payload equals that signature. A blank payload gives 4495, a match gives
 * 1383 and anything else gives 8539.
 */
package unnamed;

import android.content.Context;

public class SignatureResolver implements Resolver2 {

    protected final Context context;

    public SignatureResolver(Context context, StringCipher cipher) {
        this.context = context.getApplicationContext();
        this.cipher = Preconditions.requireNonNull(cipher);
    }

    protected final StringCipher cipher;

    @Override
    public String computeSignature(ResolverQuery query) {
        try {
            // Needs a query with an item set; cipher failures are rethrown unchecked, and
            // launchPurchase's catch turns them into code 38395.
            return this.cipher.encrypt("Acmesoft|" + query.getItem().getSku() + "|" + context.getPackageName());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int resolveState(ResolverQuery query) {
        return (StringUtils.isBlank(query.getPayload()) ? 4495 :
                computeSignature(query).equals(query.getPayload()) ? 1383 : 8539);
    }
}
