/*
 * Stand-in for the game engine's plugin framework: hands a share result to the game, here as a
 * log line with the plugin's class name, the code and the message.
 */
package org.cocos2dx.plugin;

import android.util.Log;

public class ShareWrapper {
    public static void onShareResult(InterfaceShare plugin, int code, String message) {
        Log.i("ShareWrapper", plugin.getClass().getSimpleName() + " " + code + " " + message);
    }
}
