/*
 * Stand-in for the Gamespark platform sign-in SDK (served nowhere): no sign-in server is here.
 * A login answers 3 with the user id of the account that signIn (a test's own call) signed in,
 * or 6 when none is; a logout answers 4.
 */
package com.gamespark;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Gamespark {
    static final String TAG = "Gamespark";
    private static String sSignedInUserId = null;
    private final GamesparkInterface mInterface;

    public static void signIn(String userId) {
        sSignedInUserId = userId;
    }

    public Gamespark(Activity activity, GamesparkInterface gamesparkInterface, String productId, String productName, String channelId) {
        mInterface = gamesparkInterface;
        Log.i(TAG, "product " + productId + " " + productName + " channel " + channelId);
    }

    public void enableGateway(boolean enable) {
        Log.i(TAG, "gateway " + enable);
    }

    public void execute(int command) {
        if (command == 1 && sSignedInUserId != null) {
            try {
                mInterface.onReturn(3, new JSONObject().put("user_id", sSignedInUserId).toString());
            } catch (JSONException e) {
                mInterface.onReturn(6, e.toString());
            }
        } else if (command == 1) {
            mInterface.onReturn(6, "no account signed in");
        } else if (command == 2) {
            sSignedInUserId = null;
            mInterface.onReturn(4, "logged out");
        }
    }

    public void resume() { Log.i(TAG, "resume"); }
    public void pause() { Log.i(TAG, "pause"); }
    public void destroy() { Log.i(TAG, "destroy"); }
}
