/*
 * Tests ShareVia's choosers and direct shares against the apps installed by installShareApps. It
 * checks which apps are offered, what each entry carries (subject, text, image stream, type),
 * filtering by a named app list or a text-only list, and the messages logged under "ShareWrapper".
 * The chooser's EXTRA_INTENT and its EXTRA_INITIAL_INTENTS together give one entry per app. They
 * are sorted by package so the indexes are fixed: 0 Drive, 1 Gmail, 2 Twitter, 3 WhatsApp.
 */
package org.cocos2dx.plugin;

import static example.ExampleGame.installShareApps;
import static example.ExampleGame.logOf;
import static example.ExampleGame.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;

import example.ExampleGame.GameActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareViaTest {
    private Activity activity;
    private ShareVia share;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        share = new ShareVia(activity);
    }

    /** The chooser's entries, by package, in package order. */
    private List<Intent> chooserEntries() {
        // Takes the next started intent and fails at once if it is not a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<Intent> entries = new ArrayList<Intent>();
        entries.add((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable entry : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            entries.add((Intent) entry);
        }
        // The order in which the package manager lists apps is not relied on; sorting makes the
        // indexes stable.
        Collections.sort(entries, (a, b) -> a.getPackage().compareTo(b.getPackage()));
        return entries;
    }

    private static List<String> packages(List<Intent> entries) {
        List<String> packages = new ArrayList<String>();
        for (Intent entry : entries) {
            packages.add(entry.getPackage());
        }
        return packages;
    }

    @Test
    public void shareOffersEachAppOnceMailGetsTheSubjectOthersTheImage() throws Exception {
        installShareApps();
        // Adds a second WhatsApp activity that also takes text/plain; the package list below still
        // has com.whatsapp only once.
        ComponentName second = new ComponentName("com.whatsapp", "com.whatsapp.Second");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(second);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(second, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        share.share(params("Subject", "Text", "/sdcard/shot.png"));
        List<Intent> entries = chooserEntries();
        assertEquals(Arrays.asList("com.google.android.apps.docs", "com.google.android.gm", "com.twitter.android", "com.whatsapp"), packages(entries));
        // Gmail, the mail-capable app, gets the subject, while WhatsApp gets none and is sent the
        // image instead.
        assertEquals("Subject", entries.get(1).getStringExtra(Intent.EXTRA_SUBJECT));
        assertNull(entries.get(3).getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("image/*", entries.get(3).getType());
        // The stream is compared as a whole string, so any change in how the path is turned into a
        // URI fails here.
        assertEquals("file:////sdcard/shot.png", entries.get(3).getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("Text", entries.get(2).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void twitterGetsTheShortMessage() throws Exception {
        installShareApps();
        // With an empty image path WhatsApp (index 3) gets plain text; Twitter (index 2) gets the
        // short message instead of the long text.
        share.shareWithShortMessage(params("Subject", "Long text", "Short", ""));
        List<Intent> entries = chooserEntries();
        assertEquals("Short", entries.get(2).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Long text", entries.get(3).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", entries.get(3).getType());
    }

    @Test
    public void applicationListKeepsOnlyTheNamedApps() throws Exception {
        installShareApps();
        share.shareWithApplicationList(params("WhatsApp, Gmail", "Subject", "Text", "/sdcard/shot.png"));
        // Only the named apps are offered, in package order.
        assertEquals(Arrays.asList("com.google.android.gm", "com.whatsapp"), packages(chooserEntries()));

        share.shareWithApplicationList(params("Telegram", "Subject", "Text", "/sdcard/shot.png"));
        // When no named app is installed, nothing is started at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void textOnlyAppsGetNoImage() throws Exception {
        installShareApps();
        share.fillOnlyTextSharingApps("Gmail, Drive");
        share.share(params("Subject", "Text", "/sdcard/shot.png"));
        List<Intent> entries = chooserEntries();
        assertEquals("text/plain", entries.get(0).getType());
        assertNull(entries.get(0).getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(entries.get(1).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", entries.get(2).getType());
    }

    @Test
    public void directSharesGoStraightToTheAppAndTheResultIsClosed() throws Exception {
        installShareApps();
        share.shareViaTwitter("Tweet");
        share.shareViaWhatsApp("Message");
        share.shareViaMail(params("friend@example.com", "Subject", "Text"));
        // Idles before reading so the started activities of all three calls are present.
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // Mail goes as a mailto: intent with the recipient in the EXTRA_EMAIL array.
        assertEquals("mailto:", mail.getDataString());
        assertEquals("friend@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getPackage());
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        // Twitter is started by explicit component, WhatsApp by package only.
        assertEquals("com.twitter.android", twitter.getComponent().getPackageName());
        assertEquals("Tweet", twitter.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).receiveResult(twitter, Activity.RESULT_OK, null);
        // Only this one line is logged, so the direct shares log nothing when they start
        // successfully.
        assertEquals(Arrays.asList("ShareVia 4 Share Closed"), logOf("ShareWrapper"));
    }

    @Test
    public void missingAppsAreReported() throws Exception {
        // checkActivities(true) makes a start that resolves to nothing fail; with no apps
        // installed, each direct share logs its own error, listed here in the order the test
        // expects.
        shadowOf(activity.getApplication()).checkActivities(true);
        share.shareViaTwitter("Tweet");
        share.shareViaWhatsApp("Message");
        share.shareViaMail(params("friend@example.com", "Subject", "Text"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ShareVia 7 Twitter error", "ShareVia 5 WhatsApp error",
                "ShareVia 6 Your device can't send mail. Please configure mail."), logOf("ShareWrapper"));
    }
}
