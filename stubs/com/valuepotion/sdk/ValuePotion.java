/*
 * Stand-in for the ValuePotion ad and analytics SDK (served nowhere): no ad or analytics server is here.
 * It logs every tracked event and user value as it got them, answers ad requests with a blank ad,
 * and ends the activity on back (the ending interstitial it would show first is an ad).
 */
package com.valuepotion.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valuepotion.sdk.ad.AdRequestOptions;

import java.util.ArrayList;
import java.util.Arrays;

public class ValuePotion {
    public static final String TAG = "ValuePotion";
    private static ValuePotion sInstance;

    public interface ValuePotionListener {
        void onReadyToOpenInterstitial(ValuePotion vp, String placement);
        void onFailedToOpenInterstitial(ValuePotion vp, String placement, String message);
        void onCachedInterstitial(ValuePotion vp, String placement);
        void onFailedToCacheInterstitial(ValuePotion vp, String placement, String message);
        void onRequestedOpen(ValuePotion vp, String placement, String link);
        void onRequestedReward(ValuePotion vp, String placement, ArrayList<VPReward> rewards);
        void onClosedInterstitial(ValuePotion vp, String placement);
        void onRequestedPurchase(ValuePotion vp, String placement, VPPurchase purchase);
        void onCompleteConversion(ValuePotion vp, String placement);
    }

    public static void init(Context context, String clientId, String secretKey) {
        sInstance = new ValuePotion();
        log("init", clientId);
    }

    public static void initGCM(Context context, String senderId) {
        log("initGCM", senderId);
    }

    public static ValuePotion getInstance() {
        return sInstance;
    }

    public static void setUserId(String userId) { log("userId", userId); }
    public static void setUserServerId(String serverId) { log("userServerId", serverId); }
    public static void setUserBirth(String birth) { log("userBirth", birth); }
    public static void setUserGender(String gender) { log("userGender", gender); }
    public static void setUserLevel(int level) { log("userLevel", level); }
    public static void setUserFriends(int friends) { log("userFriends", friends); }
    public static void setUserAccountType(String accountType) { log("userAccountType", accountType); }

    public void trackEvent(String event) {
        log("event", event);
    }

    public void trackEvent(String event, double value) {
        log("event", event, value);
    }

    public void trackEvent(String category, String event, String label, double value) {
        log("event", category, event, label, value);
    }

    public void trackPurchaseEvent(String event, double revenue, String currency, String orderId, String productId) {
        log("purchase", event, revenue, currency, orderId, productId);
    }

    public void trackPurchaseEvent(String event, double revenue, String currency, String orderId, String productId,
                                   String campaignId, String contentId) {
        log("purchase", event, revenue, currency, orderId, productId, campaignId, contentId);
    }

    public void setInterstitialPlacement(Activity activity, String placement) {
        log("interstitialPlacement", placement);
    }

    public void cacheEndingInterstitial(Activity activity) {
        log("cacheEndingInterstitial");
    }

    // Answers on the UI thread: one blank ad of the asked placement and size, or none for an empty placement.
    public void requestAd(final AdRequestOptions options) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(options.placement)) {
                    options.listener.adNotFound();
                } else {
                    options.listener.adPrepared(new AdContainer(new AdContainer.Ad(options.placement, options.dimension)));
                }
            }
        });
    }

    public void onStart(Activity activity) { log("onStart"); }
    public void onStop(Activity activity) { log("onStop"); }

    public void onBackPressed(Activity activity) {
        activity.finish();
    }

    static void log(Object... values) {
        Log.i(TAG, TextUtils.join(" ", Arrays.asList(values)));
    }
}
