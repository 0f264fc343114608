package com.alnolia.installreferernotifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.cocos2dx.plugin.PluginWrapper;

public class InstallReferrerNotifier {
    private static final String NOTIFY_URL = "https://notify.example/it.php";

    static final String PREFS_PRIVATE = "REFERRERS";
    private static final String INSTALL_REFFERS_KEY = "com.alnolia.installreferernotifier.referrers";
    private static final String NO_REFERRER="NO_REF";
    private static final String PLATFORM = "android";
	private static final String SERVER_NOTIFIED_KEY = "install_notified";
	private static final String INSTALL_REFFERS_USER_KEY = "com.alnolia.installreferernotifier.user";


	/**
	 * This single eager instance holds the cached location, advertising id and pending queue for
	 * every caller.
	 */
	private static final InstallReferrerNotifier notifier_ = new InstallReferrerNotifier();
    private String advertisingId = "";
    private String latitude = "";
    private String longitude = "";
    private static String userIds = "";
    private static String installTrackVersion = "2.0";
    private static boolean locationCallMade = false;
    private static boolean advIdCallMade = false;

    private Map<String, String> keyParamsMap = new HashMap<String, String>();

    public static InstallReferrerNotifier getInstance() {
        return notifier_;
    }

    /**
     * The statics are overwritten by each call before the work is posted to the main thread, so
     * the latest caller's values win.
     */
    public static void notifyInstall(final String source, final String userIds, final String installTrackVersion) {
        InstallReferrerNotifier.userIds = userIds;
        InstallReferrerNotifier.installTrackVersion = installTrackVersion;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Context context = PluginWrapper.getContext();
                    InstallReferrerNotifier.getInstance().notifyInstall(context, source);
                } catch(Exception e) {
                   e.printStackTrace();
                }
            }
        });
    }

    public static void notifyLogin(final String source, final String user, final String accessToken, final String loginType, final String userIds, final String installTrackVersion) {
        notifyLogin(source, user, accessToken, loginType, userIds, installTrackVersion, "");
    }

    public static void notifyLogin(final String source, final String user, final String accessToken, final String loginType, final String userIds, final String installTrackVersion, final String referrer) {
        InstallReferrerNotifier.userIds = userIds;
        InstallReferrerNotifier.installTrackVersion = installTrackVersion;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = PluginWrapper.getContext();
                    String applicationName = Helper.getApplicationName(context.getApplicationContext());
                    InstallReferrerNotifier.getInstance().notifyUser(context, applicationName, source, user, accessToken, loginType, referrer);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Cached values go straight to the callbacks. The flags stop a second request while one is
     * pending. Whichever callback completes the pair triggers executeAllTasks.
     */
    private void getAsyncParams(final Context context) {
        if (latitude.isEmpty() || longitude.isEmpty()) {
            if (!locationCallMade) {
                locationCallMade = true;
                Helper.getLocation(context);
            }

        } else {
            locationCallback(context, latitude, longitude);
        }

        if (advertisingId.isEmpty()) {
            if (!advIdCallMade) {
                advIdCallMade = true;
                Helper.getAdvertisingId(context);
            }
        } else {
            advertisingIdCallback(context, advertisingId);
        }
    }

    public void notifyInstall(Context context, String source) {
        String applicationName = Helper.getApplicationName(context.getApplicationContext());
        notifyInstall(context, source, applicationName);

    }

    public void notifyInstall(Context context, String source, String applicationName) {
        String storedReferrer = getStoredReferrer(context);

//      check if referrer is stored in local
        Helper.isStringNullOrEmpty(storedReferrer);

        boolean force = false;
        notifyInstall(context, source, applicationName, force);
    }

    void notifyInstall(Context context, String source, boolean force) {
        String applicationName = Helper.getApplicationName(context.getApplicationContext());
        notifyInstall(context, source, applicationName, force);
    }

    /**
     * This is checked before waiting for the referrer, and again in the overload below, because
     * the callback can arrive later.
     */
    void notifyInstall(final Context context, final String source, final String applicationName, final boolean force) {
//        check if user already notified to server for this install
        if (isServerNotified(context.getApplicationContext()) && !force) return;

        InstallReferrerReceiver installReferrerReceiver = new InstallReferrerReceiver();
        installReferrerReceiver.onReferralCallback(new ReferralCallBack() {
            @Override
            public void onReferralReceived(String referrer, long clickTimestamp, long installTimestamp) {
                // The success and error paths meet in the same overload. An error passes "", which
                // is stored as NO_REFERRER.
                notifyInstall(context, referrer, source, applicationName, force);
            }

            @Override
            public void onReferralError(String error) {
                notifyInstall(context, "", source, applicationName, force);
            }
        });
    }

    void notifyInstall(Context context, String referrer, String source, String applicationName, boolean force) {

        Context appContext = context.getApplicationContext();

        if (isServerNotified(appContext) && !force) return;

        String deviceId = Helper.getDeviceId(appContext);
        Helper.getAndroidId(appContext);

//        check for referrer
        String referrer_ = Helper.isStringNullOrEmpty(referrer) ? NO_REFERRER : referrer;
        // The referrer is stored even when there is no network, so it is kept before any early
        // return.
        storeReferrer(appContext, referrer_);

//        check for network
        if (!Helper.isNetworkAvailable(appContext)) {
            // Writing false keeps the install unnotified, so the next call tries again.
            setNotifiedServer(appContext, false);
            return;
        }

//        URL-encode deviceId
        try {
            // UTF-8 is always supported by Java, so this catch is not expected to run.
            deviceId = URLEncoder.encode(deviceId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only queues the key with the install's values as the query prefix. Nothing is sent until
        // location and advertising id are both known.
        if (keyParamsMap != null) {
            keyParamsMap.put(SERVER_NOTIFIED_KEY, installQuery(applicationName, source, referrer_, deviceId));
        }

        getAsyncParams(context);
    }

    public void notifyUser(Context context, String source, String user, String accessToken) {
        String applicationName = Helper.getApplicationName(context.getApplicationContext());
        notifyUser(context, applicationName, source, user, accessToken);
    }

    public void notifyUser(Context context, String applicationName, String source, String user, String accessToken) {
        // A null or empty token counts as a guest login.
        String loginType = Helper.isStringNullOrEmpty(accessToken) ? "guest" : "facebook";
        notifyUser(context, applicationName, source, user, accessToken, loginType);
    }

    public void notifyUser(Context context, String applicationName, String source, String user, String accessToken, String loginType) {
        notifyUser(context, applicationName, source, user, accessToken, loginType, "");
    }

    public void notifyUser(Context context, String applicationName, String source, String user, String accessToken, String loginType, String referrer) {
        // A null loginType throws here.
        if (loginType.equalsIgnoreCase("guest")) {
            String pass = String.format("example%sguest", user);
            accessToken = Helper.calculateMD5Hash(pass);
        }

        Context appContext = context.getApplicationContext();

        String deviceId = Helper.getDeviceId(appContext);
        Helper.getAndroidId(appContext);
        String permissions = Helper.getAllowedPermissions();

//        check for network
        if (!Helper.isNetworkAvailable(appContext)) {
            // Without a network nothing is queued and no flag is written.
            return;
        }

//        URL-encode deviceId and user
        try {
            deviceId = URLEncoder.encode(deviceId, "UTF-8");
            user = URLEncoder.encode(user, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (keyParamsMap != null) {
            keyParamsMap.put(INSTALL_REFFERS_USER_KEY, installQuery(applicationName, source, referrer, deviceId)
                    + String.format("&user=%s&token=%s&logintype=%s&permissions=%s", user, encode(accessToken), encode(loginType), encode(permissions)));
        }

        getAsyncParams(context);
    }

    /**
     * The query prefix that both notices start with. Each value is URL-encoded here but deviceId,
     * which the callers have encoded already.
     */
    private static String installQuery(String applicationName, String source, String referrer, String deviceId) {
        return String.format("?app=%s&source=%s&referrer=%s&deviceid=%s&platform=%s&userids=%s&version=%s",
                encode(applicationName), encode(source), encode(referrer), deviceId, PLATFORM, encode(userIds), encode(installTrackVersion));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }



    private void storeReferrer(Context context, String referrer)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(INSTALL_REFFERS_KEY, referrer);
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    private String getStoredReferrer(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        String referrer = "";
        // The catch keeps "" if a non-String value sits under this key.
        try {
            referrer = settings.getString(INSTALL_REFFERS_KEY, "");
        }
        catch (Exception ex) {

        }
        return referrer;
    }

    private void setNotifiedServer(Context context, boolean isNotified)
    {
        if (context == null) return;

        SharedPreferences settings = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SERVER_NOTIFIED_KEY, isNotified);
        editor.commit();
    }

    private boolean isServerNotified(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        boolean isNotified = settings.getBoolean(SERVER_NOTIFIED_KEY, false);

//        also accept a boolean flag stored under INSTALL_REFFERS_KEY
        try {
            isNotified = isNotified || settings.getBoolean(INSTALL_REFFERS_KEY, false);
        }
        catch (Exception ex) {}

        return isNotified;
    }

    private void setUserNotifiedOnServer(Context context, boolean isNotified)
    {
        if (context == null) return;

        SharedPreferences settings = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(INSTALL_REFFERS_USER_KEY, isNotified);
        editor.commit();
    }

    private void setValueInSharedPref(Context context, String key, boolean value)
    {
        if (context == null) return;

        SharedPreferences settings = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private boolean isUserNotifiedOnServer(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREFS_PRIVATE, Context.MODE_PRIVATE);
        return settings.getBoolean(INSTALL_REFFERS_USER_KEY, false);
    }

    /**
     * Clearing advIdCallMade lets a later getAsyncParams ask again. Sending waits until latitude
     * and longitude are also set.
     */
    void advertisingIdCallback(Context context, String adId) {
        advertisingId = adId;
        advIdCallMade = false;
        if (!latitude.isEmpty() && !longitude.isEmpty()) {
            executeAllTasks(context);
        }
    }

    /**
     * Sending waits until an advertising id is also set.
     */
    void locationCallback(Context context, String lati, String longi) {
        latitude = lati;
        longitude = longi;
        if (!advertisingId.isEmpty()) {
            executeAllTasks(context);
        }
    }

    /**
     * Sends one request per queued key, then empties the map, so each key goes out at most once
     * per queueing. Each value is used as a query prefix. For example, the value "?app=Game" with
     * lat 12.5, long 77.1 and advid abc gives "?app=Game&lat=12.5&long=77.1&advid=abc". The key
     * also names the preference where the result is stored.
     */
    private synchronized void executeAllTasks(final Context context) {
        if (keyParamsMap != null) {
            for (final String key : keyParamsMap.keySet()) {
                String url = String.format("%s&lat=%s&long=%s&advid=%s", keyParamsMap.get(key), latitude, longitude, advertisingId);
                String signature = Helper.getSignature(Helper.getAndroidId(context), url);
                // The signature is escaped after signing, so the signed text is the unescaped url.
                String escapedSignature = Uri.encode(signature);
                String urlCompleteSigned = String.format("%s&sig=%s", url, escapedSignature);

                String params[] = {System.getProperty("notify.url", NOTIFY_URL), urlCompleteSigned};

                InstallNotifyTask task = new InstallNotifyTask();
                task.addInstallNotifyTaskListener(new InstallNotifyTaskListener() {
                    @Override
                    public void onCompleted(boolean isSuccess) {
                        // For SERVER_NOTIFIED_KEY this writes the flag that isServerNotified
                        // reads, so a stored true stops later unforced install notifications.
                        setValueInSharedPref(context, key, isSuccess);
                    }
                });
                task.execute(params);
            }
            keyParamsMap.clear();
        }
    }

    private interface InstallNotifyTaskListener {
        void onCompleted(boolean success);
    }

    private class InstallNotifyTask extends AsyncTask<String, Integer, Boolean> {

        private Vector<InstallNotifyTaskListener> listeners_ = new Vector<InstallNotifyTaskListener>();

        /**
         * Null and duplicate listeners are ignored, so each listener fires once.
         */
        public void addInstallNotifyTaskListener(InstallNotifyTaskListener listener) {
            if (listener != null && !listeners_.contains(listener)) {
                listeners_.add(listener);
            }
        }

        /**
         * Executes only from PENDING, because an AsyncTask can run once and a second execute
         * throws IllegalStateException.
         */
        public void doExecute(String... params) {
            AsyncTask.Status status = this.getStatus();
            switch (status) {
                case PENDING:
                    execute(params);
                    break;
                case FINISHED:
                    break;
                case RUNNING:
                    break;
                default:
                    break;
            }
        }


        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(params[0] + params[1]).openConnection();
                try {
                    return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            fireInstallNotifyTaskListener(result);
            listeners_.clear();
        }

        private void fireInstallNotifyTaskListener(boolean result) {
            for (InstallNotifyTaskListener listener : listeners_) {
                listener.onCompleted(result);
            }
        }

    }
}
