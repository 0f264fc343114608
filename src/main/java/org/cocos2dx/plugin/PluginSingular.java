/*
 * Bridges a plugin analytics interface to the Singular SDK. The constructor registers this object
 * as a lifecycle listener on the main thread, so onResume and onPause forward activity state to
 * Singular. init reads key, secret and user ID from a JSON object, builds a SingularConfig with a
 * deferred deep link handler, then initializes the SDK. trackEvent and
 * registerForUninstallTracking also post their SDK calls to the main thread. mIsDebug is read when
 * each posted runnable runs, so setDebugMode must come before init for SDK logging to be switched
 * on; most other interface methods do nothing.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alnolia.DeviceHelper.Helper;
import com.singular.sdk.DeferredDeepLinkHandler;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginSingular implements InterfaceAnalytics, PluginListener {
    private static final String TAG = "Singular";
    private Context mContext;
    /**
     * Read inside main-thread runnables at run time rather than when the call is queued.
     */
    private boolean mIsDebug;

    public PluginSingular(Context context) {
        mContext = context;
        mIsDebug = false;
        // Registration is posted rather than done at once, so lifecycle callbacks reach this
        // object only after the main thread has run it.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PluginWrapper.addListener(PluginSingular.this);
            }
        });
    }

    /**
     * Initialize SDK
     *
     * @param params ApiKey, secret, UserId
     */
    public void init(final JSONObject params) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Defaults stay empty for any key read after a failing one; for example, a missing
                // Param2 leaves both secret and uid as "".
                String key = "";
                String secret = "";
                String uid = "";
                try {
                    key = params.getString("Param1");
                    secret = params.getString("Param2");
                    uid = params.getString("Param3");
                } catch (JSONException e) {
                }

                // Singular initialization
                if (mIsDebug) Log.d(TAG, "init with key " + key + " and custom userId = " + uid);
                // The config is built even when key or secret stayed empty after a parse failure.
                SingularConfig config = new SingularConfig(key,secret);
                if (mIsDebug)
                    config.withLoggingEnabled();
                // Deep links handler
                config.withDDLHandler(new DeferredDeepLinkHandler() {
                    @Override
                    public void handleLink(String url) {
                        // Wraps the deferred link in a bare Intent carrying only its data URI so
                        // Helper.ParseIntent can handle it; any exception, such as from a
                        // malformed URL, is swallowed inside the SDK callback.
                        try {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(url));
                            Helper.ParseIntent(intent);
                        } catch (Exception ex) {
                        }
                    }
                });
                // The application context is passed, so the SDK holds no reference to the activity
                // itself.
                Singular.init(mContext.getApplicationContext(), config);
                // Runs after init in the same runnable; uid is "" when Param3 was missing.
                Singular.setCustomUserId(uid);
            }
        });
    }

    /**
     * Track event
     *
     * @param params Event name and event attributes
     */
    public void trackEvent(final JSONObject params) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String eventName = "";
                // Stays null when Param2 is missing or is not a JSON object, and eventJSON is
                // still called with it.
                JSONObject jsonObject=null;
                try {
                    eventName = params.getString("Param1");
                    jsonObject = params.getJSONObject("Param2");
                } catch (JSONException e) {
                }
                if (mIsDebug) Log.d(TAG, "trackEvent with eventName " + eventName);
                Singular.eventJSON(eventName, jsonObject);
            }
        });
    }

    public void registerForUninstallTracking(final String pushToken){
        // Logs unconditionally, unlike the other methods, which log only when mIsDebug is set.
        Log.d("SingularPlugin"," registerForUninstallTracking");
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Singular.setFCMDeviceToken(pushToken);
            }
        });
    }
    //----------------------------------
    // Interface implementations
    //----------------------------------
    @Override
    public void setCaptureUncaughtException(boolean isEnabled) {
        // not support
    }

    @Override
    public void setDebugMode(boolean isDebugMode) {
        // Affects only init and trackEvent runnables that run after this call.
        mIsDebug = isDebugMode;
    }

    @Override
    public String getSDKVersion() {
        return "7.4.0";
    }

    @Override
    public String getPluginVersion() {
        return "2";
    }

    @Override
    public void startSession(String appKey) {

    }

    @Override
    public void stopSession() {

    }

    @Override
    public void setSessionContinueMillis(int millis) {

    }

    @Override
    public void logEvent(String eventId) {

    }

    @Override
    public void logEvent(String eventId, Hashtable<String, String> paramMap) {

    }

    @Override
    public void logError(String errorId, String message) {

    }

    @Override
    public void logTimedEventBegin(String eventId) {

    }

    @Override
    public void logTimedEventEnd(String eventId) {

    }


    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {
        // Forwarded only because the constructor registered this listener with PluginWrapper.
        Singular.onActivityResumed();
    }

    @Override
    public void onPause() {
        Singular.onActivityPaused();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
