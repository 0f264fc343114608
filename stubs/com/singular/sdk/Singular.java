/*
 * Stand-in for the Singular analytics SDK, which is not served here: each call is written to the
 * log (tag "Singular SDK") with what it got. A deferred deep link that a test or the example hands
 * over beforehand with setDeferredLink goes to the config's handler on init, as the SDK's servers
 * would send it for a new install.
 */
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Singular {
    private static final String TAG = "Singular SDK";
    private static String sDeferredLink;

    public static void setDeferredLink(String link) {
        sDeferredLink = link;
    }

    public static void init(Context context, SingularConfig config) {
        Log.i(TAG, "init key=" + config.apiKey + " secret=" + config.secret + " logging=" + config.loggingEnabled);
        if (sDeferredLink != null && config.ddlHandler != null) {
            config.ddlHandler.handleLink(sDeferredLink);
        }
        sDeferredLink = null;
    }

    public static void setCustomUserId(String customId) {
        Log.i(TAG, "setCustomUserId " + customId);
    }

    public static void eventJSON(String name, JSONObject args) {
        Log.i(TAG, "eventJSON " + name + " " + args);
    }

    public static void setFCMDeviceToken(String token) {
        Log.i(TAG, "setFCMDeviceToken " + token);
    }

    public static void onActivityResumed() {
        Log.i(TAG, "onActivityResumed");
    }

    public static void onActivityPaused() {
        Log.i(TAG, "onActivityPaused");
    }
}
