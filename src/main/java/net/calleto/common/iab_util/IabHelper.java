/*
 * Binds the store's billing service and, through it, lists owned products and product details,
 * starts a purchase and consumes one. startSetup must report success before any call that uses
 * mService. The query and consume calls make their binder calls on a new thread and post the
 * listener to the main looper, while launchPurchaseFlow calls the service on the caller's thread.
 * A purchase takes two steps: launchPurchaseFlow stores the request code and listener, and the
 * activity must later pass its result to handleActivityResult. Purchase data is accepted only when
 * its signature verifies against the public key given at construction.
 */
package net.calleto.common.iab_util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// In-app billing (the store's billing API version 3) through the store's IInAppBillingService.
public class IabHelper {
    /**
     * Response codes the store returns; only 0 counts as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * The helper's own codes, negative so they stay apart from the store's codes listed above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    static final String TAG = "IabHelper";
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog = false;
    /**
     * Null until the service connects, and null again after a disconnect or dispose. Every billing
     * call dereferences it, so each one needs a finished setup.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so async results reach their listeners on the UI thread whichever
     * thread finished the work.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The request code and listener of the one purchase in flight. The listener is cleared once
     * the result is handled, so each purchase answers only once.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept so that bindService and unbindService both go through
        // one context that outlives any activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    // The intent that binds the store's billing service.
    public static Intent billingServiceIntent() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        return intent;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        Intent serviceIntent = billingServiceIntent();
        // With no service to resolve the intent, the listener is answered at once on the calling
        // thread, before startSetup returns, and nothing is bound.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Asks for billing API version 3 for in-app items. A binder failure becomes
                    // IABHELPER_REMOTE_EXCEPTION, and any non-zero answer makes the setup a
                    // failure.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        logDebug("Disposing.");
        // mServiceConn is set only once the service was found, so a setup that ended as
        // unavailable has nothing to unbind.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // Cleared so that a purchase result arriving after dispose makes handleActivityResult
        // return false.
        mPurchaseListener = null;
    }

    // Off the UI thread: the owned purchases and the details of the given SKUs; answered on the UI thread.
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Both queries are blocking binder calls, so they run on their own thread. moreSkus must
        // not be null when querySkuDetails is true.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv);
                    // Details are requested only when the purchase query returned 0; otherwise the
                    // purchase query's failing code is the one reported.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreSkus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory.");
                // The inventory is handed over even on failure, and it may then hold only the
                // purchases read before the error.
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // Results come in pages. A null token asks for the first page, and each answer's
        // INAPP_CONTINUATION_TOKEN, when neither null nor empty, asks for the next.
        String continueToken = null;
        do {
            logDebug("Querying owned items, continuation token: " + continueToken);
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = ownedItems.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchases = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signature lists are paired by index. An entry whose signature fails is
            // logged and left out without failing the query. A JSONException from parsing a
            // verified entry ends the whole query as IABHELPER_BAD_RESPONSE.
            for (int i = 0; i < purchases.size(); i++) {
                if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + purchases.get(i));
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        Bundle querySkus = new Bundle();
        // Copied because the Bundle takes an ArrayList; skus must not be null.
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        int response = skuDetails.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Constructing buy intent for " + sku);
        try {
            // A blocking binder call on the caller's thread. extraData travels with the purchase
            // and comes back as its developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the checkout starts, so handleActivityResult can match the result. On
            // the failure paths nothing is stored, and the listener is answered right away.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    // Returns false when the result is not the purchase flow's.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // No data counts as an error, while data without a RESPONSE_CODE extra counts as 0. From
        // here on, a 0 response means data is not null.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // A cancelled activity whose data still says 0 becomes USER_CANCELED: resultCode
        // RESULT_CANCELED with RESPONSE_CODE 0 gives 1. Any non-zero code is kept as it is.
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase did not complete."), null);
            return true;
        }
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
        logDebug("Purchase data: " + purchaseData);
        // Checked before parsing, so data whose signature does not verify never reaches the
        // listener as a Purchase.
        if (!verifyPurchase(purchaseData, dataSignature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, dataSignature));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    // Off the UI thread; answered on the UI thread.
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    // Consuming with the purchase token means the item is no longer owned, so it
                    // drops out of later getPurchases answers.
                    response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    // The data counts only when its signature verifies against the public key (SHA1withRSA, as the store signs).
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and rebuilt on every call. Any failure along the way, such as bad
            // Base64, a bad key, or null data or signature, is caught and makes the answer false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
