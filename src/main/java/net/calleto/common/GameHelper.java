/*
 * Lets Java code call a global Lua function with one string argument, the JSON array of its
 * parameters, and passes the face picker's outcome to Lua that way.
 */
package net.calleto.common;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;

public class GameHelper {

    // Hands the params, as a JSON array string, to the Lua function of that name on the GL thread.
    public static void callLuaFunc(final String name, List params) {
        // Serialized on the caller's thread, so the posted call carries the params as they were at
        // call time; for example (0, "", "u") becomes [0,"","u"].
        final String value = new JSONArray(params).toString();
        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(name, value);
            }
        });
    }

    public static void faceDialogResult(int retCode, String filename, String url) {
        callLuaFunc("face_dialog_result", Arrays.asList(retCode, filename, url));
    }
}
