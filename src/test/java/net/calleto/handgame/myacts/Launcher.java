/*
 * Runs the app once as a device would and asserts nothing, only prints. It finds the launcher
 * activity through the manifest's launch intent, sets it up, builds guagua from the intent the
 * launcher started, makes the game's first Lua-side calls, and prints each message sent to Lua.
 */
package net.calleto.handgame.myacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Starts the app under Robolectric in the host's place (README's start command; not one of the tests):
// the launcher activity of the manifest, then the game it starts, then the game's first calls from Lua.
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName gives Class<?>, hence the unchecked cast. launch is null, and this line
        // throws, when the manifest declares no launcher activity.
        Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        Intent game = shadowOf(app).getNextStartedActivity();
        System.out.println("started " + game.getComponent().getClassName());
        guagua activity = Robolectric.buildActivity(guagua.class, game).setup().get();
        activity.sdkLogin();
        activity.getGpsPosition();
        // Runs the work the two calls posted to the main thread before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            System.out.println("to Lua: " + item.msg);
        }
    }
}
