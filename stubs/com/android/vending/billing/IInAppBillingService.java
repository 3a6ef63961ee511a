// Stand-in for Google Play's In-app Billing v3 service interface (the IInAppBillingService AIDL that the Play Store
// app serves), which cannot be had here. Only the members BillingHelper calls. The stand-in service (StandIn) answers
// "not paid": billing supported, no purchases, no SKU details, and a buy request that does not complete.
// Nothing in the app sets it to paid; tests may set StandIn.paid, and even then it cannot sign a purchase validly.
package com.android.vending.billing;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import java.util.ArrayList;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder obj) {
            return obj instanceof IInAppBillingService ? (IInAppBillingService) obj : null;
        }
    }

    /**
     * The stand-in service bound for the Play billing intent.
     */
    final class StandIn extends Stub {
        public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
        public static final String PLAY_PACKAGE = "com.android.vending";

        /**
         * For tests only: true lets a buy request complete and lists what was bought. Defaults to unpaid.
         */
        public static volatile boolean paid = false;

        private final Context context;
        private final ArrayList<String> skus = new ArrayList<>();
        private final ArrayList<String> data = new ArrayList<>();
        private final ArrayList<String> signatures = new ArrayList<>();

        public StandIn(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Under Robolectric, offers this stand-in for the Play billing bind intent (the store's part), so that
         * BillingHelper finds the service and its bind connects. Robolectric is reached by reflection, since it is
         * not on the app's class path.
         */
        public static void offer(Context context) {
            Application app = (Application) context.getApplicationContext();
            Intent intent = new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE);
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = PLAY_PACKAGE;
            info.serviceInfo.name = PLAY_PACKAGE + ".billing.InAppBillingService";
            try {
                Class<?> shadows = Class.forName("org.robolectric.Shadows");
                Object shadowApp = shadows.getMethod("shadowOf", Application.class).invoke(null, app);
                // connects within bindService, as a bound Play Store answers before BillingHelper's 2 s timeout
                shadowApp.getClass().getMethod("setBindServiceCallsOnServiceConnectedDirectly", boolean.class)
                        .invoke(shadowApp, true);
                shadowApp.getClass().getMethod("setComponentNameAndServiceForBindServiceForIntent",
                        Intent.class, ComponentName.class, IBinder.class)
                        .invoke(shadowApp, intent, new ComponentName(PLAY_PACKAGE, info.serviceInfo.name), new StandIn(app));
                Object shadowPm = shadows.getMethod("shadowOf", PackageManager.class).invoke(null, app.getPackageManager());
                shadowPm.getClass().getMethod("addResolveInfoForIntent", Intent.class, ResolveInfo.class)
                        .invoke(shadowPm, intent, info);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("The billing stand-in can only be offered under Robolectric", e);
            }
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        /**
         * Unpaid: answers 1 (user cancelled), so the buy does not complete. Paid: the BUY_INTENT carries the answer
         * the purchase screen would give: the purchase data and a signature, which the stand-in cannot make valid.
         */
        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            if (!paid) {
                result.putInt("RESPONSE_CODE", 1);
                return result;
            }
            String json = "{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":"
                    + System.currentTimeMillis() + ",\"purchaseState\":0,\"developerPayload\":\""
                    + (developerPayload == null ? "" : developerPayload.replace("\n", "\\n")) + "\",\"purchaseToken\":\"stand-in\"}";
            String signature = Base64.encodeToString("stand-in".getBytes(), Base64.NO_WRAP);
            skus.add(sku);
            data.add(json);
            signatures.add(signature);
            Intent answer = new Intent("com.android.vending.billing.PURCHASE").setPackage(PLAY_PACKAGE)
                    .putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", json)
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            boolean listed = paid && "inapp".equals(type);
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", listed ? new ArrayList<>(skus) : new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", listed ? new ArrayList<>(data) : new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", listed ? new ArrayList<>(signatures) : new ArrayList<String>());
            return result;
        }
    }
}
