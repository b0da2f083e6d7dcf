/*
 * Drives the guagua activity built by GameTestBase through one public method per test and checks
 * the effect with Robolectric shadows: started intents, permission requests, toasts, the view
 * tree, WebView loads, and lines logged by the SDKs and the Lua bridge. The intent queue starts
 * empty because setup has already taken the launcher's intent.
 */
package net.calleto.handgame.myacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.valuepotion.sdk.ValuePotion;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class GuaguaTest extends GameTestBase {

    @Test
    public void launcherStartsTheGameWithItsLayoutsAndSdks() {
        // The launcher is expected to finish itself once it has started the game.
        assertTrue(launcher.isFinishing());
        ViewGroup content = game.findViewById(android.R.id.content);
        // Child 0, a LinearLayout, is the web view's layout that the WebView test reads, and child
        // 1 is the ad layout that ServicesTest reads.
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof LinearLayout);
        assertNotNull(ValuePotion.getInstance());
        assertTrue(FacebookSdk.isInitialized());
        // The Gamespark class logs its constructor arguments, so this checks the product id, name
        // and channel the game passes.
        assertTrue(logs("Gamespark").contains("product boat_royale Boat Royale channel 2001"));
    }

    @Test
    public void checkPermissionAsksForTheFiveThenOpensTheOverlayScreenWhenAllAreGranted() {
        game.checkPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // checkPermission is expected to ask for exactly these five, in this order.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS),
                Arrays.asList(request.requestedPermissions));
        // All zeros is PackageManager.PERMISSION_GRANTED for each of the five.
        int[] granted = new int[5];
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Intent overlay = shadowOf(app).getNextStartedActivity();
        // With every permission granted, the game is expected to open the overlay setting for its
        // own package.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(Uri.parse("package:net.calleto.handgame"), overlay.getData());
        assertTrue(lua("request_permission_fail").isEmpty());
    }

    @Test
    public void oneDeniedPermissionToastsAndTellsLua() {
        game.checkPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        int[] results = new int[5];
        // Index 3 is SEND_SMS in the order above, and PERMISSION_DENIED is -1, so this tests a
        // single denial among grants.
        results[3] = PackageManager.PERMISSION_DENIED;
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals("Some Permission is Denied", ShadowToast.getTextOfLatestToast());
        // [] is a call with no arguments.
        assertEquals(Arrays.asList("[]"), lua("request_permission_fail"));
        assertNotEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void phoneStatePermissionIsAskedAtRuntime() {
        // Nothing is granted at the start; the request alone grants nothing, only grantPermissions
        // on the shadow does.
        assertFalse(game.hasPermissionGetPhoneState());
        game.beginGetPermissionAtRuntimeForAndroidM();
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(game).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(game.hasPermissionGetPhoneState());
    }

    @Test
    public void ratingOpensThePlayStoreAppWhenItResolvesElseTheWebPage() {
        // Robolectric's package manager resolves no market: intent until told to, so the game is
        // expected to fall back to the web page.
        game.OpenGooglePlayRating();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=net.calleto.handgame"),
                shadowOf(app).getNextStartedActivity().getData());

        // Registers an activity of com.android.vending for exactly the market intent below, so
        // that intent now resolves and the game is expected to aim at that package.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "com.google.android.finsky.activities.MainActivity";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.calleto.handgame"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        game.OpenGooglePlayRating();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(market.getData(), started.getData());
        assertEquals("com.android.vending", started.getComponent().getPackageName());
    }

    @Test
    public void toastsShowTheGamesMessages() {
        game.ToastMsg("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        game.showSysMsgBox("system");
        assertEquals("system", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webViewIsPlacedLoadsTheUrlAndIsRemoved() {
        // The arguments are left, top, width and height: 10 and 20 become the margins, and 300 and
        // 200 the size.
        game.displayWebView(10, 20, 300, 200);
        LinearLayout webLayout = (LinearLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) webLayout.getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        game.updateURL("https://example.com/news");
        assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());
        game.removeWebView();
        // Removing the web view empties the layout but leaves the layout itself in the content
        // view.
        assertEquals(0, webLayout.getChildCount());
    }

    @Test
    public void appsFlyerEventsReachTheSdk() throws Exception {
        // Turned on so the SDK logs the calls checked below under its tag.
        AppsFlyerLib.getInstance().setDebugLog(true);
        game.AFSetUid("player-7");
        game.AppsFlyerRevenue(4.99, "coins", "pack1", "USD");
        game.AFLvChange(12);
        List<String> handedOn = Arrays.asList("setCustomerUserId = player-7",
                "******* sendTrackingWithEvent: af_purchase", "******* sendTrackingWithEvent: level_up");
        // The lines may appear only after other threads post work to the main looper. idleUntil
        // gives up quietly after about 5 s, so the assert follows and prints the whole log if it
        // fails.
        idleUntil(() -> logs(AppsFlyerLib.LOG_TAG).containsAll(handedOn));
        assertTrue(logs(AppsFlyerLib.LOG_TAG).toString(), logs(AppsFlyerLib.LOG_TAG).containsAll(handedOn));
    }

    @Test
    public void lifecycleHandsOnToTheSdks() {
        // Runs the end of the lifecycle; the Gamespark class logs pause and destroy, so these
        // lines show the game passes each step on.
        controller.pause().stop().destroy();
        assertTrue(logs("Gamespark").containsAll(Arrays.asList("pause", "destroy")));
        // containsAll ignores order and extra lines, so only the presence of each step is checked.
        assertTrue(logs("ValuePotion").containsAll(Arrays.asList("onStart", "VPAdView.onResume", "VPAdView.onPause", "onStop")));
    }

    @Test
    public void helpersGiveFreshOrderIdsAndTheActivity() {
        String id = guagua.getRandomOrderId();
        // Only the length and the fact that two calls differ are checked, not the id's format.
        assertEquals(36, id.length());
        assertNotEquals(id, guagua.getRandomOrderId());
        // The static getter is expected to return the very activity the controller built in setup.
        assertSame(game, guagua.getJavaActivity());
    }
}
