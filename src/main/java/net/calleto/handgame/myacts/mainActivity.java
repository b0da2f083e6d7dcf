/*
 * Launches the game activity guagua and finishes at once, so the launcher leaves no screen behind.
 * getR looks up resource ids by name through the Cocos2d-x context and returns 0 when none
 * matches.
 */
package net.calleto.handgame.myacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

// The launcher: starts the game and finishes.
public class mainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, guagua.class));
        finish();
    }

    // The id of the app's resource of that name and type.
    public static int getR(String name, String type) {
        Context context = Cocos2dxActivity.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
