/*
 * Parses a purchase's JSON once at construction and keeps the raw JSON and signature beside the
 * extracted fields, since verification and consumption need them unchanged.
 */
package net.calleto.common.iab_util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the store signed it: its JSON data and signature.
public class Purchase {
    String mOriginalJson;
    String mSignature;
    String mSku;
    String mDeveloperPayload;
    String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // optString gives "" for a missing key, so a missing token falls back to purchaseToken;
        // for example {"productId":"gem","purchaseToken":"t1"} yields sku gem, token t1 and
        // payload "".
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getToken() { return mToken; }

    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
