/*
 * Stand-in for the Cocos2d-x Lua bridge: the game's Lua scripts are not here,
 * so each call is logged as one line (tag, function name, value) in their place.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i(TAG, luaFunctionName + " " + value);
        // Fixed 0 here; the engine's native call returns the Lua function's result.
        return 0;
    }
}
