/*
 * Platform whose flow never sells anything: launchPurchase only shows a toast, and dispose has
 * nothing to release. restore instead decides all entries at once, comparing the provider's own
 * signature hash with the hash of a configured key, which is decrypted first when a cipher is set,
 * and stores one marker per SKU. Its builder requires a key and a key provider but, unlike
 * BillingPlatform's, no cipher.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mirero.news.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public final class UnsupportedPlatform extends BasePlatform {
    private String key;
    private SignatureHashProvider keyProvider;

    private UnsupportedPlatform(Context context) {
        // The resolver stays null; this platform never consults one.
        super(63961292L, context, null, null);
    }

    @Deprecated
    public static UnsupportedPlatformBuilder create(Context context) {
        return new UnsupportedPlatformBuilder(context);
    }

    @Override
    public void queryPurchases(PlatformCallback flowCallback) {
        try {
            // A new flow is built on each call and handed to the callback synchronously, so
            // PlatformRegistry.purchase stops querying after this platform.
            PurchaseFlow flow = new PurchaseFlow() {

                @Override
                public List<Purchase.ProductEntry> getPurchases() {
                    return new ArrayList<>(items);
                }

                @Override
                public void launchPurchase(Activity activity, Purchase.ProductEntry pendingItem, FlowCallback callback) {
                    // The callback is never invoked, so a caller waiting on FlowCallback gets no
                    // result.
                    DialogUtils.showShortToast(activity, R.string.purchase_unsupported);
                }

                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }

                @Override
                public void dispose() {
                }

            };

            flowCallback.onFlow(flow);
        } catch (Exception exc) {
            Logger.error(exc);
        }
    }

    @Override
    public void restore() {
        if (!restored) {
            try {
                String signatureHash = keyProvider.getSignatureHash();
                // With a cipher set, the key is decrypted first, so it must be supplied in the
                // cipher's encrypted form.
                String keyHash = keyProvider.getSignatureHash(null == getCipher() ? key : getCipher().decrypt(key));

                // A null hash throws here and skips both loops, so no markers are written, yet
                // restored is still set below.
                Preconditions.requireNonNull(signatureHash);
                Preconditions.requireNonNull(keyHash);

                // A mismatch marks every entry "38OSLAK", and a match marks every entry with the
                // Cyrillic marker; no entry is judged on its own.
                if (!ObjectUtils.equal(signatureHash, keyHash)) {
                    for (Purchase.ProductEntry entry : items) {
                        store(entry.getSku(), "38OSLAK");
                    }
                } else {
                    for (Purchase.ProductEntry entry : items) {
                        store(entry.getSku(), "23\u0410\u0425\u0412");
                    }
                }
            } catch (Exception e) {
                Logger.error(e);
            }

            // Set even after a failure, so the check runs at most once per instance.
            restored = true;
        }
    }

    @Deprecated
    public static final class UnsupportedPlatformBuilder {
        private UnsupportedPlatform instance;
        private boolean built;

        public UnsupportedPlatformBuilder(Context context) {
            Preconditions.requireNonNull(context);

            instance = new UnsupportedPlatform(context);
            built = false;
        }

        private void ensureNotBuilt() {
            if (built) {
                throw new RuntimeException("Build already complete");
            }
        }

        public UnsupportedPlatformBuilder setKey(String key) {
            ensureNotBuilt();
            instance.key = key;
            return this;
        }

        public UnsupportedPlatformBuilder setCipher(StringCipher cipher) {
            ensureNotBuilt();
            instance.setCipher(cipher);
            return this;
        }

        public UnsupportedPlatformBuilder setKeyProvider(SignatureHashProvider provider) {
            ensureNotBuilt();
            instance.keyProvider = provider;
            return this;
        }

        public UnsupportedPlatformBuilder addItems(Purchase.ProductEntry... items) {
            ensureNotBuilt();
            if (null != items && items.length > 0) {
                Collections.addAll(instance.items, items);
            }
            return this;
        }

        /**
         * The cipher is not checked, so without one the key is used as given and markers are
         * stored unencrypted; a second build fails on the nulled instance.
         */
        public UnsupportedPlatform build() {
            this.built = true;

            Preconditions.requireNonNull(instance.items);
            Preconditions.requireNonNull(instance.key);
            Preconditions.requireNonNull(instance.keyProvider);

            UnsupportedPlatform result = instance;
            instance = null;
            return result;
        }
    }
}
