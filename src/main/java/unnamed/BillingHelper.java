/*
 * Drives Google Play in-app billing through the bound IInAppBillingService: startSetup binds and
 * checks support, and only after it succeeds are inventory queries and purchase flows allowed.
 * queryInventory pages through owned one-time items ("inapp") and, when supported, subscriptions
 * ("subs"), then optionally adds product details, turning any nonzero code into an
 * EntityException. A purchase starts in launchPurchaseFlow and ends when the hosting activity
 * forwards its result to handleActivityResult, which reports to the stored listener. The
 * setupDone, disposed and asyncInProgress flags gate these calls, and dispose unbinds and leaves
 * the helper unusable.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.mirero.utils.arhitecture.EntityException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Helper for Google Play in-app and subscription products.
 */
public class BillingHelper {
    /**
     * Holds the application context rather than the caller's context, so the helper does not keep
     * an activity alive; dispose sets it to null.
     */
    private Context context;

    /**
     * Assigned when the service connects and cleared on disconnect or dispose; the query and
     * purchase methods call it directly, so they depend on setup having completed.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;

    /**
     * setupDone becomes true only when the connection callback's first support check returns 0;
     * subscriptionsSupported records whether the second check also returned 0; disposed never goes
     * back to false.
     */
    private boolean setupDone = false;
    private boolean disposed = false;
    private boolean subscriptionsSupported = false;

    /**
     * Only one async operation runs at a time: startAsync throws while another is marked in
     * progress, and asyncOperation names that one in the message.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    private int requestCode;              // Used to check if result is from starting activity
    PurchaseListener purchaseListener;  // The listener registered on launchPurchaseFlow, which we have to call back when
    // the purchase finishes
    private Purchase.StatusCode purchaseType;   // The item type of the current purchase flow

    public BillingHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Assertion
     *
     * @throws IllegalStateException
     */
    private void checkNotDisposed() {
        if (this.disposed) throw new IllegalStateException("Helper was disposed of, so it cannot be used.");
    }

    /**
     * Reads RESPONSE_CODE from the intent's extras: an absent value gives 0, an Integer is
     * returned as is, a Long is narrowed to int (5L gives 5), and any other type throws
     * RuntimeException.
     */
    int getResponseCode(Intent data) {
        Object code = data.getExtras().get("RESPONSE_CODE");
        if (code == null) return 0;
        else if (code instanceof Integer) return (Integer) code;
        else if (code instanceof Long) return (int) (long) (Long) code;
        else throw new RuntimeException("Unexpected type" + code.getClass().getName());
    }

    /**
     * Parses out RESPONSE_CODE. If Bundle has no RESPONSE_CODE, we default to 0.
     */
    int getResponseCode(Bundle extras) {
        Object code = extras.get("RESPONSE_CODE");

        if (code == null) return 0;
        else if (code instanceof Integer) return (Integer) code;
        else if (code instanceof Long) return (int) (long) (Long) code;
        else throw new RuntimeException("Unexpected type" + code.getClass().getName());
    }

    /**
     * Builds the SKU list from every owned SKU of this status plus each expected SKU not already
     * in it, so owned [a, b] and expected [b, c] query [a, b, c]. It depends on queryPurchases
     * having filled destination first, and returns 0 without calling the service when the list is
     * empty. Each returned JSON string becomes one SkuDetails keyed by product id, replacing any
     * earlier entry for that id.
     */
    int addSkuDetails(Purchase.StatusCode status, Inventory destination, List<String> expectedSkus) throws RemoteException, JSONException {
        ArrayList<String> all = new ArrayList<>();
        all.addAll(destination.getAllOwnedSkus(status));
        if (expectedSkus != null) {
            for (String s : expectedSkus)
                if (!all.contains(s)) all.add(s);
        }

        if (CollectionUtils.isEmpty(all)) return 0;

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", all);
        Bundle skuDetails = this.service.getSkuDetails(3, this.context.getPackageName(), ItemTypeNames.toItemType(status), querySkus);

        if (!skuDetails.containsKey("DETAILS_LIST")) {
            int statusCode = getResponseCode(skuDetails);
            if (statusCode != 0) {
                return statusCode;
            } else {
                // neither an error nor a detail list was returned
                return -102;
            }
        } else {
            List<String> resultList = CollectionUtils.nullToEmpty(skuDetails.getStringArrayList("DETAILS_LIST"));

            for (String s : resultList) {
                SkuDetails sku = new SkuDetails(s, status);
                destination.addSkuDetails(sku);
            }
            return 0;
        }
    }

