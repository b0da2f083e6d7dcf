/*
 * Builds the launcher, then guagua from the intent the launcher started, before each test. After
 * that, logs reads the Robolectric log by tag, lua narrows the Lua bridge's lines to one function,
 * and idleUntil pumps the main looper while other threads work.
 */
package net.calleto.handgame.myacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Starts the app as Android does: the launcher, then the game it starts.
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected Application app;
    protected mainActivity launcher;
    protected ActivityController<guagua> controller;
    protected guagua game;

    @Before
    public void startGame() {
        // Static fields outlive a test, so the previous game's activity is dropped before a new
        // one is made.
        guagua.actInstance = null;
        // Otherwise lines from earlier tests would be counted by logs and lua.
        ShadowLog.clear();
        app = RuntimeEnvironment.getApplication();
        launcher = Robolectric.buildActivity(mainActivity.class).setup().get();
        // The launcher is expected to start the game; this pops that intent off the
        // started-activity queue, so tests see only intents started later.
        Intent start = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(guagua.class, start).setup();
        game = controller.get();
    }

    // The values the game handed to that Lua function, one JSON array each.
    protected static List<String> lua(String function) {
        List<String> values = new ArrayList<String>();
        for (String line : logs(Cocos2dxLuaJavaBridge.TAG)) {
            // Matching the name plus a space keeps lua("plat_login") from picking up
            // "plat_login_off []"; a line plat_login_result ["u-42"] yields ["u-42"].
            if (line.startsWith(function + " ")) {
                values.add(line.substring(function.length() + 1));
            }
        }
        return values;
    }

    protected static List<String> logs(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    // Runs the UI thread's tasks until done, while background threads answer.
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms (about 5 s). A timeout returns quietly, so callers must
        // assert afterwards; a condition already true costs no wait.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
