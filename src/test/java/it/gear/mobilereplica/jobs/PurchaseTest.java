/*
 * Runs the newsstand on a tablet-sized Robolectric screen against a test billing service, the
 * nested Store, registered in place of the store's billing service. newsstandWith turns in-app
 * purchase on, gives the store the two subscription plan prices and binds its binder to the
 * billing bind intent, then builds the activity. Each test then reads DataHolder.mEdicolaProducts
 * or drives the UI. Because Store answers every buy request with response code 3, both the buy
 * path and the subscribe path end in a dialog carrying the text built by refusal().
 */
package it.gear.mobilereplica.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;

import it.gear.mobilereplica.AppTestSupport;
import it.gear.mobilereplica.Flags;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.SubscriptionActivity;
import it.gear.mobilereplica.utils.DataHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** With the store listing the newsstand's products, a purchasable product takes its store price,
 * a subscription offers the store's plans, and buying or subscribing ends unpaid with the store's refusal shown; a
 * product the store doesn't list is hidden, a purchase whose signature fails restores nothing, and without the store
 * only the free products stay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class PurchaseTest {
    /** The store as this test sets it: it lists these products with their prices, reports these purchases (signed
     * with a key that is not the app's), and sells nothing; or it is unavailable. */
    static final class Store implements IInAppBillingService {
        /**
         * Prices keyed by product id; getSkuDetails returns details only for ids present here, so
         * a product whose id is left out counts as one the store doesn't list.
         */
        final Map<String, String> prices = new HashMap<>();
        /**
         * Purchase records as JSON strings; getPurchases takes each one's product id from its
         * productId field.
         */
        final ArrayList<String> owned = new ArrayList<>();
        /**
         * When false, isBillingSupported returns 3 instead of 0, the code the refusal text reports
         * as Billing Unavailable.
         */
        boolean available = true;
        final Binder binder = new Binder();

        Store() {
            // Attaching this object under the interface's descriptor lets the billing interface's
            // local lookup on the binder return this object, so the app's calls reach these
            // methods directly.
            binder.attachInterface(this, DESCRIPTOR);
        }

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return available ? 0 : 3;
        }

        /**
         * For each id the app asks about, adds a JSON detail with productId and price, but only if
         * the id has a price; asking for guide and manual.month with only manual.month priced
         * yields one detail.
         */
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<>();
            try {
                for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                    if (prices.containsKey(sku)) details.add(new JSONObject().put("productId", sku).put("price", prices.get(sku)).toString());
                }
            } catch (Exception e) {
                // JSONObject.put throws the checked JSONException, so it is rethrown unchecked
                // here.
                throw new IllegalStateException(e);
            }
            Bundle b = new Bundle();
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle b = new Bundle();
            // No buy intent is returned, only response code 3, which the app reports as the
            // refusal that refusal() expects.
            b.putInt("RESPONSE_CODE", 3);
            return b;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle b = new Bundle();
            ArrayList<String> skus = new ArrayList<>(), signatures = new ArrayList<>();
            for (String data : owned) {
                // The regex keeps only the productId value; for
                // {"productId":"it.gear.mobilereplica.guide","orderId":...} it yields
                // it.gear.mobilereplica.guide.
                skus.add(data.replaceAll(".*\"productId\":\"([^\"]+)\".*", "$1"));
                // Every purchase gets the same fixed signature, which is not made with the app's
                // key.
                signatures.add("c2lnbmVkIGVsc2V3aGVyZQ==");
            }
            // Only an "inapp" query sees the owned purchases; any other type, such as
            // subscriptions, gets three empty lists, and the three inapp lists stay index-aligned.
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", "inapp".equals(type) ? skus : new ArrayList<String>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", "inapp".equals(type) ? new ArrayList<>(owned) : new ArrayList<String>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", "inapp".equals(type) ? signatures : new ArrayList<String>());
            return b;
        }

        public int consumePurchase(int apiVersion, String packageName, String token) {
            // Returns 8 rather than the success code 0.
            return 8;
        }

        public IBinder asBinder() {
            return binder;
        }
    }

    /**
     * Adds a price for the guide so the store lists it as purchasable, on top of the plans
     * newsstandWith adds.
     */
    private static MobileReplicaActivity newsstandWithStore() throws Exception {
        Store store = new Store();
        store.prices.put("it.gear.mobilereplica.guide", "EUR 2.99");
        return newsstandWith(store);
    }

    private static MobileReplicaActivity newsstandWith(Store store) throws Exception {
        // Turned on before the activity is built.
        Flags.on("enable_inapp_purchase");
        // Every store built here prices both subscription plans; the subscription test expects
        // these two strings on screen.
        store.prices.put("it.gear.mobilereplica.manual.month", "EUR 1.99");
        store.prices.put("it.gear.mobilereplica.manual.year", "EUR 19.99");
        // Robolectric hands store.binder to any bindService call whose intent matches this action
        // and package, so the app's billing connection reaches Store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store.binder);
        // Built last, after the flag and the binding are in place.
        return AppTestSupport.newsstand().get();
    }

    private static String refusal(android.app.Activity a) {
        // The localized cancel prefix, then the message for response code 3.
        return a.getString(R.string.inapp_purchase_canceled) + ": Unable to buy item (response: Billing Unavailable)";
    }

    @Test
    public void purchasableProductShowsTheStorePriceAndBuyingEndsUnpaid() throws Exception {
        MobileReplicaActivity a = newsstandWithStore();
        String price = null;
        // Takes the price of the product titled Field Guide; if none is found, price stays null
        // and the assertion below fails.
        for (int i = 0; i < DataHolder.mEdicolaProducts.size(); i++) {
            if ("Field Guide".equals(DataHolder.mEdicolaProducts.get(i).getProductTitle())) price = DataHolder.mEdicolaProducts.get(i).getPriceToShow();
        }
        assertEquals("EUR 2.99", price);
        // the button stands whole inside the card's details box, which the newsstand sizes to the cover
        View buy = AppTestSupport.byText(a.getWindow().getDecorView(), a.getString(R.string.purchase_btn));
        // The button must have a height and its bottom must not pass its parent's height.
        assertTrue(buy.getHeight() > 0 && buy.getBottom() <= ((View) buy.getParent()).getHeight());
        AppTestSupport.tap(a, R.string.purchase_btn);
        // Waits for the dialog opened by the refused purchase.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null, 10));
        assertNotNull(AppTestSupport.byText(AppTestSupport.dialog().getWindow().getDecorView(), refusal(a)));
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < DataHolder.mEdicolaProducts.size(); i++) titles.add(DataHolder.mEdicolaProducts.get(i).getProductTitle());
        return titles;
    }

    @Test
    public void aProductOwnedWithAForeignSignatureIsNotRestoredAndHiddenAsUnlisted() throws Exception {
        // The guide is owned but the store does not price it, since this test uses newsstandWith
        // rather than newsstandWithStore.
        Store store = new Store();
        store.owned.add(new JSONObject().put("productId", "it.gear.mobilereplica.guide").put("orderId", "GPA.1").put("purchaseTime", 1L)
                .put("purchaseToken", "t1").put("purchaseState", 0).toString());
        newsstandWith(store);
        // With the signature check failing, the guide is not restored, and as an unlisted product
        // it is hidden; the plans' product stays.
        assertFalse(titles().contains("Field Guide"));
        assertTrue(titles().contains("Service Manual"));
    }

    @Test
    public void withTheStoreUnavailableOnlyFreeProductsStay() throws Exception {
        Store store = new Store();
        // isBillingSupported now returns 3.
        store.available = false;
        newsstandWith(store);
        // The exact list, order included, of the products still shown.
        assertEquals(java.util.Arrays.asList("City Magazine", "City News", "Tram Map"), titles());
    }

    @Test
    public void subscriptionScreenOffersTheStoresPlansAndSubscribingEndsUnpaid() throws Exception {
        MobileReplicaActivity a = newsstandWithStore();
        AppTestSupport.tap(a, R.string.subscribe_btn);
        // resolveActivity checks where the started intent leads, whether or not it names a class.
        Intent start = shadowOf(a).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), a.getPackageManager().resolveActivity(start, 0).activityInfo.name);
        // Robolectric records the start without launching it, so the screen is built from the same
        // intent.
        SubscriptionActivity plans = Robolectric.buildActivity(SubscriptionActivity.class, start).setup().get();
        View root = plans.getWindow().getDecorView();
        // The yearly price appearing shows the store's plan details have loaded.
        assertTrue(AppTestSupport.until(() -> AppTestSupport.byText(root, "EUR 19.99") != null, 5));
        assertNotNull(AppTestSupport.byText(root, "EUR 1.99"));
        // the 12-month ribbon on the yearly plan's header, none on the monthly one
        for (String plan : new String[] {"EUR 19.99", "EUR 1.99"}) {
            // The ribbon is looked up in the parent of the price text, i.e. that plan's header.
            android.widget.ImageView ribbon = ((View) AppTestSupport.byText(root, plan).getParent()).findViewById(R.id.padge);
            // Shown with an image for the yearly price and not for the monthly one.
            assertEquals(plan.equals("EUR 19.99"), ribbon.isShown() && ribbon.getDrawable() != null);
        }
        View card = AppTestSupport.byText(root, plans.getString(R.string.yearly_subscription));
        while (!card.isClickable()) card = (View) card.getParent();
        card.performClick();
        assertTrue(AppTestSupport.until(() -> AppTestSupport.dialog() != null, 10));
        assertNotNull(AppTestSupport.byText(AppTestSupport.dialog().getWindow().getDecorView(), refusal(a)));
    }
}
