/*
 * Robolectric tests that drive InstallReferrerNotifier end to end against a NotifyServer. Each
 * test prepares a device with a fixed Android id, granted permissions and a simulated location,
 * starts the game activity, and then checks the "REFERRERS" preferences and the requests the
 * server recorded. The notifier answers asynchronously, so each test waits with runUntil for a
 * preference key or a request count before asserting.
 */
package com.alnolia.installreferernotifier;

import static example.ExampleGame.prepareDevice;
import static example.ExampleGame.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.android.installreferrer.api.InstallReferrerClient;

import example.ExampleGame.GameActivity;

import java.util.Map;

import notifyserver.NotifyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerNotifierTest {
    /**
     * Preference keys the notifier is expected to write into "REFERRERS": the install flag, the
     * user flag and the stored referrer.
     */
    private static final String NOTIFIED = "install_notified";
    private static final String USER_NOTIFIED = "com.alnolia.installreferernotifier.user";
    private static final String REFERRER = "com.alnolia.installreferernotifier.referrers";

    private Activity activity;
    private SharedPreferences prefs;
    private NotifyServer server;

    @Before
    public void setUp() throws Exception {
        prepareDevice();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        prefs = activity.getSharedPreferences("REFERRERS", Context.MODE_PRIVATE);
        // Clears any referrer a previous test set, so a test that sets none sees no referrer and
        // expects "NO_REF".
        InstallReferrerClient.setReferrer(null, 0, 0);
        server = new NotifyServer();
        // Points the notifier at this test's server through the notify.url system property, so
        // every request lands in server.requests().
        System.setProperty("notify.url", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void notifyInstallAndWait() throws InterruptedException {
        InstallReferrerNotifier.notifyInstall("organic", "uid-1,uid-2", "3.1");
        // Waits for the install flag to exist, not to be true. Failure tests rely on the flag
        // being stored as false when nothing is sent.
        runUntil(() -> prefs.contains(NOTIFIED));
    }

    @Test
    public void installIsNotifiedOnceWithItsValuesAndSignature() throws Exception {
        InstallReferrerClient.setReferrer("utm_source=ads&utm_medium=banner", 1700000000L, 1700000100L);
        notifyInstallAndWait();
        assertEquals("utm_source=ads&utm_medium=banner", prefs.getString(REFERRER, null));
        assertTrue(prefs.getBoolean(NOTIFIED, false));
        assertEquals(1, server.requests().size());
        Map<String, String> request = server.requests().get(0);
        assertEquals("org.robolectric.default", request.get("app"));
        assertEquals("organic", request.get("source"));
        assertEquals("utm_source=ads&utm_medium=banner", request.get("referrer"));
        // Matches the Android id written by prepareDevice.
        assertEquals("a1b2c3d4e5f6", request.get("deviceid"));
        assertEquals("android", request.get("platform"));
        assertEquals("uid-1,uid-2", request.get("userids"));
        assertEquals("3.1", request.get("version"));
        // The coordinates come from the location simulated in prepareDevice and arrive as decimal
        // strings.
        assertEquals("12.5", request.get("lat"));
        assertEquals("77.1", request.get("long"));
        // The advertising id and the signature are not fixed values here, so only their presence
        // is checked.
        assertFalse(request.get("advid").isEmpty());
        assertFalse(request.get("sig").isEmpty());

        InstallReferrerNotifier.notifyInstall("organic", "uid-1", "3.1");
        // Since the condition never holds, this waits the full five seconds (500 rounds of 10 ms),
        // giving any second send time to appear before the count is checked.
        runUntil(() -> false);
        assertEquals(1, server.requests().size());

        // Passing true sends again even though the install is already marked as notified.
        InstallReferrerNotifier.getInstance().notifyInstall(activity, "forced", true);
        runUntil(() -> server.requests().size() == 2);
        assertEquals("forced", server.requests().get(1).get("source"));
    }

    @Test
    public void withoutReferrerNoRefIsStoredAndSent() throws Exception {
        notifyInstallAndWait();
        assertEquals("NO_REF", prefs.getString(REFERRER, null));
        assertEquals("NO_REF", server.requests().get(0).get("referrer"));
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        // Removing the active network makes isNetworkAvailable false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        notifyInstallAndWait();
        // The default is true, so this passes only if the flag was stored as false, not merely
        // left absent.
        assertFalse(prefs.getBoolean(NOTIFIED, true));
        // The referrer is still stored even though no request could be sent.
        assertEquals("NO_REF", prefs.getString(REFERRER, null));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void unreachableServerLeavesTheInstallUnnotified() throws Exception {
        // With the server already stopped, the request fails and the install must stay unnotified.
        server.stop();
        notifyInstallAndWait();
        assertFalse(prefs.getBoolean(NOTIFIED, true));
    }

    @Test
    public void loginSendsTheUserWithTokenOrGuestHash() throws Exception {
        InstallReferrerNotifier.notifyLogin("menu", "player 1", "token-9", "facebook", "uid-1", "3.1", "ref");
        runUntil(() -> prefs.contains(USER_NOTIFIED));
        assertTrue(prefs.getBoolean(USER_NOTIFIED, false));
        Map<String, String> login = server.requests().get(0);
        assertEquals("player 1", login.get("user"));
        assertEquals("token-9", login.get("token"));
        assertEquals("facebook", login.get("logintype"));
        assertEquals("a1b2c3d4e5f6", login.get("deviceid"));
        assertEquals("ref", login.get("referrer"));
        // The permissions field comes from getAllowedPermissions, and prepareDevice granted this
        // one.
        assertTrue(login.get("permissions").contains("android.permission.ACCESS_FINE_LOCATION"));

        // An empty token makes the notice a guest login, whose token is this fixed 32-digit hex
        // value.
        InstallReferrerNotifier.getInstance().notifyUser(activity, "menu", "player 1", "");
        runUntil(() -> server.requests().size() == 2);
        Map<String, String> guest = server.requests().get(1);
        assertEquals("guest", guest.get("logintype"));
        assertEquals("bdbb87d121bce57f50cc5095a053f10c", guest.get("token"));
    }
}
