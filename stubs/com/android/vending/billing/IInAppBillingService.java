/*
 * Stand-in for the Play Store's in-app billing service (a host service that no registry serves and that does not
 * run here). It has the calls the app's IabHelper makes. asInterface takes a bound service that offers this
 * interface, and otherwise answers with the store stand-in below, which always answers unpaid: it lists the app's
 * products with their prices (store.json beside this file), but no item is owned, a purchase can't be made and
 * nothing can be consumed.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    final class Stub {
        private Stub() {
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Unpaid();
        }
    }

    /** The store stand-in: billing is there and lists the products, but the user owns nothing and can buy nothing. */
    final class Unpaid implements IInAppBillingService {
        static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return OK;
        }

        /** The listing's entries of this type among the ids asked for. */
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
            try (java.io.InputStream in = Unpaid.class.getResourceAsStream("store.json")) {
                org.json.JSONArray listing = new org.json.JSONArray(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
                for (int i = 0; i < listing.length(); i++) {
                    org.json.JSONObject item = listing.getJSONObject(i);
                    if (item.getString("type").equals(type) && asked != null && asked.contains(item.getString("productId"))) details.add(item.toString());
                }
            } catch (Exception e) {
                throw new IllegalStateException("the store's listing can't be read", e);
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", OK);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return b;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return b;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return ITEM_NOT_OWNED;
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
