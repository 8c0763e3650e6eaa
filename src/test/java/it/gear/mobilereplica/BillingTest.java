/*
 * Drives the billing wrapper in the order it requires. Setup must report success before products
 * are queried. The query must report an empty owned list. A purchase launched from a live activity
 * must report failure with no receipt. The wrapper is disposed at the end, because its success
 * flag is static and would otherwise carry into later tests.
 */
package it.gear.mobilereplica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import it.gear.inappmanager.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** With the store stand-in: the store is there, owns nothing for the user, and a purchase ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Test
    public void purchaseThroughPurchaseManagerEndsUnpaid() throws Exception {
        PurchaseManager.setupIap(RuntimeEnvironment.getApplication(), null, "", false);
        // The success flag is polled through AppTestSupport.until rather than asserted at once,
        // and products are queried only after it turns true.
        assertTrue(AppTestSupport.until(() -> PurchaseManager.mIapSuccess, 5));

        // One-element arrays let the callbacks store results for the test to read, since a lambda
        // can only capture effectively final locals.
        final Object[] owned = new Object[1];
        PurchaseManager.queryStoreProducts(RuntimeEnvironment.getApplication(), Collections.singletonList("it.gear.mobilereplica.guide"),
                (ok, message, details, purchases, ownedSkus) -> owned[0] = ownedSkus);
        // The assertion follows the call directly, so the callback must already have run; an empty
        // list, not null, is what "owns nothing" means here.
        assertEquals(Collections.emptyList(), owned[0]);

        final Object[] result = new Object[2];
        // The purchase flow takes an activity, so a fully set-up one is built first.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseManager.launchPurchaseFlow(activity, "it.gear.mobilereplica.guide", 12575,
                (ok, message, receipt, sku, time, type) -> {
                    result[0] = ok;
                    result[1] = receipt;
                });
        assertFalse((Boolean) result[0]);
        assertNull(result[1]);
        PurchaseManager.disposeIap();
    }
}
