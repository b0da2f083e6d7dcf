/*
 * Runs the game's in-app billing and purchase-ad paths against InAppBillingStandIn, which each
 * test that needs a store binds as the billing service. Lua calls are read back through lua(name),
 * the strings handed to that function in order, and alert() gives the message of the latest error
 * dialog.
 */
package net.calleto.handgame.myacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;

import net.calleto.common.iab_util.IabHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

// Google in-app billing and purchase ads, against the Play Store stand-in that each test binds.
public class BillingTest extends GameTestBase {
    InAppBillingStandIn store;

    /**
     * Registers a service for IabHelper's billing intent so startSetup finds one, and makes
     * binding it return the store, which sells gem as Gem at $0.99.
     */
    void bindStore() throws Exception {
        store = new InAppBillingStandIn(app);
        store.addProduct("gem", "Gem", "$0.99");
        Intent bind = IabHelper.billingServiceIntent();
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    void init(String publicKey) throws Exception {
        // Counts earlier answers so init can run twice in one test and still wait for its own.
        // Setup and the inventory query finish on other threads, hence the wait.
        int answered = lua("google_iab_set_details").size();
        game.GoogleIAB_Init(publicKey, new String[]{"gem", "coin"});
        idleUntil(() -> lua("google_iab_set_details").size() > answered);
    }

    // The store's checkout answers the purchase flow that the game started.
    void checkout() throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        request.send();
        Intent data = store.checkout(shadowOf(app).getNextStartedActivity());
        // A missing RESPONSE_CODE reads as 1 here, so only an explicit 0 counts as a paid
        // checkout.
        int resultCode = data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        game.onActivityResult(request.requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only a paid checkout goes on to verify and consume, and both finish asynchronously.
            idleUntil(() -> !lua("google_iab_consume_suc").isEmpty());
        }
    }

    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void initHandsTheDetailsToLuaAndConsumesAnOwnedItem() throws Exception {
        bindStore();
        // Buys gem before init, so init's inventory query finds it owned and consumes it;
        // afterwards the store lists no owned items.
        store.pay();
        store.checkout(new Intent().putExtra("sku", "gem").putExtra("payload", "order-1"));
        init(store.publicKey());
        idleUntil(() -> !lua("google_iab_consume_suc").isEmpty());
        assertTrue(lua("google_iab_set_details").get(0).startsWith("[\"gem\",\"Gem\",\"inapp\",\"$0.99\",\"{"));
        assertTrue(lua("google_iab_verify_purchase").get(0).startsWith("[\"gem\",\"order-1\","));
        assertEquals(Arrays.asList("[\"gem\"]"), lua("google_iab_consume_suc"));
        assertTrue(store.getPurchases(3, "net.calleto.handgame", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void initWithoutAStoreShowsTheAlert() {
        // No store is bound, so setup fails synchronously and the alert is there without waiting.
        game.GoogleIAB_Init("key", new String[]{"gem"});
        assertTrue(alert(), alert().startsWith("Error: Problem setting up in-app billing"));
    }

    @Test
    public void paidPurchaseIsVerifiedThenConsumed() throws Exception {
        bindStore();
        init(store.publicKey());
        store.pay();
        game.GoogleIAB_BuyItem("gem", 77, "order-9");
        checkout();
        assertTrue(lua("google_iab_verify_purchase").get(0).startsWith("[\"gem\",\"order-9\",\"{"));
        assertEquals(Arrays.asList("[\"gem\"]"), lua("google_iab_consume_suc"));
    }

    @Test
    public void unpaidAndForgedPurchasesReachNeitherVerifyNorConsume() throws Exception {
        bindStore();
        init(store.publicKey());
        // Nothing is paid, so the checkout answers non-zero and the purchase fails.
        game.GoogleIAB_BuyItem("gem", 77, "order-9");
        checkout();
        assertTrue(alert(), alert().startsWith("Error: Error purchasing"));

        // A key from another InAppBillingStandIn does not match the store's signatures, so the
        // paid purchase fails verification and no Lua callback fires.
        init(new InAppBillingStandIn(app).publicKey());
        store.pay();
        game.GoogleIAB_BuyItem("gem", 78, "order-10");
        checkout();
        assertTrue(alert(), alert().contains("Signature verification failed"));
        assertTrue(lua("google_iab_verify_purchase").isEmpty());
        assertTrue(lua("google_iab_consume_suc").isEmpty());
    }

    @Test
    public void purchaseAdsAskTheStoreAndHandTheMatchingOrderToLua() throws Exception {
        bindStore();
        guagua.GoogleAdmob_InitIAP("ca-app-pub-unit");
        shadowOf(Looper.getMainLooper()).idle();
        store.pay();
        store.checkout(new Intent().putExtra("sku", "gem"));
        // gem is owned after the checkout above and so is not valid to buy again; coin is.
        assertFalse(game.isValidPurchase("gem"));
        assertTrue(game.isValidPurchase("coin"));

        // Ids and orders are paired by position, so coin goes with order-2. A finished purchase
        // with response 1 reaches no Lua call; with 0, the data and signature from result() go to
        // google_iab_verify_purchase.
        guagua.GoogleAdmob_LoadIAP("gem,coin", "order-1,order-2");
        game.onInAppPurchaseFinished(result("coin", 1));
        assertTrue(lua("google_iab_verify_purchase").isEmpty());
        game.onInAppPurchaseFinished(result("coin", 0));
        assertEquals(Arrays.asList("[\"coin\",\"order-2\",\"{}\",\"sig\"]"), lua("google_iab_verify_purchase"));
    }

    /**
     * Builds a purchase-ad result with fixed data {}, signature sig and RESULT_OK, so only the
     * RESPONSE_CODE extra varies between calls.
     */
    static InAppPurchaseResult result(final String sku, final int responseCode) {
        final Intent data = new Intent().putExtra("RESPONSE_CODE", responseCode)
                .putExtra("INAPP_PURCHASE_DATA", "{}").putExtra("INAPP_DATA_SIGNATURE", "sig");
        return new InAppPurchaseResult() {
            public String getProductId() { return sku; }
            public Intent getPurchaseData() { return data; }
            public int getResultCode() { return Activity.RESULT_OK; }
            public boolean isVerified() { return true; }
            public void finishPurchase() { }
        };
    }
}
