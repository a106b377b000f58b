// Stand-in for cocos2d-x's Lua-Java bridge: there is no Lua here, so it logs what the game's Lua would receive.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";

    public static void callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "lua " + luaFunctionId + ": " + value);
    }

    public static void releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "release " + luaFunctionId);
    }
}
