/*
 * Checks sign-in, ValuePotion analytics and ads, and Mimopay payments on the game from
 * GameTestBase, reading each answer from the lines that the SDK classes, the game and the Lua
 * bridge log.
 */
package net.calleto.handgame.myacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.gamespark.Gamespark;
import com.valuepotion.sdk.VPAdView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Sign-in, ValuePotion, and Mimopay payments.
public class ServicesTest extends GameTestBase {

    @Test
    public void signInPassesTheUserIdAndLogoutTurnsItOff() {
        // Gamespark keeps the signed-in user in a static field that outlives a test; the logout
        // below clears it.
        Gamespark.signIn("u-42");
        game.sdkLogin();
        assertEquals(Arrays.asList("[\"u-42\"]"), lua("plat_login_result"));
        game.sdkLogout();
        assertEquals(Arrays.asList("[]"), lua("plat_login_off"));
        game.sdkLogin();
        // With nobody signed in, the Gamespark class answers 6, and the game is expected to tell
        // Lua [0].
        assertEquals(Arrays.asList("[0]"), lua("plat_login_fail"));
    }

    @Test
    public void analyticsTrackTheirOwnValues() {
        game.addVpPurchase("o-1", "gem", "4.99", "USD");
        game.addVpPurchase("o-2", "gem", "1.5", "IDR", "camp-1", "content-1");
        game.addVpEvent("open");
        game.addVpEvent("score", "12");
        game.addVpEvent("win", "3", "battle", "boss");
        game.enterVpGame("role-1", 7, "s1", "2026-01-01", "account", "m", 3);
        game.vpLvChange(8);
        // The four-argument purchase logs as purchase_coin and the six-argument one as vpPurchase.
        // "12" and "3" reach the SDK as the doubles 12.0 and 3.0. enterVpGame's role-1, s1, 7 and
        // 3 become the user id, server, level and friends.
        assertTrue(logs("ValuePotion").toString(), logs("ValuePotion").containsAll(Arrays.asList(
                "purchase purchase_coin 4.99 USD o-1 gem", "purchase vpPurchase 1.5 IDR o-2 gem camp-1 content-1",
                "event open", "event score 12.0", "event battle win boss 3.0",
                "userId role-1", "userServerId s1", "userLevel 7", "userFriends 3", "userLevel 8")));
    }

    @Test
    public void bannerIsAddedOnlyWhenAnAdIsPreparedAndBackEndsTheGame() {
        ViewGroup adLayout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1);
        game.vpDisplayingCampaign("ending");
        game.vpPreCachingAds();
        // An empty placement adds nothing to the ad layout at child 1 and logs add NotFound under
        // xxx.
        game.vpBannerAds("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adLayout.getChildCount());
        assertTrue(logs("xxx").contains("add NotFound"));
        game.vpBannerAds("main_banner");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adLayout.getChildCount());
        assertEquals(320, ((VPAdView) adLayout.getChildAt(0)).getLayoutParams().width);
        assertTrue(logs("ValuePotion").containsAll(Arrays.asList("interstitialPlacement ending", "cacheEndingInterstitial")));

        // Back is expected to finish the game activity.
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void paymentsAnswerUnpaidWithChannelAmountAndCurrency() {
        // Channel 3 is expected as atm_bca with its amount in IDR, 12 as celcom_airtime in MYR,
        // and 99 gets no answer. Mimopay's unpaid answer appends the currency and then the
        // transaction id (the order id here), e.g. [atm_bca, 10000, IDR, order-1], which the game
        // logs one indexed line at a time.
        game.sdkPay(3, "order-1", "account", "Gems", "gem", "10000");
        game.sdkPay(12, "order-2", "account", "Gems", "gem", "5");
        game.sdkPay(99, "order-3", "account", "Gems", "gem", "5");
        List<String> answers = new ArrayList<String>();
        for (String line : logs("xxx")) {
            if (line.startsWith("onReturn") || line.startsWith("[")) {
                answers.add(line);
            }
        }
        assertEquals(Arrays.asList("onReturn: unpaid", "[0] atm_bca", "[1] 10000", "[2] IDR", "[3] order-1",
                "onReturn: unpaid", "[0] celcom_airtime", "[1] 5", "[2] MYR", "[3] order-2"), answers);
    }
}
