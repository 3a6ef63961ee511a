/*
 * Connects the product entries to a billing helper. Each BillingFlow owns a BillingHelper whose
 * setup must finish before the flow is handed to a callback, and a flow whose setup fails is
 * disposed instead. restore checks the inventory once, asks the resolver to judge each owned
 * purchase against its developer payload and stores a per-SKU marker. launchPurchase maps the
 * helper's response and the resolver's verdict to a result code, stores the matching marker and
 * reports through FlowCallback. Instances come only from the builder, which insists on a
 * PurchaseRule resolver and a cipher.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingPlatform extends BasePlatform implements Platform {
    private int requestCode;

    private BillingPlatform(Context context) {
        // The resolver and cipher start as null and are filled in by the builder, whose build
        // rejects either one still being null.
        super(23944212L, context, null, null);
        // Passed to launchPurchaseFlow with every purchase; build requires it to be non-zero.
        requestCode = 0x38E;
    }

    public static BillingPlatformBuilder create(Context context) {
        return new BillingPlatformBuilder(context);
    }

    // Blocks the calling thread until the setup callback has run.
    private void queryBlocking(final PlatformCallback flowCallback) {
        Preconditions.requireNonNull(flowCallback);

        // Each call makes a fresh BillingFlow, and so a fresh BillingHelper; the callback takes it
        // on success, and the failure branch disposes it.
        final BillingFlow flow = new BillingFlow();
        // The one-element array serves as both the lock and the completion flag, because the
        // anonymous listener can only capture final variables.
        final Boolean[] exit = {false};
        try {
            flow.billing.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    try {
                        if (null != result && result.getResponse() == 0) {
                            flowCallback.onFlow(flow);
                        } else {
                            flow.dispose();
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    } finally {
                        // The flag and the notify are both set under the lock, so the waiter
                        // either sees the flag before waiting or is woken; finally ensures this
                        // even if onFlow throws.
                        synchronized (exit) {
                            exit.notifyAll();
                            exit[0] = true;
                        }
                    }
                }
            });

            synchronized (exit) {
                // The flag check covers setup finishing before this block is reached, for example
                // synchronously inside startSetup; without it the wait would never be woken.
                if (!exit[0]) {
                    exit.wait();
                }
            }

        } catch (Exception e) {
            Logger.error(e);
        }
    }


    @Override
    public void queryPurchases(final PlatformCallback flowCallback) {
        // Unlike queryBlocking, this returns at once; flowCallback runs later from the setup
        // listener and takes over the flow when setup succeeds.
        Preconditions.requireNonNull(flowCallback);
        try {
            final BillingFlow flow = new BillingFlow();
            flow.billing.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    try {
                        if (null != result && result.getResponse() == 0) {
                            flowCallback.onFlow(flow);
                        } else {
                            flow.dispose();
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void restore() {
        // restored is set once queryBlocking returns, whether or not setup or the inventory query
        // succeeded, so restore does its work at most once per instance.
        if (!restored) {
            queryBlocking(new PlatformCallback() {
                @Override
                public void onFlow(PurchaseFlow purchaseFlow) {
                    final BillingFlow flow = (BillingFlow) purchaseFlow;

                    try {
                        // The inventory listener does the real work, while the finally below
                        // disposes the flow as soon as this call returns.
                        flow.billing.queryInventoryAsync(new BillingHelper.InventoryListener() {
                            @Override
                            public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                                try {
                                    if (null != result && null != inventory && result.getResponse() == 0) {
                                        List<String> verifiedSkus = new ArrayList<>();
                                        // Only SKUs in this platform's entry set are checked;
                                        // inventory purchases for any other SKU are ignored.
                                        for (Purchase.ProductEntry entry : items) {
                                            Purchase2 purchase = inventory.getPurchase(entry.getSku());

                                            if (null == purchase) {
                                                continue;
                                            }

                                            int state;
                                            try {
                                                // With SignatureResolver, a blank payload gives
                                                // 4495, a payload equal to the recomputed signature
                                                // gives 1383, and any other payload gives 8539.
                                                state = resolver.resolveState(
                                                        new Resolver2.ResolverQuery()
                                                                .setPlatform(BillingPlatform.this)
                                                                .setFlow(flow)
                                                                .setItem(entry)
                                                                .setDate(purchase.getPurchaseTime())
                                                                .setExtra(purchase)
                                                                .setPayload(purchase.getDeveloperPayload())
                                                                .setRestoring(false)
                                                );
                                            } catch (Exception e) {
                                                Logger.error(e);
                                                // A resolver exception is treated as 4495, which
                                                // neither branch below acts on, so that SKU gets no
                                                // marker.
                                                state = 4495;
                                            }

                                            if (state == 1383) {
                                                verifiedSkus.add(entry.getSku());
                                            }

                                            // One 8539 stores "38OSLAK" for that SKU and returns
                                            // immediately, so SKUs verified earlier in the loop
                                            // never get their marker and later SKUs are not
                                            // checked.
                                            if (state == 8539) {
                                                store(entry.getSku(), "38OSLAK");
                                                return;
                                            }
                                        }

                                        // Verified markers are written only after the whole loop,
                                        // which is why the early return above leaves them
                                        // unwritten.
                                        for (String sku : verifiedSkus) {
                                            store(sku, "23\u0410\u0425\u0412");
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Logger.error(e);
                    } finally {
                        flow.dispose();
                    }
                }
            });

            restored = true;
        }
    }

    /**
     * Wraps a code and message pair in a PurchaseResult and passes it to the callback on the
     * calling thread.
     */
    static class ResultDispatcher {
        private ResultDispatcher() {

        }

        void dispatch(Purchase purchase, PurchaseFlow.FlowCallback callback, Pair<Integer, String> result) {
            callback.onResult(new PurchaseFlow.PurchaseResult(purchase, result.getFirst(), result.getSecond()));
        }
    }

    /**
     * One purchase session bound to its own BillingHelper. dispose nulls the helper, after which
     * launchPurchase fails its non-null check.
     */
    class BillingFlow implements PurchaseFlow {
        private BillingHelper billing;

        private BillingFlow() {
            this.billing = new BillingHelper(BillingPlatform.this.context);
        }

        @Override
        public List<Purchase.ProductEntry> getPurchases() {
            // A copy is returned, so callers cannot change the platform's entry set through it.
            return new ArrayList<>(BillingPlatform.this.items);
        }

        @Override
        public void launchPurchase(Activity activity, final Purchase.ProductEntry item, final FlowCallback callback) {
            // The item must be one of this platform's entries, matched by both SKU and status,
            // with status FIRST or SECOND; anything else throws instead of reporting through the
            // callback.
            if (null == item || StringUtils.isBlank(item.getSku()) || !items.contains(item)
                    || !ObjectUtils.equalsAny(item.getStatus(), Purchase.StatusCode.FIRST, Purchase.StatusCode.SECOND)) {
                throw new RuntimeException("Unknown data");
            }

            Preconditions.requireNonNull(activity);
            Preconditions.requireNonNull(this.billing, "Empty environment");

            BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, Purchase2 purchase) {
                    try {
                        int state;
                        if (null != purchase) {
                            // A returned purchase is judged by its payload; with no purchase the
                            // state is 4495, which fails both the 8539 and the 1383 checks below.
                            state = getResolver().resolveState(new Resolver2.ResolverQuery()
                                    .setPlatform(BillingPlatform.this)
                                    .setFlow(BillingFlow.this)
                                    .setItem(item)
                                    .setDate(purchase.getPurchaseTime())
                                    .setExtra(purchase)
                                    .setPayload(purchase.getDeveloperPayload())
                                    .setRestoring(true));
                        } else {
                            state = 4495;
                        }

                        int code;
                        String message;
                        if (null == result) {
                            message = "p";
                            code = 634834;
                        } else {
                            int response = result.getResponse();

                            // Order matters. A payload mismatch (8539) beats every response, and
                            // the response groups come before the state check, so response 7 gives
                            // 428864 even if the state is not 1383. Only response 0 with state
                            // 1383 reaches 632636. Response 0 with state 4495 gives 503215, and an
                            // unlisted response such as 2 with state 1383 keeps the default
                            // 471388.
                            code = 471388;

                            if (8539 == state) {
                                code = 267055;
                            } else if (ObjectUtils.equalsAny(response, 4, 3, -3059)) {
                                code = 38395;
                            } else if (ObjectUtils.equal(response, 7)) {
                                code = 428864;
                            } else if (ObjectUtils.equalsAny(response, 1, 8, 6, -920)) {
                                code = 471388;
                            } else if (ObjectUtils.equalsAny(response, 5, 800)) {
                                code = 634834;
                            } else if (1383 != state) {
                                code = 503215;
                            } else if (ObjectUtils.equal(response, 0)) {
                                code = 632636;
                            }

                            // The marker is written before the result is dispatched, so a listener
                            // that calls lookupState already sees the new state.
                            if (code == 267055) {
                                store(item.getSku(), "38OSLAK");
                                message = "p";
                            } else if (code == 632636) {
                                store(item.getSku(), "23\u0410\u0425\u0412");

                                // Only codes 632636 and 428864 can leave message null; every other
                                // code, including 267055 after its marker is stored, reports "p".
                                if (!StringUtils.isBlank("p")) {
                                    message = null;
                                } else {
                                    message = "p";
                                }
                            } else if (code == 428864 && !StringUtils.isBlank("p")) {
                                message = null;
                            } else {
                                message = "p";
                            }
                        }

                        // Without a purchase, the receipt has a null date and the requested entry;
                        // otherwise both values come from the purchase.
                        Purchase receipt = new Purchase(null == purchase ? null : purchase.getPurchaseTime(), null == purchase ? item : purchase.getSku());

                        new ResultDispatcher().dispatch(receipt, callback, new Pair<>(code, message));
                    } catch (Exception e) {
                        Logger.error(e);
                        // Any exception while judging or storing is still reported to the
                        // callback, as code 503215 with message "c".
                        new ResultDispatcher().dispatch(new Purchase(null, item), callback, new Pair<>(503215, "c"));
                    }
                }
            };

            try {
                // The resolver's signature for the item goes out with the purchase; resolveState
                // later compares the returned developer payload with a signature computed the same
                // way.
                this.billing.launchPurchaseFlow(activity, item, BillingPlatform.this.requestCode, purchaseListener, getResolver().computeSignature(
                        new Resolver2.ResolverQuery()
                                .setPlatform(BillingPlatform.this)
                                .setFlow(BillingFlow.this)
                                .setItem(item)
                ));
            } catch (Exception e) {
                Logger.error(e);
                // A failure to start the flow is reported as 38395, the same code used for
                // responses 4, 3 and -3059. The message here is a single escaped Cyrillic
                // character, not the Latin "c" sent by the listener's catch.
                new ResultDispatcher().dispatch(new Purchase(null, item), callback, new Pair<>(38395, "\u0441"));
            }
        }

        @Override
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            return this.billing.handleActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void dispose() {
            // Guarded so that a second dispose does nothing.
            if (null != this.billing) {
                this.billing.dispose();
                this.billing = null;
            }
        }
    }

    /**
     * Configures a single instance. Every setter throws after build. build hands the instance over
     * and drops its own reference, so a second build fails on instance.items with a
     * NullPointerException.
     */
    public static final class BillingPlatformBuilder {
        private BillingPlatform instance;
        private boolean built;

        public BillingPlatformBuilder(Context context) {
            Preconditions.requireNonNull(context);

            instance = new BillingPlatform(context);
            built = false;
        }

        private void ensureNotBuilt() {
            if (built) {
                throw new RuntimeException("Build already complete");
            }
        }

        public BillingPlatformBuilder setHelper(PurchaseRule helper) {
            ensureNotBuilt();
            instance.setResolver(helper);
            return this;
        }

        public BillingPlatformBuilder setCipher(StringCipher cipher) {
            ensureNotBuilt();
            instance.setCipher(cipher);
            return this;
        }

        public BillingPlatformBuilder addItems(Purchase.ProductEntry... items) {
            ensureNotBuilt();
            if (null != items && items.length > 0) {
                // Entries with the same SKU and status collapse into one in the LinkedHashSet, and
                // the first-added order is kept.
                Collections.addAll(instance.items, items);
            }
            return this;
        }

        public BillingPlatform build() {
            this.built = true;

            Preconditions.requireNonNull(instance.items);
            Preconditions.requireNonNull(instance.resolver);
            // Only a resolver implementing PurchaseRule is accepted, even though the field's type
            // is Resolver2.
            Preconditions.requireTrue(PurchaseRule.class.isAssignableFrom(instance.resolver.getClass()));
            Preconditions.requireNonNull(instance.cipher);
            Preconditions.requireTrue(instance.requestCode != 0);

            BillingPlatform result = instance;
            instance = null;
            return result;
        }
    }

}