    /**
     * Fetches owned purchases page by page: the first request sends a null token, each later one
     * sends the INAPP_CONTINUATION_TOKEN from the previous page, and the loop ends when that token
     * is blank. A nonzero response code is returned at once, leaving purchases from earlier pages
     * already in dest; a page missing any of the three lists returns -102.
     */
    int queryPurchases(Inventory dest, Purchase.StatusCode status) throws RemoteException, JSONException {
        String token = null;

        do {
            Bundle ownedItems = this.service.getPurchases(3, this.context.getPackageName(), ItemTypeNames.toItemType(status), token);

            int response = getResponseCode(ownedItems);

            if (response != 0) {
                return response;
            }

            if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") && ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") && ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                List<String> ownedSkus = CollectionUtils.nullToEmpty(ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
                List<String> purchaseDataList = CollectionUtils.nullToEmpty(ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
                List<String> signatureList = CollectionUtils.nullToEmpty(ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));

                // The three lists are read in parallel by index, bounded by the purchase data
                // list; each purchase is keyed in the inventory by its product id, and a malformed
                // purchase JSON throws JSONException out of the whole query.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = (String) ownedSkus.get(i);

                    Purchase2 purchase = new Purchase2(purchaseData, status, signature);

                    dest.addPurchase(purchase);
                }

                token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } else {
                return -102;
            }
        } while (!StringUtils.isBlank(token));

        return 0;
    }


    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws EntityException {
        return queryInventory(querySkuDetails, moreSkus, null);
    }

    /**
     * Queries the inventory.  This will query all owned items from the server, as well as
     * information on additional skus, if specified.  This method may block or take long to execute.
     * Do not call from a UI thread. For that, use the non-blocking version queryInventoryAsync.
     *
     * @param querySkuDetails if true, SKU details (price, description, etc) will be queried as well
     *                        as purchase information.
     * @param moreSkus        additional SKUs to query information on, regardless of ownership, for both
     *                        in-app and subscription items.  Ignored if null or if querySkuDetails is false.
     * @param moreSubsSkus    not used.
     * @throws EntityException
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus, List<String> moreSubsSkus) throws EntityException {
        checkNotDisposed();
        checkSetupDone("qi");

        try {
            Inventory inventory = new Inventory();

            int statusCode;
            // One-time items are queried first; subscriptions are queried only if setup found them
            // supported, so without that support the inventory holds only "inapp" data.
            statusCode = queryPurchases(inventory, Purchase.StatusCode.FIRST);

            if (statusCode != 0) throw new EntityException(statusCode);
            if (querySkuDetails) {
                statusCode = addSkuDetails(Purchase.StatusCode.FIRST, inventory, moreSkus);
                if (statusCode != 0) throw new EntityException(statusCode);
            }

            if (this.subscriptionsSupported) {
                statusCode = queryPurchases(inventory, Purchase.StatusCode.SECOND);
                if (statusCode != 0) throw new EntityException(statusCode);
                if (querySkuDetails) {
                    statusCode = addSkuDetails(Purchase.StatusCode.SECOND, inventory, moreSkus);
                    if (statusCode != 0) throw new EntityException(statusCode);
                }
            }
            return inventory;
        } catch (RemoteException e) {
            // A failed service call surfaces as -301 and unparsable JSON as -102, each wrapped
            // together with its cause.
            throw new EntityException(e, -301);
        } catch (JSONException e) {
            throw new EntityException(e, -102);
        }
    }

    /**
     * Can be called more than once: unbinding runs only while the connection and context are still
     * set, and an unbind failure is logged rather than thrown. Afterwards every method that calls
     * checkNotDisposed throws IllegalStateException.
     */
    public void dispose() {
        this.setupDone = false;
        if (this.serviceConnection != null && this.context != null)
            try {
                this.context.unbindService(this.serviceConnection);
            } catch (Exception e) {
                Logger.error("on unbinding from service error", e);
            }

        this.disposed = true;
        this.context = null;
        this.serviceConnection = null;
        this.service = null;
        this.purchaseListener = null;
    }

    /**
     * Starts one purchase: it claims the single async slot, rejects a subscription with -3059 when
     * setup found subscriptions unsupported, and otherwise asks the service for a buy intent. On
     * any early failure it frees the slot and calls the listener with a null purchase; on success
     * it stores the request code, listener and item type and launches the intent, leaving the slot
     * held until handleActivityResult ends it.
     */
    public void launchPurchaseFlow(Activity activity, Purchase.ProductEntry sku, int requestCode, PurchaseListener listener, String payload) {
        Preconditions.requireNonNull(listener);
        checkNotDisposed();
        checkSetupDone("buy");

        startAsync("buy");
        int statusCode;
        if (Purchase.StatusCode.SECOND.equals(sku.getStatus()) && !this.subscriptionsSupported) {
            statusCode = -3059;
            endAsync();
            listener.onPurchaseFinished(new BillingResult(statusCode), null);
        } else {
            Bundle buyIntentBundle;
            try {
                buyIntentBundle = this.service.getBuyIntent(3, this.context.getPackageName(), sku.getSku(), ItemTypeNames.toItemType(sku.getStatus()), payload);
                int responseCode = this.getResponseCode(buyIntentBundle);
                if (responseCode != 0) {
                    this.endAsync();
                    listener.onPurchaseFinished(new BillingResult(responseCode), null);
                } else {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // These fields must be set before the intent starts, because
                    // handleActivityResult reads them when the activity result comes back.
                    this.requestCode = requestCode;
                    this.purchaseListener = listener;
                    this.purchaseType = sku.getStatus();

                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                }
            } catch (IntentSender.SendIntentException e) {
                // An intent that cannot be sent gives -1001 and a failed service call gives -301;
                // both release the async slot before the listener runs.
                this.endAsync();
                listener.onPurchaseFinished(new BillingResult(-1001), null);
            } catch (RemoteException e) {
                this.endAsync();
                listener.onPurchaseFinished(new BillingResult(-301), null);
            }
        }
    }

    /**
     * Runs the query on the calling thread, with SKU details and no extra SKUs, because
     * managedBilling is passed as true.
     */
    public void queryInventoryAsync(InventoryListener listener) {
        queryInventoryAsync(true, true, null, listener);
    }

    /**
     * Start up async billing service. This should be called as early as possible so that we can
     * have the service ready when user requests an async operation like reconcile inventory.
     * <p>
     * Upon completion, we notify listener.
     *
     * @throws IllegalStateException
     */
    public void startSetup(SetupListener listener) {
        this.checkNotDisposed();
        if (this.setupDone) throw new IllegalStateException("is already set up.");

        Preconditions.requireNonNull(listener);
        // null: pending, true: connected, false: timed out
        final Boolean[] onUiThread = new Boolean[1];

        // Whichever of this callback and the timeout thread first moves the shared flag off null,
        // under its lock, is the one that reports to the listener; a connection arriving after the
        // timeout returns without assigning the service.
        this.serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                synchronized (onUiThread) {
                    if (onUiThread[0] != null && !onUiThread[0]) return;
                    onUiThread[0] = true;
                }

                // If the helper was disposed before the connection arrives, the connection is
                // ignored and the listener is never called from here.
                if (!disposed) {
                    BillingHelper.this.service = IInAppBillingService.Stub.asInterface(service);
                    String packageName = BillingHelper.this.context.getPackageName();

                    try {
                        int response = BillingHelper.this.service.isBillingSupported(3, packageName, ItemTypeNames.toItemType(Purchase.StatusCode.FIRST));
                        // When one-time billing is unsupported, its code goes to the listener and
                        // setupDone stays false, so later queries and purchases throw.
                        if (response != 0) {
                            listener.onSetupFinished((new BillingResult(response)));
                            BillingHelper.this.subscriptionsSupported = false;
                            return;
                        }

                        // Subscription support is optional: a nonzero code here only clears
                        // subscriptionsSupported, and setup still reports 0.
                        response = BillingHelper.this.service.isBillingSupported(3, packageName, ItemTypeNames.toItemType(Purchase.StatusCode.SECOND));
                        if (response == 0) {
                            BillingHelper.this.subscriptionsSupported = true;
                        } else {
                            BillingHelper.this.subscriptionsSupported = false;
                        }

                        BillingHelper.this.setupDone = true;
                        listener.onSetupFinished((new BillingResult(0)));
                    } catch (Exception e) {
                        // Any failure while checking support, including a RemoteException, reports
                        // -301 and leaves setupDone false.
                        Logger.error(e);
                        listener.onSetupFinished((new BillingResult(-301)));
                    }
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                // Clears only the service reference; setupDone keeps its value.
                BillingHelper.this.service = null;
            }
        };

        // The intent names the Play Store package explicitly; if no service resolves it, the
        // listener gets 3 at once and no timeout thread is started.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        PackageManager packageManager = this.context.getPackageManager();
        List<ResolveInfo> intentServices = packageManager.queryIntentServices(serviceIntent, 0);

        if (!CollectionUtils.isEmpty(intentServices)) this.context.bindService(serviceIntent, this.serviceConnection, 1);
        else {
            listener.onSetupFinished((new BillingResult(3)));
            return;
        }

        (new Thread() {
            // Waits 2000 ms; if no connection has claimed the flag by then, it marks setup as
            // timed out and reports 3 from this background thread. An interrupted sleep is logged
            // and the check simply runs early.
            public void run() {
                try {
                    this.sleep(2000L);
                } catch (Exception e) {
                    Logger.error(e);
                }

                synchronized (onUiThread) {
                    if (onUiThread[0] == null) {
                        onUiThread[0] = false;
                        listener.onSetupFinished(new BillingResult(3));
                    }
                }
            }
        }).start();

    }

    /**
     * Assertion
     *
     * @throws IllegalStateException
     */
    void checkSetupDone(String operation) {
        if (!this.setupDone) {
            Logger.warn("Illegal state for operation (" + operation + "): is not set up.");
            throw new IllegalStateException("is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Queries the inventory and reports the result to the listener.
     *
     * @param managedBilling  if true, the query runs on the calling thread; otherwise on a background
     *                        thread with the result posted back to the calling thread.
     * @param querySkuDetails if true, SKU details will be queried as well.
     */
    public void queryInventoryAsync(final boolean managedBilling, final boolean querySkuDetails, final List<String> moreSkus, final InventoryListener refreshFinishedListener) {
        this.checkNotDisposed();
        this.checkSetupDone("i");
        // The background path takes the async slot, so it throws while a purchase or another
        // background refresh is in progress; the calling-thread path leaves the slot alone.
        if (!managedBilling) {
            this.startAsync("refresh i");
            // Created on the calling thread, so the result is posted back to that thread's Looper;
            // the calling thread must therefore have one.
            final Handler handler = new Handler();
            (new Thread(new Runnable() {
                public void run() {
                    Inventory inventory = null;
                    BillingResult result = new BillingResult(0);

                    try {
                        inventory = queryInventory(querySkuDetails, moreSkus);
                    } catch (EntityException e) {
                        result = new BillingResult((Integer) e.getPayload());
                    }

                    // The slot is freed before delivery, and the listener is skipped if the helper
                    // was disposed in the meantime; after a failure it receives a null inventory.
                    endAsync();
                    if (!disposed && refreshFinishedListener != null) {
                        final BillingResult resultCopy = result;
                        final Inventory inventoryCopy = inventory;
                        handler.post(new Runnable() {
                            public void run() {
                                refreshFinishedListener.onQueryInventoryFinished(resultCopy, inventoryCopy);
                            }
                        });
                    }
                }
            })).start();
        } else {
            Inventory inventory = null;
            BillingResult result = new BillingResult(0);

            try {
                inventory = this.queryInventory(querySkuDetails, moreSkus);
            } catch (EntityException e) {
                result = new BillingResult((Integer) e.getPayload());
            }

            if (!this.disposed && refreshFinishedListener != null)
                refreshFinishedListener.onQueryInventoryFinished(result, inventory);
        }

    }

    /**
     * <p>MUST be called by the activity that wants to support in-app products from
     * <code>Activity.onActivityResult</code>, so that we have a chance to handle the activity
     * result and pass it back to the original listener (if it's a purchase flow). If the activity
     * result is not handled by In-app Billing, do nothing.</p>
     *
     * @return true if the result has been handled by In-app Billing
     * @throws IllegalStateException
     */
    public boolean handleActivityResult(int requestCode, int responseCode, Intent data) {
        // Results with other request codes are left to the caller; a matching code ends the async
        // slot even when the purchase failed.
        if (requestCode != this.requestCode) return false;

        checkNotDisposed();
        checkSetupDone("handleResult");
        endAsync();

        // A missing result intent is reported as -102.
        if (data == null) {
            BillingResult result = new BillingResult(-102);
            if (this.purchaseListener != null)
                this.purchaseListener.onPurchaseFinished(result, null);

            return true;
        }

        int billingResponseCode = getResponseCode(data);
        String userData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String userDataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Success needs both RESULT_OK and a billing code of 0; the purchase is then parsed using
        // the item type saved when the flow began.
        if (responseCode == Activity.RESULT_OK && billingResponseCode == 0) {
            if (userData != null && userDataSignature != null) {
                Purchase2 purchase = null;

                try {
                    purchase = new Purchase2(userData, purchaseType, userDataSignature);
                } catch (JSONException e) {
                    Logger.error(e);
                    BillingResult result = new BillingResult(-102);
                    if (this.purchaseListener != null)
                        this.purchaseListener.onPurchaseFinished(result, null);


                    return true;
                }

                if (this.purchaseListener != null)
                    this.purchaseListener.onPurchaseFinished(new BillingResult(0), purchase);


            } else {
                // An otherwise successful result lacking purchase data or signature is reported as
                // 800.
                BillingResult result = new BillingResult(800);
                if (this.purchaseListener != null)
                    this.purchaseListener.onPurchaseFinished(result, null);

                return true;
            }
        } else if (responseCode == Activity.RESULT_OK) {
            // RESULT_OK with a nonzero billing code passes that billing code to the listener
            // unchanged.
            if (this.purchaseListener != null) {
                BillingResult result = new BillingResult(billingResponseCode);
                this.purchaseListener.onPurchaseFinished(result, null);
            }
        } else {
            BillingResult result;
            // A cancelled activity maps to -920 and any other activity result to -403, whatever
            // the billing code says.
            if (responseCode == Activity.RESULT_CANCELED) {
                result = new BillingResult(-920);
                if (this.purchaseListener != null)
                    this.purchaseListener.onPurchaseFinished(result, null);


            } else {
                result = new BillingResult(-403);
                if (this.purchaseListener != null)
                    this.purchaseListener.onPurchaseFinished(result, null);

            }
        }

        return true;
    }

    /**
     * Marks end of an async operation.
     */
    void endAsync() {
        // Does not check that an operation was running, so a second call just leaves the same
        // cleared state.
        this.asyncOperation = "";
        this.asyncInProgress = false;
    }

    void startAsync(String operation) {
        if (this.asyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation(" + this.asyncOperation + ") is in progress.");
        else {
            this.asyncOperation = operation;
            this.asyncInProgress = true;
        }
    }

    public interface PurchaseListener {
        /**
         * Called when a purchase is completed.
         *
         * @param result   The result of the purchase.
         * @param purchase The purchase information (null if purchase failed)
         */
        void onPurchaseFinished(BillingResult result, Purchase2 purchase);
    }

    public interface SetupListener {
        /**
         * Called to notify that setup is complete.
         *
         * @param result The result of the setup process.
         */
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        /**
         * Called to notify that an inventory query operation completed.
         *
         * @param result    The result of the operation.
         * @param inventory The inventory.
         */
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }


}
