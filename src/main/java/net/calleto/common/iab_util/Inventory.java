/*
 * Maps product ids to the details and purchases an inventory query read, each map keyed by
 * getSku(). A second entry for the same id replaces the first, and the getters return null for an
 * id never added.
 */
package net.calleto.common.iab_util;

import java.util.HashMap;
import java.util.Map;

// The owned purchases and the product details that an inventory query found.
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
