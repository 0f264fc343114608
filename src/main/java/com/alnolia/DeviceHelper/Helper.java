package com.alnolia.DeviceHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.cocos2dx.plugin.PluginWrapper;

/**
 * Keeps the deep links that reach the app for the game to read, in the SharedPreferences
 * "DeviceHelper".
 */
public class Helper {
    static final String PREFS_NAME = "DeviceHelper";
    static final String DEEPLINK_KEY = "deeplink";

    /**
     * Saves the intent's link under "deeplink" and each of its query parameters under its own
     * name. An intent with no data changes nothing.
     */
    public static void ParseIntent(Intent intent) {
        Uri data = intent.getData();
        if (data == null) return;

        SharedPreferences.Editor editor = PluginWrapper.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(DEEPLINK_KEY, data.toString());
        if (data.isHierarchical()) {
            for (String name : data.getQueryParameterNames()) {
                editor.putString(name, data.getQueryParameter(name));
            }
        }
        editor.commit();
    }
}
