/*
 * Tests PluginSingular by comparing the Singular SDK's log under the "Singular SDK" tag with
 * expected lists. The tests cover init and its debug flag, the deferred link being saved into the
 * "DeviceHelper" preferences by Helper.ParseIntent, and events, the push token and the activity
 * lifecycle reaching the SDK. Each test builds a fresh GameActivity so PluginWrapper has a
 * context, and idles the main looper because plugin calls are posted there.
 */
package org.cocos2dx.plugin;

import static example.ExampleGame.logOf;
import static example.ExampleGame.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alnolia.DeviceHelper.Helper;
import com.singular.sdk.Singular;

import example.ExampleGame.GameActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PluginSingularTest {
    private ActivityController<GameActivity> controller;
    private PluginSingular plugin;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        plugin = new PluginSingular(controller.get());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initStartsTheSdkThenSetsTheUserIdWithLoggingOnlyInDebugMode() throws Exception {
        // The first init comes before setDebugMode(true), so it logs logging=false; the second
        // logs logging=true.
        plugin.init(params("key", "secret", "user-7"));
        idle();
        plugin.setDebugMode(true);
        plugin.init(params("key2", "secret2", "user-8"));
        idle();
        // Each init logs the SDK start first and then setCustomUserId with the third parameter.
        assertEquals(Arrays.asList("init key=key secret=secret logging=false", "setCustomUserId user-7",
                "init key=key2 secret=secret2 logging=true", "setCustomUserId user-8"), logOf("Singular SDK"));
    }

    @Test
    public void deferredLinkIsSavedForTheGame() throws Exception {
        // Setting the link before init lets init pass it on; its query parameters from and reward
        // are stored under their own names.
        Singular.setDeferredLink("mygame://invite?from=friend&reward=gems");
        plugin.init(params("key", "secret", "user"));
        idle();
        SharedPreferences saved = controller.get().getSharedPreferences("DeviceHelper", Context.MODE_PRIVATE);
        assertEquals("mygame://invite?from=friend&reward=gems", saved.getString("deeplink", null));
        assertEquals("friend", saved.getString("from", null));
        assertEquals("gems", saved.getString("reward", null));
    }

    @Test
    public void linkWithoutDataChangesNothing() {
        // An intent with no data returns before the preferences are opened, so the file stays
        // empty.
        Helper.ParseIntent(new Intent());
        assertTrue(controller.get().getSharedPreferences("DeviceHelper", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void eventsTokenAndLifecycleReachTheSdk() throws Exception {
        plugin.trackEvent(params("level_up", new JSONObject().put("level", 3)));
        plugin.registerForUninstallTracking("push-token");
        idle();
        // Lifecycle travels controller, then GameActivity, then PluginWrapper, then the SDK, which
        // logs it after the event and token entries.
        controller.pause().resume();
        assertEquals(Arrays.asList("eventJSON level_up {\"level\":3}", "setFCMDeviceToken push-token",
                "onActivityPaused", "onActivityResumed"), logOf("Singular SDK"));
    }
}
