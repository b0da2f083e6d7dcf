/*
 * Reads a product's id, type, price and title from the store's JSON, each one "" when absent, and
 * keeps the JSON for toString. The price is the store's display text, such as $0.99, not a number.
 */
package net.calleto.common.iab_util;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details as the store gives them.
public class SkuDetails {
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }

    public String toString() {
        return mJson;
    }
}
