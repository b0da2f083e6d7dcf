package net.calleto.handgame.myacts;

import android.app.Activity;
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
        return Cocos2dxActivity.getContext().getResources().getIdentifier(name, type, Cocos2dxActivity.getContext().getPackageName());
    }
}
