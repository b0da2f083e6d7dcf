/*
 * Stand-in for the Play Store's in-app billing service (API 3): the store is not here.
 * Bound only by a test's own call. It answers unpaid: billing supported, nothing owned, details only of
 * products that addProduct added, and every checkout cancelled unless pay() (a test's own call) pays it.
 * A paid purchase is signed with the stand-in's own RSA key (publicKey() gives its public half)
 * and stays owned until consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private final Context mContext;
    private final KeyPair mKeys;
    private final Map<String, String> mProducts = new LinkedHashMap<String, String>();
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private boolean mPayNext = false;
    private int mOrders = 0;

    public InAppBillingStandIn(Context context) throws GeneralSecurityException {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        mKeys = generator.generateKeyPair();
    }

    public String publicKey() {
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public synchronized void addProduct(String sku, String title, String price) throws JSONException {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("price", price).toString());
    }

    // A test's own call: the next checkout is paid.
    public synchronized void pay() {
        mPayNext = true;
    }

    // What the store's checkout answers to a buy intent: cancelled unless paid.
    public synchronized Intent checkout(Intent buyIntent) throws GeneralSecurityException, JSONException {
        if (!mPayNext) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        mPayNext = false;
        String sku = buyIntent.getStringExtra("sku");
        String token = mContext.getPackageName() + "." + sku + "." + (++mOrders);
        String data = new JSONObject().put("orderId", "GPA.STANDIN-" + mOrders)
                .put("packageName", mContext.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyIntent.getStringExtra("payload"))
                .put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKeys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(sku, new String[]{data, signature, token});
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /**
     * Only API 3 with type inapp answers 0; the Play Store's service also answers 0 for later API
     * versions, and for subs where subscriptions are supported.
     */
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    /**
     * Type and API version are ignored, unlike the store, which gives details only of products of
     * the asked type.
     */
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku)) {
                details.add(mProducts.get(sku));
            }
        }
        Bundle answer = ok();
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * Answers 0 for any sku, unlike the store, which answers 7 for a product already owned.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buyIntent = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("payload", developerPayload);
        Bundle answer = ok();
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buyIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    /**
     * Every owned purchase comes back whatever the type, with no continuation token, unlike the
     * store, which filters by type and pages long lists.
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(mOwned.keySet());
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : mOwned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = ok();
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<String[]> it = mOwned.values().iterator(); it.hasNext(); ) {
            if (it.next()[2].equals(purchaseToken)) {
                it.remove();
                return 0;
            }
        }
        return 8;
    }

    public int stub(int apiVersion, String packageName, String type) {
        return 3;
    }

    /**
     * This and the two below answer 3, billing unavailable, where the store serves them on its
     * later API versions.
     */
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return unavailable();
    }

    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return unavailable();
    }

    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        return unavailable();
    }

    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return 3;
    }

    private static Bundle ok() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        return answer;
    }

    private static Bundle unavailable() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 3);
        return answer;
    }
}
