/*
 * Shared fixtures and a runnable walk-through for the plugin tests. Static helpers prepare the
 * Robolectric device (requested and granted permissions, Android id, a location), register apps
 * that accept shares, build engine-style JSON arguments, pump the main looper and read logs by
 * tag. play() uses them in order: device and apps first, then the activity, then each plugin in
 * turn, printing what reached the logs, preferences and server. The other test classes import
 * these helpers, so changing a value here (the Android id, the coordinates, the app packages)
 * changes what they must expect.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;

import com.alnolia.installreferernotifier.InstallReferrerNotifier;
import com.android.installreferrer.api.InstallReferrerClient;
import com.singular.sdk.Singular;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import notifyserver.NotifyServer;

import org.cocos2dx.plugin.PluginSingular;
import org.cocos2dx.plugin.PluginWrapper;
import org.cocos2dx.plugin.ShareVia;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: plays the game's part under Robolectric, the Android host here. Its activity hands
 * itself to PluginWrapper and forwards its lifecycle; it creates the plugins and calls them with
 * JSON as the engine would, and sends the install and login notices to the notify stand-in.
 * Run with: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /** The game's activity, as the host wires it. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs in onCreate, before any plugin is built from this activity, because plugins and
            // helpers read the context through PluginWrapper.getContext.
            PluginWrapper.init(this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Forwarding the lifecycle lets controller.pause().resume() reach the SDK;
            // PluginSingularTest expects onActivityPaused and onActivityResumed from exactly this
            // path.
            PluginWrapper.onResume();
        }

        @Override
        protected void onPause() {
            super.onPause();
            PluginWrapper.onPause();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Activity results reach the plugins only through this forward; ShareVia's "Share
            // Closed" log depends on it.
            PluginWrapper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The engine's call shape: the values under "Param1", "Param2", ... */
    public static JSONObject params(Object... values) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < values.length; i++) {
            // Numbering starts at 1, so params("a", 3) gives {"Param1":"a","Param2":3}.
            params.put("Param" + (i + 1), values[i]);
        }
        return params;
    }

    /** Installs Gmail (which takes mail too), WhatsApp, Twitter and Drive. */
    public static void installShareApps() throws Exception {
        // Only Gmail is registered for mail, so a mailto: intent can resolve to it alone.
        installShareApp("Gmail", "com.google.android.gm", true);
        installShareApp("WhatsApp", "com.whatsapp", false);
        installShareApp("Twitter", "com.twitter.android", false);
        installShareApp("Drive", "com.google.android.apps.docs", false);
    }

    /** Installs an app whose share activity takes text/plain, and mail when mail is true. */
    private static void installShareApp(String label, String packageName, boolean mail) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName(packageName, packageName + ".ShareActivity");
        // The label is how apps are named in the lists the tests pass, such as "WhatsApp, Gmail".
        packageManager.addActivityIfNotPresent(activity).nonLocalizedLabel = label;
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        if (mail) {
            // The mail app takes message/rfc822 on SEND and has a separate SENDTO filter for the
            // mailto scheme.
            send.addDataType("message/rfc822");
            IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
            sendTo.addDataScheme("mailto");
            sendTo.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(activity, sendTo);
        }
        // Implicit intents passed to startActivity match only filters that carry CATEGORY_DEFAULT,
        // so without it the app would not be found.
        send.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(activity, send);
    }

    /** A device with an id, the manifest's permissions granted and a known location. */
    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Listing the permissions as requested in the package info is what lets
        // getAllowedPermissions see them; granting them makes checkSelfPermission report them as
        // held.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = permissions;
        shadowOf(app).grantPermissions(permissions);
        // This id is the deviceid that the notifier tests assert.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.5);
        location.setLongitude(77.1);
        // Makes this the last known location, so getLocation reports it at once without waiting
        // for an update.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Lets the main looper run until done holds, for five seconds at most. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Gives at most 500 rounds of 10 ms, about five seconds. Each round runs work posted to
        // the main looper, such as callbacks sent from background threads. On timeout it returns
        // quietly, leaving the failure to the caller's assertions.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void play() throws Exception {
        prepareDevice();
        installShareApps();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();

        System.out.println("== PluginSingular");
        PluginSingular singular = new PluginSingular(activity);
        singular.setDebugMode(true);
        // The deferred link is set before init so that init receives it; PluginSingularTest shows
        // its parts ending up in the "DeviceHelper" preferences.
        Singular.setDeferredLink("mygame://invite?from=friend42&reward=gems");
        singular.init(params("api-key", "api-secret", "player-1"));
        singular.trackEvent(params("level_up", new JSONObject().put("level", 3)));
        singular.registerForUninstallTracking("push-token-1");
        // Runs the posted SDK calls before their log is printed.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        printLog("Singular SDK");
        System.out.println("DeviceHelper: " + activity.getSharedPreferences("DeviceHelper", Context.MODE_PRIVATE).getAll());

        System.out.println("== ShareVia");
        ShareVia share = new ShareVia(activity);
        share.fillOnlyTextSharingApps("Gmail, Drive");
        share.share(params("Subject", "Come and play", "/sdcard/shot.png"));
        showStarted(activity);
        share.shareWithShortMessage(params("Subject", "Come and play, a long text", "Play!", "/sdcard/shot.png"));
        showStarted(activity);
        share.shareWithApplicationList(params("WhatsApp, Gmail", "Subject", "Come and play", "/sdcard/shot.png"));
        showStarted(activity);
        share.shareViaTwitter("Play!");
        showStarted(activity);
        share.shareViaWhatsApp("Come and play");
        showStarted(activity);
        share.shareViaMail(params("friend@example.com", "Subject", "Come and play"));
        showStarted(activity);
        printLog("ShareWrapper");

        System.out.println("== InstallReferrerNotifier");
        NotifyServer server = new NotifyServer();
        System.setProperty("notify.url", server.url());
        InstallReferrerClient.setReferrer("utm_source=example&utm_medium=banner", 1700000000L, 1700000100L);
        InstallReferrerNotifier.notifyInstall("organic", "uid-1,uid-2", "2.0");
        shadowOf(Looper.getMainLooper()).idle();
        // An empty token with the "guest" type takes the guest-login path.
        InstallReferrerNotifier.notifyLogin("menu", "player-1", "", "guest", "uid-1", "2.0");
        final SharedPreferences referrers = activity.getSharedPreferences("REFERRERS", Context.MODE_PRIVATE);
        // Waits until "REFERRERS" holds three entries, such as the install flag, the referrer and
        // the user flag that the notifier test reads.
        runUntil(() -> referrers.getAll().size() == 3);
        for (Object request : server.requests()) {
            System.out.println("notify server got: " + request);
        }
        System.out.println("REFERRERS: " + referrers.getAll());
        server.stop();
    }

    /** Prints the intent that the activity started, each app's intent in a chooser, and gives the result back. */
    private static void showStarted(Activity activity) {
        // Idles first so any queued start has run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + started + " " + started.getExtras());
        // A chooser carries the other apps' intents under EXTRA_INITIAL_INTENTS; direct shares
        // have none, which the null check allows for.
        Parcelable[] initial = started.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        for (int i = 0; initial != null && i < initial.length; i++) {
            System.out.println("    " + initial[i] + " " + ((Intent) initial[i]).getExtras());
        }
        // Sends RESULT_OK back through onActivityResult, which exercises ShareVia's result
        // handling via PluginWrapper.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
    }

    /** The messages logged under tag. */
    public static List<String> logOf(String tag) {
        List<String> messages = new ArrayList<String>();
        // ShadowLog keeps the messages logged under the tag in order, which lets the tests compare
        // whole lists.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void printLog(String tag) {
        for (String message : logOf(tag)) {
            System.out.println(tag + ": " + message);
        }
    }
}
