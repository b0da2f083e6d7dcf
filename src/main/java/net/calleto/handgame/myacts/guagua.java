/*
 * Hosts the Cocos2d-x game and connects it to Android services and SDKs: Google Play billing
 * through IabHelper, an AdMob purchase interstitial, AdMob banners and interstitials, Gamespark
 * login, Mimopay payments, ValuePotion and AppsFlyer tracking, local pushes, a WebView overlay,
 * runtime permissions and notifications. onCreate fills the static handles (actInstance,
 * admob_activity, mContext) that the static entry points and listeners read, so none of them may
 * be called before onCreate runs. Results go back to the game through GameHelper.callLuaFunc under
 * fixed names such as google_iab_consume_suc or plat_login_result. GoogleIAB_Init must come before
 * GoogleIAB_BuyItem, and each ad kind needs its Init call before its Load or Show calls.
 */
package net.calleto.handgame.myacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.gamespark.Gamespark;
import com.gamespark.GamesparkInterface;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;
import com.mimopay.Mimopay;
import com.mimopay.MimopayInterface;
import com.mimopay.merchant.Merchant;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushManager;
import com.valuepotion.sdk.AdContainer;
import com.valuepotion.sdk.AdDimension;
import com.valuepotion.sdk.VPAdView;
import com.valuepotion.sdk.VPPurchase;
import com.valuepotion.sdk.VPReward;
import com.valuepotion.sdk.ValuePotion;
import com.valuepotion.sdk.ad.AdRequestOptions;
import com.valuepotion.sdk.util.VPLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.calleto.common.GPSTracker;
import net.calleto.common.GameHelper;
import net.calleto.common.ShakeDetector;
import net.calleto.common.iab_util.IabHelper;
import net.calleto.common.iab_util.IabResult;
import net.calleto.common.iab_util.Inventory;
import net.calleto.common.iab_util.Purchase;
import net.calleto.common.iab_util.SkuDetails;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PlayStorePurchaseListener so that the AdMob purchase interstitial created in
 * GoogleAdmob_InitIAP calls isValidPurchase and onInAppPurchaseFinished on this activity.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class guagua extends Cocos2dxActivity implements
        PlayStorePurchaseListener {

    /**
     * Compared with the RESPONSE_CODE values the billing service returns, both in
     * onInAppPurchaseFinished and in getOwnedProducts; 0 is the success code of the Play billing
     * API.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final String TAG = "MobileSecurePayer";
    static final String TAG_IAB = "Google_IAB";
    public static Cocos2dxActivity actInstance = null;
    Integer lock = 0;
    /**
     * Request code for the overlay settings screen; onActivityResult matches it to check
     * Settings.canDrawOverlays again.
     */
    private static final int REQUEST_SYSTEM_ALERT_WINDOW_CODE = 1002;
    /**
     * Request code for the single READ_PHONE_STATE request; its case in onRequestPermissionsResult
     * takes no action whether the permission is granted or not.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 1234;
    /**
     * Request code for the batch request from checkPermission; its result decides between the
     * overlay request and request_permission_fail.
     */
    private static final int MY_PERMISSIONS_REQUEST = 10001;
    private long jpush_local_id = 12345678;
    /**
     * Created once by sdkInit and reused afterwards; onResume calls sdkInit again while it is
     * still null.
     */
    private Gamespark mGamespark = null;
    private GamesparkInterface mGamesparkInterface = null;
    /**
     * user_id from the last successful login; logout empties it, and status 10 callbacks send it
     * again.
     */
    private String mGamesparkUid = "";
    /**
     * Replaced by a new client on every sdkPay call.
     */
    private Mimopay mMimopay;
    /**
     * Full-screen container added in onCreate; displayWebView puts views into it and removeWebView
     * takes them out.
     */
    private LinearLayout m_webLayout;
    /**
     * Holds only the most recent WebView, so after two displayWebView calls updateURL and
     * removeWebView act on the second one only.
     */
    private WebView m_webView;
    //
    // ---- IAB Start ----
    // The helper object
    IabHelper mHelper;
    /**
     * Set by GoogleIAB_Init, and every SKU in it counts as consumable. The IAB listeners below
     * index it without a null check, so GoogleIAB_Init must run before any of them.
     */
    private String[] m_ConsumableIabItems = null;
    /**
     * For every consumable SKU, consumes an owned purchase if there is one and gathers five fields
     * of its details, then sends all of them in one flat list.
     */
    IabHelper.QueryInventoryFinishedListener m_GotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.e(TAG_IAB, "Query inventory finished.");
            // A null helper means onDestroy has already disposed it, so the result is dropped
            // without any call to the game.
            if (mHelper == null) {
            } else {
                if (result.isFailure()) {
                    complain("Failed to query inventory: " + result);

                } else {
                    Log.e(TAG_IAB, "Query inventory was successful.");
                    // Flat list with five strings per SKU that has details: sku, title, type,
                    // price and the full details text. Two such SKUs give ten entries, and a SKU
                    // without details adds nothing, so the receiver has to read it in steps of
                    // five.
                    List lSkuDetail = new ArrayList();
                    for (int i = 0; i < m_ConsumableIabItems.length; i++) {
                        String SKU_NAME = m_ConsumableIabItems[i];
                        // verifyDeveloperPayload always returns true, so every owned purchase
                        // found here is consumed, and its data has already gone to
                        // google_iab_verify_purchase before consumption starts.
                        Purchase purchase = inventory.getPurchase(SKU_NAME);
                        // Owned consumables are consumed right away
                        if (purchase != null && verifyDeveloperPayload(purchase)) {
                            Log.e(TAG_IAB, "We have this item. Consuming it: " + SKU_NAME);
                            // Consumption runs asynchronously; mConsumeFinishedListener later
                            // reports this SKU through google_iab_consume_suc.
                            mHelper.consumeAsync(inventory.getPurchase(SKU_NAME), mConsumeFinishedListener);

                        }
                        SkuDetails mSkuDetails = inventory.getSkuDetails(SKU_NAME);
                        if (mSkuDetails != null) {
                            lSkuDetail.add(mSkuDetails.getSku());
                            lSkuDetail.add(mSkuDetails.getTitle());
                            lSkuDetail.add(mSkuDetails.getType());
                            lSkuDetail.add(mSkuDetails.getPrice());
                            lSkuDetail.add(mSkuDetails.toString());
                        }
                    }
                    // Sent even when the list is empty, for example when no SKU returned details.
                    GameHelper.callLuaFunc("google_iab_set_details", lSkuDetail);
                    Log.e(TAG_IAB, "Initial inventory query finished; enabling main UI.");
                }
            }
        }



    };
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Called by mHelper after launchPurchaseFlow ends and onActivityResult has handed the
        // result to handleActivityResult.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.e(TAG_IAB, "Purchase finished: " + result
                    + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;
            }

            // Failures stop here after an alert dialog, and nothing is consumed or reported to the
            // game.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            // verifyDeveloperPayload forwards the purchase to google_iab_verify_purchase and
            // returns true, so this check never ends the flow.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.e(TAG_IAB, "Purchase successful.");
            // Only SKUs listed in m_ConsumableIabItems are consumed. Any other SKU stays owned,
            // and no further call reaches the game for it here.
            boolean bIsComsumable = false;
            for (int i = 0; i < m_ConsumableIabItems.length; i++) {
                if (purchase.getSku().equals(m_ConsumableIabItems[i])) {
                    bIsComsumable = true;
                    break;
                }
            }
            if (bIsComsumable) {
                Log.e(TAG_IAB, "Purchase is consumable: " + purchase.getSku());
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Last step of both the purchase and the inventory flow; only here is the game told to
        // grant the item.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.e(TAG_IAB, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;
            }

            // Read before the success check, so a failed consumption still needs a non-null
            // purchase.
            String SKU_NAME = purchase.getSku();

            // On success the SKU is the single parameter of google_iab_consume_suc. On failure
            // only an alert is shown and the purchase stays owned, so the next inventory query in
            // GoogleIAB_Init tries to consume it again.
            if (result.isSuccess()) {
                // successfully consumed, so tell the game to provide the item
                Log.e(TAG_IAB, "Consumption successful. Provisioning. " + SKU_NAME);

                ArrayList<String> lParams = new ArrayList<String>();
                lParams.add(0, purchase.getSku());
                GameHelper.callLuaFunc("google_iab_consume_suc", lParams);
            } else {
                complain("Error while consuming: " + result);
            }

            Log.e(TAG_IAB, "End consumption flow.");
        }
    };
    // ---- IAB End----
    //
    static InterstitialAd mInterstitialAd;

    /**
     * Static handle that the static AdMob entry points use as context and for posting to the UI
     * thread; set in onCreate.
     */
    private static guagua admob_activity;
    /**
     * Chooses test requests carrying m_admobDeviceId in all three AdMob load paths: purchase
     * interstitial, plain interstitial and banner.
     */
    private static boolean m_admobTestDevice = false;
    private static String m_admobDeviceId = "576EFF22151A44C13655636DF098629D";
    /**
     * Banner popup state that _showAdPopup builds once; width, height, position and padding are
     * copied into fields before the UI-thread runnable reads them.
     */
    private PopupWindow admob_popUp;
    private LinearLayout admob_layout;
    private LinearLayout admob_mainLayout;
    private AdView admob_adView;
    private int admob_width;
    private int admob_height;
    private int admob_position;
    private int admob_padding;
    /**
     * Static copy of this activity's context from onCreate, read by static methods and SDK
     * listeners.
     */
    private static Context mContext;
    private static InterstitialAd mInterstitialIAP;
    /**
     * Billing service binder from the connection opened in GoogleAdmob_InitIAP; null until the
     * bind completes and again after a disconnect. getOwnedProducts calls it directly.
     */
    private static IInAppBillingService mService;
    /**
     * Comma-separated SKUs and order IDs set by GoogleAdmob_LoadIAP; onInAppPurchaseFinished pairs
     * them by position.
     */
    private static String mIAP_strSKUs = "";
    private static String mIAP_strOrderIDs = "";
    /**
     * Set to 320x100 by initValuepotion and used as the size of every vpBannerAds request.
     */
    AdDimension m_adDimension = null;
    /**
     * Created once by initValuepotion; gets the outcome of each vpBannerAds request.
     */
    myAdListener m_adListener = null;
    /**
     * Full-screen overlay from onCreate, added after m_webLayout so it lies above it; prepared
     * ValuePotion banner views go into it.
     */
    LinearLayout m_theViewLayout = null;
    /**
     * Makes _showAdPopup build the banner only once; it is set inside the UI runnable.
     */
    boolean admob_adsInited = false;

    static {
        // Loads the native library named game when the class loads, so it is available before
        // onCreate.
        System.loadLibrary("game");
    }

    public static String getRandomOrderId(){
        // Random version 4 UUID string, 36 characters long in 8-4-4-4-12 hex groups.
        return UUID.randomUUID().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second instance in the same process finds actInstance already set. It starts
        // mainActivity in a new task, finishes and ends the whole process with System.exit, so the
        // setup below only ever runs for the first instance.
        if (actInstance != null) {
            Intent i = new Intent(getContext(), mainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            finish();
            System.exit(0);
        }

        // The static handles must be set before the SDK setup below, because callbacks and static
        // entry points read them.
        actInstance = this;
        admob_activity = this;

        mContext = this.getContext();

        // Two full-screen layouts are stacked over the game view: this one hosts the WebView and
        // the next one hosts ValuePotion banners.
        m_webLayout = new LinearLayout(this);
        actInstance.addContentView(m_webLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        m_theViewLayout = new LinearLayout(actInstance);
        actInstance.addContentView(m_theViewLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        // initAppsFlyer registers its listener with mContext, so it must follow the assignment of
        // mContext above.
        initAppsFlyer("YOUR_APPSFLYER_DEV_KEY");
        initValuepotion();

        FacebookSdk.sdkInitialize(getContext());

        // startSensor and endSensor use this detector without a null check, so it has to exist
        // before the game calls them.
        m_shakeDetector = new ShakeDetector(getContext());
        sdkInit();
    }

    /**
     * Gathers the missing ones among five permissions and asks for them in one request whose
     * result reaches onRequestPermissionsResult as MY_PERMISSIONS_REQUEST. Only when all five are
     * already granted does it go straight to the overlay request.
     */
    public void checkPermission() {
        List<String> permissionsList = new ArrayList<>();

        // The log line appears only when the permission is missing and no rationale is due, since
        // addPermission returns false only then; missing permissions are added to the list either
        // way.
        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE)) {
            Log.e("xxx", "READ_PHONE_STATE");
        }
        if (!addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS)) {
            Log.e("xxx", "GET_ACCOUNTS");
        }
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.e("xxx", "WRITE_EXTERNAL_STORAGE");
        }
        if (!addPermission(permissionsList, Manifest.permission.SEND_SMS)) {
            Log.e("xxx", "SEND_SMS");
        }
        if (!addPermission(permissionsList, Manifest.permission.READ_SMS)) {
            Log.e("xxx", "READ_SMS");
        }


        Log.e("xxx",permissionsList.toString());

        if (permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), MY_PERMISSIONS_REQUEST);
        }else{
            requestAlertWindowPermission();
        }

    }




    /**
     * Does nothing below API 23. From API 23 on it opens the system overlay settings page for this
     * package unless drawing over other apps is already allowed, and onActivityResult checks again
     * under REQUEST_SYSTEM_ALERT_WINDOW_CODE.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestAlertWindowPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only ask for the overlay permission when it isn't granted yet
            if (!Settings.canDrawOverlays(mContext)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_SYSTEM_ALERT_WINDOW_CODE);
            } else {
                Log.e("xxx","!!! canDrawOverlays");
            }
        }
    }

    /**
     * Adds the permission to the list when it is not granted and returns false only if it was
     * added and no rationale should be shown. It returns true when the permission is granted or
     * when a rationale is due, e.g. after an earlier denial.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }



    /**
     * Creates the Gamespark callback and client only once each, but enables the gateway on every
     * call; onCreate calls it, and onResume calls it again while the client is null.
     */
    public void sdkInit() {
        if (mGamesparkInterface == null) {
            mGamesparkInterface = new GamesparkInterface() {
                // Converts Gamespark status codes into game calls; each callback starts with a new
                // empty list.
                public void onReturn(int status, String message) {
                    ArrayList array = new ArrayList();
                    switch (status) {
                        // login success / account connect success
                        case 3:
                        // Statuses 3 and 14 parse the message as JSON and keep its user_id. If
                        // parsing fails, plat_login_result is still sent, with an empty list.
                        case 14:
                            Log.e("xxx", "Logged in " + status + " message: " + message);
                            try {
                                JSONObject jObject = new JSONObject(message);
                                Log.e("xxx",
                                        "Logged in to gamespark server. message: " + jObject.getString("user_id"));
                                mGamesparkUid = jObject.getString("user_id");
                                array.add(0, mGamesparkUid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            GameHelper.callLuaFunc("plat_login_result", array);
                            break;

                        // login error / account connect error
                        case 6:
                        // Statuses 6 and 15 send plat_login_fail with one Integer 0 rather than a
                        // string.
                        case 15: {
                            Log.e("xxx", "Logged ERROR . message: " + message + ",status:" + status);
                            array.add(0, 0);

                            GameHelper.callLuaFunc("plat_login_fail", array);
                            break;
                        }

                        // logout success
                        case 4: {
                            // Status 4 clears the stored uid before plat_login_off is sent with an
                            // empty list.
                            Log.e("xxx", "GPRET_LOGOUT_SUCCESS  message: " + message);
                            mGamesparkUid = "";
                            GameHelper.callLuaFunc("plat_login_off", array);
                            break;
                        }

                        // register success
                        case 5:
                            // Status 5 is only logged; the game gets no call.
                            Log.e("xxx", "New user is registered. message: " + message);
                            break;

                        default:
                            Log.e("xxx", String.format("status: %d, message: %s", status, message));
                            // Status 10 with a stored uid sends that uid again as
                            // plat_login_result; every other unlisted status is only logged.
                            if (status == 10 && mGamesparkUid != null && mGamesparkUid != "") {
                                array.add(0, mGamesparkUid);
                                GameHelper.callLuaFunc("plat_login_result", array);
                            }
                            break;
                    }
                }
            };
        }

        if (mGamespark == null) {
            String productId = "boat_royale";
            String productName = "Boat Royale";
            String channelId = "2001";
            // Uses actInstance, so sdkInit depends on onCreate having set it.
            mGamespark = new Gamespark(actInstance, mGamesparkInterface, productId, productName, channelId);
        }
        mGamespark.enableGateway(true);
    }

    public void sdkLogin() {
        // Needs the client from sdkInit; results return through the onReturn callback above.
        mGamespark.execute(1);
    }

    public void sdkLogout() {
        // Needs the client from sdkInit; a successful logout comes back as status 4.
        mGamespark.execute(2);
    }

    //--------------------------------------------------------------------------
    //send this command to open google play
    public void OpenGooglePlayRating() {
        final String appPackageName = mContext.getPackageName(); // getPackageName() from Context or Activity object
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        boolean marketFound = false;
        //find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = mContext.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {
            //look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // Setting the component makes only the store activity handle the intent, so no
                // chooser appears among other market handlers.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(componentName);
                mContext.startActivity(intent);
                marketFound = true;
                break;
            }
        }

        //if GP not present on device, open web browser
        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            mContext.startActivity(webIntent);
        }
    }

    // IAB
    public void GoogleIAB_Init(String base64EncodedPublicKey,
                               String[] aItemNames) {
        // Stores the SKU array that all IAB listeners read, creates a new IabHelper with debug
        // logging and starts setup on the UI thread. A successful setup queries the inventory for
        // those SKUs at once, which leads to m_GotInventoryListener.
        m_ConsumableIabItems = aItemNames;
        // Create the helper, passing it our context and the public key to
        // verify signatures with
        Log.e(TAG_IAB, getPackageName());
        Log.e(TAG_IAB, "Creating IAB helper.");
        // Replaces any earlier helper; onDestroy disposes only the one held here.
        mHelper = new IabHelper(guagua.this, base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set
        // this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.e(TAG_IAB, "Starting setup.");
        actInstance.runOnUiThread(new Runnable() {
            public void run() {
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        Log.e(TAG_IAB, "Setup finished.");

                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            complain("Problem setting up in-app billing: "
                                    + result);
                            return;
                        }

                        // Have we been disposed of in the meantime? If so,
                        // quit.
                        if (mHelper == null)
                            return;

                        // IAB is fully set up. Now, let's get an inventory of
                        // stuff we own.
                        Log.e(TAG_IAB, "Setup successful. Querying inventory.");
                        // Passing true asks for SKU details as well as owned purchases; the
                        // listener needs both for google_iab_set_details and for consumption.
                        mHelper.queryInventoryAsync(true,
                                Arrays.asList(m_ConsumableIabItems),
                                m_GotInventoryListener);
                    }
                });
            }
        });
    }

    /**
     * Needs mHelper from GoogleIAB_Init. The result returns through onActivityResult and
     * mPurchaseFinishedListener, and strPayload is kept with the purchase and later forwarded by
     * verifyDeveloperPayload.
     */
    public void GoogleIAB_BuyItem(String strSkuName, int iRequestCode,
                                  String strPayload) {
        Log.e(TAG_IAB, "GoogleIAB_BuyItem: " + strSkuName + ","
                + strPayload);
        mHelper.launchPurchaseFlow(this, strSkuName,
                iRequestCode, mPurchaseFinishedListener, strPayload);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG_IAB, "onActivityResult(" + requestCode + "," + resultCode
                + "," + data);
        // With no helper the method returns here, so neither the superclass handler nor the
        // overlay check below runs before GoogleIAB_Init.
        if (mHelper == null)
            return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.e(TAG_IAB, "onActivityResult handled by IABUtil.");
        }

        // Only logs when the overlay permission is now granted; nothing else follows either way.
        if (requestCode == REQUEST_SYSTEM_ALERT_WINDOW_CODE) {

            if (Settings.canDrawOverlays(mContext)) {
                Log.e("xxx", "onActivityResult granted");
            }
        }
    }

    // Hands the purchase to Lua for verification and accepts it here.
    boolean verifyDeveloperPayload(Purchase p) {
        // Sends sku, payload, original JSON and signature as four strings to
        // google_iab_verify_purchase and returns true without waiting, so any verification happens
        // outside this flow.
        String payload = p.getDeveloperPayload();
        ArrayList<String> lParams = new ArrayList<String>();
        lParams.add(0, p.getSku());
        lParams.add(1, payload);
        lParams.add(2, p.getOriginalJson());
        lParams.add(3, p.getSignature());
        GameHelper.callLuaFunc("google_iab_verify_purchase", lParams);
        return true;
    }

    /**
     * Every IAB failure goes through here, so it both logs the message and shows it in a dialog.
     */
    void complain(String message) {
        Log.e(TAG_IAB, "**** TrivialDrive Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        // Modal dialog whose single OK button only dismisses it.
        AlertDialog.Builder bld = new AlertDialog.Builder(guagua.this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.e(TAG_IAB, "Showing alert dialog: " + message);
        bld.create().show();
    }

    // ---- IAB End----
    //
    // Interstitial
    public static void GoogleAdmob_InitIAP(String AdUnitId) {
        // Needs admob_activity from onCreate. Registers this activity as purchase listener,
        // attaches the result listener and binds the billing service that isValidPurchase needs
        // through getOwnedProducts.
        mInterstitialIAP = new InterstitialAd(admob_activity);
        mInterstitialIAP.setPlayStorePurchaseParams(admob_activity, null);
        mInterstitialIAP.setAdUnitId(AdUnitId);
        setInterstitialAdListener();
        // Binding is asynchronous, so mService stays null until onServiceConnected runs.
        admob_activity.bindService(IabHelper.billingServiceIntent(), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stores the pairing lists before loading; e.g. strSKUs "gem1,gem2" with strOrderIDs "A,B"
     * pairs gem2 with B in onInAppPurchaseFinished. The load itself runs on the UI thread.
     */
    public static void GoogleAdmob_LoadIAP(String strSKUs, String strOrderIDs) {
        mIAP_strSKUs = strSKUs;
        mIAP_strOrderIDs = strOrderIDs;
        admob_activity.runOnUiThread(new Runnable() {
            public void run() {
                if (m_admobTestDevice) {
                    // Request a sample ad that shows test ad with testDevices.
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice(m_admobDeviceId)
                            .build();
                    mInterstitialIAP.loadAd(adRequest);
                } else {
                    // Request a sample ad that shows production ad.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialIAP.loadAd(adRequest);
                }

            }
        });
    }

    public static boolean GoogleAdmob_IsIAPLoaded() {
        // Runs on the calling thread and needs GoogleAdmob_InitIAP to have created the ad.
        return mInterstitialIAP.isLoaded();
    }

    /**
     * Does nothing when no ad has loaded yet; admob_iap_result reports when one is ready.
     */
    public static void GoogleAdmob_ShowIAP() {

        admob_activity.runOnUiThread(new Runnable() {
            public void run() {
                if (mInterstitialIAP.isLoaded()) {
                    mInterstitialIAP.show();
                }

            }
        });
    }

    /**
     * Sends onAdLoaded or onAdClosed as the single string of admob_iap_result; load failures
     * produce no call.
     */
    private static void setInterstitialAdListener() {

        mInterstitialIAP.setAdListener(new AdListener() {
            public void onAdLoaded() {
                ArrayList<String> lParams = new ArrayList<String>();
                lParams.add(0, "onAdLoaded");
                GameHelper.callLuaFunc("admob_iap_result", lParams);
            }

            public void onAdClosed() {
                ArrayList<String> lParams = new ArrayList<String>();
                lParams.add(0, "onAdClosed");
                GameHelper.callLuaFunc("admob_iap_result", lParams);
            }
        });
    }

    /**
     * Returns true only when the SKU is not among the owned in-app items, so an owned and
     * unconsumed SKU is refused. A RemoteException from the query gives false.
     */
    @Override
    public boolean isValidPurchase(String sku) {
        boolean isValid = false;

        // Chek the purchased products
        try {
            if (!getOwnedProducts().contains(sku)) {
                isValid = true;
            }
        } catch (RemoteException e) {
            Log.e("Iap-Ad", "Query purchased product failed.", e);
        }

        return isValid;
    }

    /**
     * Called by the purchase interstitial; on success it completes the purchase with
     * finishPurchase and hands the data to the same verify call as the IabHelper flow.
     */
    @Override
    public void onInAppPurchaseFinished(InAppPurchaseResult result) {
        Log.e("Iap-Ad", "onInAppPurchaseFinished Start");

        int resultCode = result.getResultCode();
        Log.e("Iap-Ad", "result code: " + resultCode);

        String sku = result.getProductId();
        if (resultCode == Activity.RESULT_OK) {

            Log.e("Iap-Ad", "purchased product id: " + sku);

            // getIntExtra returns its default 0 when the extra is missing, and 0 counts as success
            // below.
            int responseCode = result.getPurchaseData().getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = result.getPurchaseData().getStringExtra("INAPP_PURCHASE_DATA");
            String signature = result.getPurchaseData().getStringExtra("INAPP_DATA_SIGNATURE");
            Log.e("Iap-Ad", "response code: " + responseCode);
            Log.e("Iap-Ad", "purchase data: " + purchaseData);

            // Finish current purchase
            result.finishPurchase();

            // Looks up the order ID at the SKU's position: with SKUs "a,b,c", order IDs "1,2,3"
            // and sku "b", payload becomes "2". With no match the payload stays empty.
            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                String[] aSKU = mIAP_strSKUs.split(",");
                String[] aOrderID = mIAP_strOrderIDs.split(",");
                String payload = "";
                for (int i = 0; i < aSKU.length; i++) {
                    if (aSKU[i].equals(sku)) {
                        payload = aOrderID[i];
                        break;
                    }
                }
                // Same four-parameter order as verifyDeveloperPayload, so one game handler serves
                // both purchase flows.
                ArrayList<String> lParams = new ArrayList<String>();
                lParams.add(0, sku);
                lParams.add(1, payload);
                lParams.add(2, purchaseData);
                lParams.add(3, signature);
                GameHelper.callLuaFunc("google_iab_verify_purchase", lParams);
            }
        } else {
            Log.e("Iap-Ad", "Failed to purchase product: " + sku);
        }

        Log.e("Iap-Ad", "onInAppPurchaseFinished End");
    }

    /**
     * Queries owned in-app items with billing API version 3 and no continuation token, so only the
     * first page of results is read. A non-zero response gives an empty list.
     */
    private List getOwnedProducts() throws RemoteException {
        Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
        int response = ownedItems.getInt("RESPONSE_CODE");
        Log.e("Iap-Ad", "Response code of purchased item query");

        if (response == BILLING_RESPONSE_RESULT_OK) {
            return ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Creates the interstitial and requests the first ad at once; every close or load failure
     * sends a new request, so one ad is kept ready. While loading keeps failing, each failure
     * sends another request.
     */
    public static void GoogleAdmob_InitInterstitial(String AdUnitId) {
        Log.i("Ads", "0 InitInterstitial:" + AdUnitId);
        mInterstitialAd = new InterstitialAd(admob_activity);
        mInterstitialAd.setAdUnitId(AdUnitId);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("Ads", "onAdLoaded");
            }

            @Override
            public void onAdClosed() {
                Log.i("Ads", "onAdClosed");
                requestNewInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("Ads", "onAdFailedToLoad " + errorCode);
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    /**
     * Shows only an ad that has loaded; otherwise the call does nothing and the game gets no call.
     */
    public static void GoogleAdmob_ShowInterstitial() {

        admob_activity.runOnUiThread(new Runnable() {
            public void run() {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }

            }
        });
    }

    /**
     * Loads always run on the UI thread, because the listener callbacks that call this may come
     * from elsewhere.
     */
    private static void requestNewInterstitial() {
        admob_activity.runOnUiThread(new Runnable() {
            public void run() {
                if (m_admobTestDevice) {
                    // Request a sample ad that shows test ad with testDevices.
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice(m_admobDeviceId)
                            .build();
                    mInterstitialAd.loadAd(adRequest);
                } else {
                    // Request a sample ad that shows production ad.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);
                }

            }
        });
    }

    // Ad popup
    public static void GoogleAdmob_ShowBanner(String AdUnitId, int width, int height, int position, int padding) {

        // The static entry point hands the call to the activity held in admob_activity.
        admob_activity._showAdPopup(AdUnitId, width, height, position, padding);

    }

    /**
     * Builds and shows the banner only the first time. Later calls return without changes, even
     * with other arguments, because admob_adsInited stays true.
     */
    public void _showAdPopup(String AdUnitId, int width, int height, int position, int padding) {
        if (admob_adsInited == false) {
            admob_adView = new AdView(this);
            admob_adView.setAdUnitId(AdUnitId);
            admob_adView.setAdSize(AdSize.BANNER);
            admob_width = width;
            admob_height = height;
            admob_position = position;
            admob_padding = padding;
            if (admob_adView != null) {
                admob_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        admob_adsInited = true;
                        admob_popUp = new PopupWindow(admob_activity);

                        admob_popUp.setWidth(admob_width);
                        admob_popUp.setHeight(admob_height);

                        // Window layout modes other than 0 take the place of the explicit width
                        // and height set above, so the window wraps its content.
                        admob_popUp.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // With clipping off, the popup may extend past the screen edges.
                        admob_popUp.setClippingEnabled(false);

                        admob_layout = new LinearLayout(admob_activity);
                        admob_mainLayout = new LinearLayout(admob_activity);

                        admob_layout.setPadding(admob_padding, admob_padding, admob_padding, admob_padding);

                        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, 0);
                        admob_layout.setOrientation(LinearLayout.VERTICAL);
                        admob_layout.addView(admob_adView, params);
                        admob_popUp.setContentView(admob_layout);

                        if (m_admobTestDevice) {
                            // Request a sample ad that shows test ad with testDevices.
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addTestDevice(m_admobDeviceId)
                                    .build();
                            admob_activity.admob_adView.loadAd(adRequest);
                        } else {
                            // Request a sample ad that shows production ad.
                            AdRequest adRequest = new AdRequest.Builder().build();
                            admob_activity.admob_adView.loadAd(adRequest);
                        }

                        // Position codes: 1 top, 2 bottom, 3 left, 4 right; any other value keeps
                        // BOTTOM, so 0 also shows at the bottom.
                        int grav = Gravity.BOTTOM;
                        switch (admob_position) {
                            case 1:
                                grav = Gravity.TOP;
                                break;
                            case 2:
                                grav = Gravity.BOTTOM;
                                break;
                            case 3:
                                grav = Gravity.LEFT;
                                break;
                            case 4:
                                grav = Gravity.RIGHT;
                                break;
                        }
                        admob_popUp.showAtLocation(admob_mainLayout, grav, 0, 0);
                        admob_popUp.update();
                    }
                });
            }
        }
    }

    /**
     * Created in onCreate; startSensor and endSensor use it without a null check.
     */
    public static ShakeDetector m_shakeDetector;

    public void startSensor(int kind) {
        // The kind value is passed to ShakeDetector unchanged.
        m_shakeDetector.start(kind);
    }

    public void endSensor() {
        m_shakeDetector.stop();
    }

    /**
     * Schedules only when which equals "xg"; other values are ignored. The date is plain
     * concatenation, so callers must zero-pad: unpadded month "1" with day "12" gives the same
     * digits as month "11" with day "2".
     */
    public void addLocalPush(String which, String title, String text,
                             String year, String month, String day, String hour, String minute) {
        if ("xg".equals(which)) {
            final XGLocalMessage msg = new XGLocalMessage();
            msg.setTitle(title);
            msg.setContent(text);
            msg.setDate(year + month + day);
            msg.setHour(hour);
            msg.setMin(minute);
            XGPushManager
                    .addLocalNotification(getApplicationContext(), msg);
        }

    }

    public void clearLocalPushes() {
        // Clears with both the activity and the application context.
        XGPushManager.clearLocalNotifications(this);
        XGPushManager.clearLocalNotifications(getApplicationContext());
    }

    public void setPushTag(String tag) {

        // Tag changes go to the push service with the application context, so they do not depend
        // on this activity.
        XGPushManager.setTag(getApplicationContext(), tag);
    }

    public void delPushTag(String tag) {

        XGPushManager.deleteTag(getApplicationContext(), tag);
    }

    /**
     * Posts with id 0 every time, so each call replaces the previous notification, and both click
     * branches open main2Activity in a new task. API 11 to 16 shows the fixed texts title and
     * describe as an ongoing notification; strTitle and strMsg are used only from API 17; below
     * API 11 nothing is posted.
     */
    public static void AddNotification(Context con, String strTitle, String strMsg, boolean bOpenNewAppWhenClicked) {
        NotificationManager notificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification=new Notification();
        notification.defaults|=Notification.DEFAULT_SOUND;
        notification.defaults|=Notification.DEFAULT_VIBRATE;
        int icon = mainActivity.getR("icon", "drawable");
        notification.icon = icon;
        notification.tickerText = strMsg;
        notification.when = System.currentTimeMillis();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent it = null;
        if (bOpenNewAppWhenClicked == true) {
            it = new Intent(con, main2Activity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            it = new Intent(
                    con,
                    main2Activity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(con, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(con)
                    .setAutoCancel(true)
                    .setContentTitle("title")
                    .setContentText("describe")
                    .setContentIntent(contentIntent)
                    .setSmallIcon(icon)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true);

            Notification notification1 = builder.getNotification();
            notificationManager.notify(0, notification1);


        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            Notification notification1 = new Notification.Builder(con)
                    .setAutoCancel(true)
                    .setContentTitle(strTitle)
                    .setContentText(strMsg)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(icon)
                    .setWhen(System.currentTimeMillis())
                    .build();
            notificationManager.notify(0, notification1);
        }
    }

    /**
     * Returns actInstance as Object; getGpsPosition casts it back to guagua.
     */
    public static Object getJavaActivity() {
        return actInstance;
    }

    /**
     * Sends both coordinates as one "lat,lon" string, e.g. 1.5 and -2.25 become "1.5,-2.25"; 0,0
     * is what getGpsPosition sends when no location is available.
     */
    public void cb_getGpsPosition(double lat, double lon) {
        ArrayList<String> lParams = new ArrayList<String>();
        lParams.add(0, "" + lat + "," + lon);
        GameHelper.callLuaFunc("sendGpsPosition", lParams);
    }

    public void getGpsPosition() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Built on the UI thread with this activity; when canGetLocation is false, 0,0 is
                // sent at once.
                GPSTracker mGPS = new GPSTracker(getContext(), (guagua) getJavaActivity());
                if (mGPS.canGetLocation == false) {
                    // location unavailable, e.g. the user denied GPS
                    cb_getGpsPosition(0, 0);
                }
            }
        });
    }

    public void ToastMsg(String msg) {
        // Long toast on the UI thread, so it may be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {

                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    // start of webView

    @SuppressLint("SetJavaScriptEnabled")
    public void displayWebView(final int x, final int y, final int width, final int height) {

        // Adds a new transparent WebView to m_webLayout at pixel margins x,y with the given pixel
        // size, with JavaScript on, caching off and zoom controls. Nothing loads until updateURL.
        runOnUiThread(new Runnable() {

            public void run() {
                m_webView = new WebView(actInstance);
                m_webLayout.addView(m_webView);

                // addView gave the view LinearLayout params, which is why this cast holds and why
                // it must come after addView.
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) m_webView.getLayoutParams();
                linearParams.leftMargin = x;
                linearParams.topMargin = y;
                linearParams.width = width;
                linearParams.height = height;
                m_webView.setLayoutParams(linearParams);


                m_webView.setBackgroundColor(Color.TRANSPARENT);

                m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                m_webView.getSettings().setAppCacheEnabled(false);
                m_webView.getSettings().setJavaScriptEnabled(true);

                // for support zoom of webview
                m_webView.getSettings().setSupportZoom(true);
                m_webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                m_webView.getSettings().setBuiltInZoomControls(true);
                m_webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);


                // Returning false lets this WebView load every link itself instead of passing it
                // to another app.
                m_webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                });
            }
        });

    }


    /**
     * Posted to the UI thread in call order, so calling it right after displayWebView still finds
     * the new view; it needs a prior displayWebView.
     */
    public void updateURL(final String url) {
        runOnUiThread(new Runnable() {

            public void run() {
                m_webView.loadUrl(url);
            }
        });
    }

    /**
     * Removes and destroys the view, but m_webView still points to it, so updateURL must not
     * follow without a new displayWebView.
     */
    public void removeWebView() {
        runOnUiThread(new Runnable() {

            public void run() {
                m_webLayout.removeView(m_webView);
                m_webView.destroy();
            }
        });
    }
    // end of webview

    public void showSysMsgBox(String msg) {
        // Same as ToastMsg but with the short duration.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Starts FaceUtil with url and username extras; the outcome arrives through
     * onFaceDialogResult.
     */
    public static void showFaceDialog(String url, String username) {
        actInstance.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(actInstance, FaceUtil.class);
                intent.putExtra("url", url);
                intent.putExtra("username", username);
                actInstance.startActivity(intent);
            }
        });
    }

    public void onFaceDialogResult(final int retCode, final String filename, final String url) {
        // Hands the result over on the Cocos2d-x GL thread, so GameHelper.faceDialogResult never
        // runs on the UI thread.
        actInstance.runOnGLThread(new Runnable() {
            public void run() {
                GameHelper.faceDialogResult(retCode, filename, url);
            }
        });
    }

    /**
     * Checks only; it never asks the user.
     */
    public boolean hasPermissionGetPhoneState() {

        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        return (hasPermission == PackageManager.PERMISSION_GRANTED);

    }

    /**
     * Both branches make the same request, so a rationale changes nothing; no request is made when
     * the permission is already granted.
     */
    public void beginGetPermissionAtRuntimeForAndroidM() {
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale() returns true once the user has denied the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Results of the two permission requests made by this class; any other request code is
        // ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            // The map starts with all five permissions granted, so the ones not requested because
            // they were already granted pass, and the real results then overwrite their entries.
            // If only SEND_SMS was asked for and denied, the toast and request_permission_fail
            // follow; empty result arrays after an interrupted request leave all five granted.
            case MY_PERMISSIONS_REQUEST:
                Log.e("xxx","grantResults length:"+grantResults.length);
                // Initial
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Fill with results
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_SMS, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check that all permissions were granted
                if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED){
                    requestAlertWindowPermission();
                }else {
                    Toast.makeText(mContext, "Some Permission is Denied", Toast.LENGTH_SHORT).show();
                    ArrayList<String> lParams = new ArrayList<String>();
                    GameHelper.callLuaFunc("request_permission_fail", lParams);
                }
                break;
            default:
                break;
        }


    }

    /**
     * Resumes the Gamespark client or creates it if it is still missing, after VPAdView's resume
     * hook.
     */
    @Override
    protected void onResume() {
        super.onResume();
        VPAdView.onResume(this);
        if (mGamespark != null) {
            mGamespark.resume();
        } else {
            sdkInit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        VPAdView.onPause(this);
        if (mGamespark != null) {
            mGamespark.pause();
        }
    }

    /**
     * Nulling mHelper after dispose makes all pending IAB callbacks return early, since each of
     * them checks it for null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // IAB
        Log.e(TAG_IAB, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        // admob
        if (admob_adView != null) {
            admob_adView.destroy();
        }
        if (mGamespark != null) {
            mGamespark.destroy();
        }

    }

    /**
     * Forwards the start of this activity to ValuePotion.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ValuePotion.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ValuePotion.getInstance().onStop(this);
    }

    /**
     * Does not call super, so the back key does not close the activity by default; ValuePotion
     * decides what happens.
     */
    @Override
    public void onBackPressed() {
        ValuePotion.getInstance().onBackPressed(this);
    }

    /**
     * Initializes ValuePotion and its GCM registration, then prepares the banner size and the
     * shared listener that vpBannerAds passes with every request.
     */
    public void initValuepotion() {
        Log.e("xxx", "initValuepotion");
        ValuePotion.init(this, "YOUR_VALUEPOTION_CLIENT_ID", "YOUR_VALUEPOTION_SECRET_KEY");
        VPLog.setLevel(0);

        ValuePotion.initGCM(this, "YOUR_GCM_SENDER_ID");



        final ValuePotion.ValuePotionListener vpListener = new ValuePotion.ValuePotionListener() {
            @Override
            public void onReadyToOpenInterstitial(ValuePotion vp, String placement) {
            }

            @Override
            public void onFailedToOpenInterstitial(ValuePotion vp, String placement, String message) {
            }

            @Override
            public void onCachedInterstitial(ValuePotion vp, String placement) {
            }

            @Override
            public void onFailedToCacheInterstitial(ValuePotion vp, String placement, String message) {
            }

            @Override
            public void onRequestedOpen(ValuePotion vp, String placement, String link) {
            }

            @Override
            public void onRequestedReward(ValuePotion vp, String placement, ArrayList<VPReward> rewards) {
            }

            @Override
            public void onClosedInterstitial(ValuePotion vp, String placement) {
            }

            @Override
            public void onRequestedPurchase(ValuePotion vp, String placement, VPPurchase purchase) {
            }

            @Override
            @Deprecated
            public void onCompleteConversion(ValuePotion vp, String placement) {

            }
        };
         // Every vpBannerAds request uses this 320x100 size.
         m_adDimension = AdDimension._320x100;
         if (m_adListener == null)
         {
             m_adListener = new myAdListener() {
                 @Override
                 public void adPrepared(AdContainer adContainer)
                 {
                     Log.e("xxx", "add ad");
                     // Each prepared ad adds another VPAdView to m_theViewLayout, and earlier ones
                     // are not removed, so repeated requests stack views.
                     VPAdView vpAdView = new VPAdView(mContext);
                     m_theViewLayout.addView(vpAdView);
                     vpAdView.load(adContainer.popAd());
                 }

                 @Override
                 public void adNotFound()
                 {
                     Log.e("xxx", "add NotFound");
                 }
             };
         }

    }

    /**
     * Logs under the event name purchase_coin; amount is parsed with Double.valueOf, so "4.99"
     * becomes 4.99, and a non-numeric string throws NumberFormatException.
     */
    public void addVpPurchase(String orderId, String productId, String amount, String currency)
    {
        Log.e("xxx", "orderId:"+orderId+"  productId:"+productId+"  amount:"+amount+"  currency:"+currency);
        ValuePotion.getInstance().trackPurchaseEvent("purchase_coin", Double.valueOf( amount ).doubleValue(), currency, orderId, productId);
	}


	/**
	 * Same parsing as the short overload, but logged as vpPurchase with the campaign and content
	 * IDs added.
	 */
	public void addVpPurchase(String orderId, String productId, String amount, String currency, String campaignId, String contentId)
    {   
        Log.e("xxx","vpPurchase");
        Log.e("xxx", "orderId:"+orderId+"  productId:"+productId+"  amount:"+amount+"  currency:"+currency);
        ValuePotion.getInstance().trackPurchaseEvent("vpPurchase", Double.valueOf( amount ).doubleValue(), currency, orderId, productId,campaignId,contentId);
	}
	
	
	 /**
	  * Event with no value.
	  */
	 public void addVpEvent(String action)
    {
        Log.e("xxx","addVpEvent:"+action);
        ValuePotion.getInstance().trackEvent(action);
    }

    /**
     * value must parse as a double, or NumberFormatException is thrown.
     */
    public void addVpEvent(String action,String value)
    {
        Log.e("xxx","addVpEventValue:"+action+ "  value:"+value);
        ValuePotion.getInstance().trackEvent(action,Double.valueOf( value ).doubleValue());
    }

    /**
     * The SDK call takes category first and then action and label, unlike this method's parameter
     * order.
     */
    public void addVpEvent(String action,String value,String category,String label)
    {
        Log.e("xxx","addVpEventCategory:"+action+ "  value:"+value+"  category:"+category+"  label:"+label);
        ValuePotion.getInstance().trackEvent(category, action, label,Double.valueOf( value ).doubleValue());
    }
	
     /**
      * roleId becomes the user ID, roleCreate the birth field, myAccount the account type and fr
      * the friend count.
      */
     public  void  enterVpGame(String roleId,int  lv,String  serverId,String  roleCreate,String  myAccount,String  sex,int  fr)
     {
           ValuePotion.setUserId(roleId);
	   ValuePotion.setUserServerId(serverId);
	   ValuePotion.setUserBirth(roleCreate);
	   ValuePotion.setUserGender(sex);
	   ValuePotion.setUserLevel(lv);
	   ValuePotion.setUserFriends(fr);
	   ValuePotion.setUserAccountType(myAccount);
	}
	
	 public  void  vpLvChange(int lv)
	{
	// Updates only the level that enterVpGame set.
	ValuePotion.setUserLevel(lv);
	}
	
	
	public  void  vpDisplayingCampaign(String name)
    {
            Log.e("xxx","vpDisplayingCampaign");
            Log.e("xxx",name);
      	    // Sets the placement on actInstance, the first instance from onCreate.
      	    ValuePotion.getInstance().setInterstitialPlacement(actInstance, name);
	}	
	
  public void vpPreCachingAds()
  {
      Log.e("xxx","vpPreCachingAds");
      // Caches the ending interstitial ahead of use.
      ValuePotion.getInstance().cacheEndingInterstitial(this);
  }
	
  /**
   * Needs initValuepotion for m_adDimension and m_adListener; the result arrives in adPrepared or
   * adNotFound.
   */
  public void vpBannerAds(final String name)
  {      
    runOnUiThread(new Runnable() {
      public void run() {
        Log.e("xxx","vpPreCachingAds");
        Log.e("xxx", "name："+name);
        AdRequestOptions options = new AdRequestOptions.Builder(
                mContext, name, m_adDimension, m_adListener)
                .build();
        ValuePotion.getInstance().requestAd(options);
      }
    });
  }

  /**
   * Builds a new Mimopay client on the UI thread for every payment and starts the channel chosen
   * by paymentid 1 to 15; other ids create the client and start nothing. Keys come from
   * Merchant.get, and if either is missing only a toast appears.
   */
  public void sdkPay(final int paymentid, final String orderId, final String accountId, final String productName, final String productId, final String itemPrice) {

    runOnUiThread(new Runnable() {
      public void run() {

        String secretKeyStaging = null;
        String secretKeyGateway = null;
        try {
          secretKeyStaging = Merchant.get(true, "oyoRNZtRBhHgJlNlpfNnFQ==");
          secretKeyGateway = Merchant.get(false, "b13KudeLg0s698dpAeCDRL==");
        } catch (Exception se) {
          Log.e("xxx", "e: " + se.toString());
        }
        // IDR by default; cases 10 to 12 switch to MYR before they execute.
        String currency = "IDR";
        if (secretKeyStaging != null && secretKeyGateway != null) {
          mMimopay = new Mimopay(
                  getApplicationContext(),
                  accountId,
                  "YOUR_MERCHANT_CODE",
                  productName,
                  orderId,
                  secretKeyStaging,
                  secretKeyGateway,
                  currency,
                  new MimopayInterface() {
                    // Logs each returned line with its index; no result goes back to the game from
                    // this callback.
                    public void onReturn(String what, ArrayList<String> up) {
                      String toastmsg = "";
                      Log.e("xxx", "onReturn: " + what);
                      if (up != null) {
                        toastmsg += what + "\n\n";
                        int count = up.size();
                        for (int i = 0; i < count; ++i) {
                          String s = up.get(i);
                          toastmsg += s + "\n";
                          Log.e("xxx", String.format("[%d] %s", i, s));
                        }
                      }
                    }
                  });
          mMimopay.enableGateway(true);
          mMimopay.enableLog(true);
          // Cases 14 and 15 differ only in whether itemPrice is passed.
          switch (paymentid) {
            case 1:
              mMimopay.executeTopup("smartfren");
              break;
            case 2:
              mMimopay.executeTopup("sevelin");
              break;
            case 3:
              mMimopay.executeATMs("atm_bca",itemPrice);
              break;
            case 4:
              mMimopay.executeATMs("atm_bersama",itemPrice);
              break;
            case 5:
              mMimopay.executeUPointHrn();
              break;
            case 6:
              mMimopay.executeUPointAirtime(itemPrice);
              break;
            case 7:
              mMimopay.executeXLAirtime(itemPrice);
              break;
            case 8:
              mMimopay.executeXLHrn();
              break;
            case 9:
              mMimopay.executeIndosatAirtime(itemPrice);
              break;
            case 10:
              mMimopay.setCurrency("MYR");
              mMimopay.executeMPointAirtime(itemPrice);
              break;
            case 11:
              mMimopay.setCurrency("MYR");
              mMimopay.executeDPointAirtime(itemPrice);
              break;
            case 12:
              mMimopay.setCurrency("MYR");
              mMimopay.executeCelcomAirtime(itemPrice);
              break;
            case 13:
              mMimopay.executeVnTelco();
              break;
            case 14:
              mMimopay.executeTriAirtime();
              break;
            case 15:
              mMimopay.executeTriAirtime(itemPrice);
              break;
          }
        } else {
          Toast.makeText(getApplicationContext(), "secretKey problem!", Toast.LENGTH_LONG).show();
        }
      }
    });
  }

    //--------------AppsFlyer-----------------------

    private void initAppsFlyer( String DevKey)
    {
        // Sets the GCM project number before tracking starts; the conversion listener below only
        // logs what it receives.
        AppsFlyerLib.getInstance().setGCMProjectNumber( "YOUR_GCM_SENDER_ID");
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), DevKey);
        AppsFlyerLib.getInstance().registerConversionListener(  this.mContext, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d(AppsFlyerLib.LOG_TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.d(AppsFlyerLib.LOG_TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                Log.d(AppsFlyerLib.LOG_TAG, "onAppOpenAttribution ");
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(AppsFlyerLib.LOG_TAG, "error onAttributionFailure : " + errorMessage);
            }
        });
    }


    /**
     * Records an af_purchase event with revenue, content type, content ID and currency; payMoney
     * is stored boxed as a Double.
     */
    public void AppsFlyerRevenue(double payMoney, String contentType,String contentId, String currncy) {

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_revenue",payMoney);
        eventValue.put("af_content_type", contentType);
        eventValue.put("af_content_id",contentId );
        eventValue.put("af_currency", currncy);
        AppsFlyerLib.getInstance().trackEvent(this.mContext, "af_purchase", eventValue);
    }

    public void AFSetUid( String uid)
    {
        // Links later AppsFlyer events to this user ID.
        AppsFlyerLib.getInstance().setCustomerUserId(uid);
    }

    public void AFLvChange( int lv)
    {
        // Records a level_up event with af_level set to the new level.
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_level", lv);
        AppsFlyerLib.getInstance().trackEvent(this.mContext, "level_up", eventValue);
    }

}
