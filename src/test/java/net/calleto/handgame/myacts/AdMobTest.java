/*
 * Drives guagua's static AdMob entry points and drains the main looper after each one, since the
 * UI work they post runs there.
 */
package net.calleto.handgame.myacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

public class AdMobTest extends GameTestBase {

    @Test
    public void bannerPopupShowsOnceAtThePositionAsked() {
        // Position 1 puts the banner at the top, 320 by 50, with the last argument as top padding.
        // A second call, here with position 2, reuses the same popup rather than opening another.
        guagua.GoogleAdmob_ShowBanner("ca-app-pub-banner", 320, 50, 1, 4);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(320, popup.getWidth());
        assertEquals(50, popup.getHeight());
        LinearLayout layout = (LinearLayout) popup.getContentView();
        assertEquals(4, layout.getPaddingTop());
        assertTrue(layout.getChildAt(0) instanceof AdView);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) layout.getRootView().getLayoutParams();
        assertEquals(Gravity.TOP, params.gravity & Gravity.VERTICAL_GRAVITY_MASK);

        guagua.GoogleAdmob_ShowBanner("ca-app-pub-banner", 320, 50, 2, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(popup, shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void showBeforeAnyLoadShowsNothing() {
        // No ad can load here, so IsIAPLoaded stays false and neither show call starts an
        // activity.
        guagua.GoogleAdmob_InitInterstitial("ca-app-pub-interstitial");
        guagua.GoogleAdmob_InitIAP("ca-app-pub-iap");
        guagua.GoogleAdmob_LoadIAP("gem", "order-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(guagua.GoogleAdmob_IsIAPLoaded());
        guagua.GoogleAdmob_ShowInterstitial();
        guagua.GoogleAdmob_ShowIAP();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
