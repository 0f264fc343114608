/*
 * Stand-in for the game engine's plugin framework (PluginWrapper): it is not part of this project.
 * The game's activity hands itself to init and forwards its lifecycle here; plugins register as
 * listeners and post work to the main thread.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {
    private static Context sContext;
    private static final List<PluginListener> sListeners = new ArrayList<PluginListener>();

    /** A new game activity starts with no plugin listening. */
    public static void init(Context context) {
        sContext = context;
        sListeners.clear();
    }

    public static Context getContext() {
        return sContext;
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void addListener(PluginListener listener) {
        sListeners.add(listener);
    }

    public static void onResume() {
        for (PluginListener listener : sListeners) {
            listener.onResume();
        }
    }

    public static void onPause() {
        for (PluginListener listener : sListeners) {
            listener.onPause();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginListener listener : sListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
