/*
 * Builds Android share intents and reports outcomes through ShareWrapper. share,
 * shareWithShortMessage and shareWithApplicationList read ParamN strings and call
 * generateCustomChooserIntent. That method lists every plain-text ACTION_SEND handler, builds one
 * intent per package (mail apps get subject and mailto, shortMessageAppNames get the short text,
 * others the text plus an optional image via getShareIntent) and wraps them in a chooser. The
 * single-target methods send straight to one package or to a mail app on the main thread. Every
 * launch uses SHARE_REQUEST_CODE so onActivityResult can report the close; onlyTextApps, set by
 * fillOnlyTextSharingApps, decides which apps get no image and must be filled before sharing.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareVia implements InterfaceShare, PluginListener {
    /**
     * Cast to Activity for every startActivityForResult call, so it must be an Activity.
     */
    Context context;

    /**
     * Lowercased app labels; getShareIntent attaches no image for these.
     */
    List<String> onlyTextApps;
    /**
     * Lowercased app labels that receive the shortMessage text instead of the full text.
     */
    List<String> shortMessageAppNames;
    private final String SHARE_TITLE = "Share with";
    private final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    private final String TWITTER_CLASS_NAME = "com.twitter.android.composer.ComposerActivity";
    /**
     * Every activity this class starts uses this code, which is how onActivityResult recognizes
     * share results.
     */
    final int SHARE_REQUEST_CODE = 100;

    public ShareVia(Context context) {
        this.context = context;
        // Registered directly so onActivityResult calls reach this object.
        PluginWrapper.addListener(this);
        onlyTextApps = new ArrayList<String>();
        shortMessageAppNames = new ArrayList<String>();
        fillShortMessageAppNames();
    }

    private void fillShortMessageAppNames() {
        shortMessageAppNames.add("twitter");
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> devInfo) {

    }

    @Override
    public void share(final Hashtable<String, String> info) {
    }


    /**
     * [subject, text, imagePath]
     *
     */

    public void share(JSONObject params) {
        try {
            Log.d("share", params.toString());
            String subject = params.getString("Param1");
            String text = params.getString("Param2");
            String imagePath = params.getString("Param3");
            // The array holds a single null, but showAllApps is true so the name list is never
            // consulted; the same text serves as both full and short message.
            Intent shareIntent = generateCustomChooserIntent(new String[1], subject, text, text, imagePath, true);
            ((Activity) context).startActivityForResult(shareIntent, SHARE_REQUEST_CODE);
        } catch (Exception e) {
        }
    }

    public void shareWithShortMessage(JSONObject params) {
        try {
            Log.d("share", params.toString());
            String subject = params.getString("Param1");
            String text = params.getString("Param2");
            String shortMessage = params.getString("Param3");
            String imagePath = params.getString("Param4");
            // Same as share except that apps in shortMessageAppNames get shortMessage instead of
            // text.
            Intent shareIntent = generateCustomChooserIntent(new String[1], subject, text, shortMessage, imagePath, true);
            ((Activity) context).startActivityForResult(shareIntent, SHARE_REQUEST_CODE);
        } catch (Exception e) {
        }
    }

    public void shareViaTwitter(final String message) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    // An explicit component means a missing app makes startActivityForResult throw
                    // ActivityNotFoundException, which is turned into a failure result.
                    intent.setComponent(new ComponentName(TWITTER_PACKAGE_NAME, TWITTER_CLASS_NAME));
                    ((Activity) context).startActivityForResult(intent, SHARE_REQUEST_CODE);
                } catch (ActivityNotFoundException ex) {
                    ShareWrapper.onShareResult(ShareVia.this, 7, "Twitter error");
                }
            }
        });
    }

    public void shareViaWhatsApp(final String message) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                    whatsappIntent.setType("text/plain");
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, message);
                    // setPackage restricts resolution to that one package, so if it is not
                    // installed the launch throws and a failure result is reported.
                    whatsappIntent.setPackage(WHATSAPP_PACKAGE_NAME);
                    ((Activity) context).startActivityForResult(whatsappIntent, SHARE_REQUEST_CODE);
                } catch (ActivityNotFoundException ex) {
                    ShareWrapper.onShareResult(ShareVia.this, 5, "WhatsApp error");
                }
            }
        });
    }

    /**
     * [share_app_name_list, subject, text, imagePath]
     *
     */

    public void shareWithApplicationList(JSONObject params) {
        try {
            String appNames = params.getString("Param1");
            String subject = params.getString("Param2");
            String text = params.getString("Param3");
            String imagePath = params.getString("Param4");


            // For example "Gmail, Drive" becomes ["gmail", "drive"], which is compared against
            // lowercased app labels, not package names, with showAllApps false.
            String[] entries = appNames.split(",");
            String[] appNameList = new String[entries.length];
            for (int i = 0; i < entries.length; i++) {
                appNameList[i] = entries[i].trim().toLowerCase(Locale.ENGLISH);
            }
            Intent shareIntent = generateCustomChooserIntent(appNameList, subject, text, text, imagePath, false);
            ((Activity) context).startActivityForResult(shareIntent, SHARE_REQUEST_CODE);
        } catch (Exception e) {
        }
    }

    /**
     * Use when you want to provide email receiver ID for sending emails
     * @param params containing receiver = Param1, subject = Param2, text = Param3
     *
     * */
    public void shareViaMail(final JSONObject params) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String receiver = "";
                String subject = "";
                String text = "";
                try {
                    receiver = params.getString("Param1");
                    subject = params.getString("Param2");
                    text = params.getString("Param3");
                } catch (JSONException e) {
                }
                // EXTRA_EMAIL takes an array of addresses, so the single receiver is wrapped.
                String[] to = {receiver};
                Activity activity = (Activity) PluginWrapper.getContext();
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.putExtra(Intent.EXTRA_EMAIL, to);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // resolveActivity returns null when no installed app handles mailto, in which case
                // a failure is reported instead of launching.
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
                } else {
                    ShareWrapper.onShareResult(ShareVia.this, 6, "Your device can't send mail. Please configure mail.");
                }
            }
        });
    }


    /**
     * Returns a chooser whose targets are explicit intents, at most one per package; showAllApps
     * ignores onlyTheseAppNames, otherwise only apps whose lowercased label is in that array are
     * offered.
     */
    private Intent generateCustomChooserIntent(String[] onlyTheseAppNames, String subject, String smallText, String shortMessage, String imagePath, boolean showAllApps) {
        HashSet<String> seen = new HashSet<String>();
        List<Intent> intentList = new ArrayList<Intent>();
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        List<String> mailApplicationNames = getMailApplicationNames();

        // One package can appear several times here if it has several share activities.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(sendIntent, 0);
        if (!resInfo.isEmpty()) {
            List<String> onlyTheseAppNameList = Arrays.asList(onlyTheseAppNames);
            for (ResolveInfo resolveInfo : resInfo) {
                if (resolveInfo.activityInfo == null) continue;
                String packageName = resolveInfo.activityInfo.packageName;
                String className = resolveInfo.activityInfo.name;
                String appName = String.valueOf(resolveInfo.activityInfo.loadLabel(context.getPackageManager()));
                // Only the first activity of each package is kept; e.g. an app with two share
                // activities shows once.
                if (seen.contains(packageName)) continue;
                if ((showAllApps || onlyTheseAppNameList.contains(appName.toLowerCase(Locale.ENGLISH)))) {
                    seen.add(packageName);
                    // Built before branching; the mail and default branches clone it, while the
                    // short-message branch builds its own.
                    Intent intent = getShareIntent(appName.toLowerCase(Locale.ENGLISH), smallText, imagePath);
                    // Mail apps are recognized by label from getMailApplicationNames, and get a
                    // mailto data URI and the subject.
                    if (mailApplicationNames.contains(appName.toLowerCase(Locale.ENGLISH))) {
                        Intent cloned = (Intent) intent.clone();
                        cloned.setPackage(packageName);
                        cloned.setClassName(packageName, className);
                        cloned.setData(Uri.parse("mailto:"));
                        cloned.setType("text/plain");
                        cloned.putExtra(Intent.EXTRA_SUBJECT, subject);
                        cloned.putExtra(Intent.EXTRA_TEXT, smallText);
                        intentList.add(cloned);
                    } else if (shortMessageAppNames.contains(appName.toLowerCase(Locale.ENGLISH))) {
                        // Built fresh with shortMessage; an image is still attached unless the app
                        // is also in onlyTextApps.
                        Intent cloned = getShareIntent(appName.toLowerCase(Locale.ENGLISH), shortMessage, imagePath);
                        cloned.setPackage(packageName);
                        cloned.setClassName(packageName, className);
                        intentList.add(cloned);
                    } else {
                        Intent cloned = (Intent) intent.clone();
                        cloned.setPackage(packageName);
                        cloned.setClassName(packageName, className);
                        intentList.add(cloned);
                    }
                }
            }
            // The last intent becomes the chooser's main target and the rest go into
            // EXTRA_INITIAL_INTENTS, so each collected intent appears once.
            Intent shareIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), SHARE_TITLE);
            shareIntent.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
            return shareIntent;
        } else
            return Intent.createChooser(sendIntent, SHARE_TITLE);
    }

    /**
     * Labels of apps handling message/rfc822 sends, lowercased to match the comparisons in
     * generateCustomChooserIntent.
     */
    private List<String> getMailApplicationNames() {
        Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
        mailIntent.setType("message/rfc822");
        List<ResolveInfo> mailInfo = context.getPackageManager().queryIntentActivities(mailIntent, 0);
        List<String> mailApplicationNames = new ArrayList<String>();
        for (ResolveInfo resolveInfo : mailInfo) {
            String appName = String.valueOf(resolveInfo.activityInfo.loadLabel(context.getPackageManager()));
            mailApplicationNames.add(appName.toLowerCase(Locale.ENGLISH));
        }
        return mailApplicationNames;
    }

    private String getImagePath(String imagePath) {
        return "file:///" + imagePath;
    }

    @Override
    public void setDebugMode(boolean isDebugMode) {

    }

    @Override
    public String getPluginVersion() {
        return null;
    }

    @Override
    public String getSDKVersion() {
        return null;
    }

    /**
     * @param applications Formatted string containing applications names with comma as separator
     *                     Applications entered in this string would receive only text
     */
    public void fillOnlyTextSharingApps(String applications) {
        // This replaces the whole list. Entries are trimmed and lowercased, so "Gmail, Drive"
        // yields "gmail" and "drive".
        onlyTextApps = new ArrayList<String>();
        // Must run before a share call for the list to take effect, since getShareIntent reads
        // onlyTextApps when intents are built.
        for (String application : applications.split(",")) {
            onlyTextApps.add(application.trim().toLowerCase(Locale.ENGLISH));
        }
    }

    private Intent getShareIntent(String appName, String shareText, String imagePath) {
        Intent data = new Intent(android.content.Intent.ACTION_SEND);
        data.setType("text/plain");
        data.putExtra(Intent.EXTRA_TEXT, shareText);
        if (!onlyTextApps.contains(appName) && (imagePath != null && !imagePath.isEmpty())) {
            data.putExtra(Intent.EXTRA_STREAM, Uri.parse(getImagePath(imagePath)));
            data.setType("image/*");
        }
        return data;
    }

    //--------------------------------------
    //  Interface implementations
    //--------------------------------------

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity launched with this code reports a close regardless of resultCode or data;
        // false is always returned.
        if (requestCode == SHARE_REQUEST_CODE) {
            ShareWrapper.onShareResult(this, 4, "Share Closed");
        }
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

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
