/*
 * Gathers device facts for the install referrer notifier (app label, Android id, network state,
 * granted permissions) and makes MD5 hex digests and HMAC-SHA256 signatures. The class keeps no
 * state of its own. Most methods return their answer at once, but getLocation and getAdvertisingId
 * answer later by calling into InstallReferrerNotifier. getAllowedPermissions and getAdvertisingId
 * go through PluginWrapper, so they need the game activity to have run PluginWrapper.init first;
 * the other methods use the Context they are given.
 */
package com.alnolia.installreferernotifier;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.cocos2dx.plugin.PluginWrapper;

/**
 * Device, network and signing helpers for InstallReferrerNotifier. Location and advertising id
 * arrive later, through the notifier's locationCallback and advertisingIdCallback.
 */
public class Helper {

    /**
     * loadLabel gives a CharSequence from the manifest; String.valueOf turns it into a plain
     * String for callers.
     */
    public static String getApplicationName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static boolean isStringNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The device id is the Android id, so callers get "" rather than null when the setting is
     * unset.
     */
    public static String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    public static String getAndroidId(Context context) {
        // Settings.Secure.getString returns null when ANDROID_ID has no value, which is mapped to
        // "" so callers never need a null check.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network; that case and a
        // network that is not connected both give false.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String calculateMD5Hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // MD5 yields 16 bytes, and each is written as two lowercase hex digits, giving 32
            // characters. For a byte the %x conversion adds 256 to negative values, so -1 becomes
            // "ff" and 10 becomes "0a".
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Every Java platform must support MD5, so this path should not be reached; it is
            // rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The permissions that the app asks for in its manifest and holds, comma separated.
     */
    public static String getAllowedPermissions() {
        // Uses PluginWrapper's context rather than a parameter, so the activity must have passed
        // itself to PluginWrapper.init before this runs.
        Context context = PluginWrapper.getContext();
        List<String> allowed = new ArrayList<String>();
        try {
            String[] requested = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // requestedPermissions is null when the manifest asks for nothing; the loop condition
            // covers that, and the result is then "".
            for (int i = 0; requested != null && i < requested.length; i++) {
                // A permission that is requested but not granted at runtime is left out of the
                // list.
                if (context.checkSelfPermission(requested[i]) == PackageManager.PERMISSION_GRANTED) {
                    allowed.add(requested[i]);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // With INTERNET and ACCESS_FINE_LOCATION both granted this gives
        // "android.permission.INTERNET,android.permission.ACCESS_FINE_LOCATION". If the package
        // lookup fails, the list is empty and the result is "".
        return TextUtils.join(",", allowed);
    }

    /**
     * HMAC-SHA256 of text under key, Base64 encoded; "" when it can't be made (an empty key).
     */
    public static String getSignature(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // NO_WRAP keeps the Base64 text on one line with no trailing newline. The 32-byte MAC
            // becomes 44 characters.
            return Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Hands the last known location to locationCallback, or asks for one update when there is none.
     * Without the location permission nothing is reported.
     */
    public static void getLocation(final Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // With enabledOnly true, only enabled providers are considered. If none is enabled,
            // the null provider makes the next call throw, and the catch below absorbs it, just as
            // it absorbs the SecurityException raised when the location permission is missing.
            String provider = manager.getBestProvider(new Criteria(), true);
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                reportLocation(context, location);
                return;
            }
            // Asks for one fix only. The listener runs on the main looper, so locationCallback is
            // called on the main thread here as well.
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    reportLocation(context, location);
                }
            }, Looper.getMainLooper());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void reportLocation(Context context, Location location) {
        // Coordinates are passed as decimal strings; latitude 12.5 becomes "12.5".
        InstallReferrerNotifier.getInstance().locationCallback(context, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
    }

    /**
     * Reads the advertising id off the main thread and hands it to advertisingIdCallback on the
     * main thread; "" when it can't be read.
     */
    public static void getAdvertisingId(final Context context) {
        // Reading the advertising id is a blocking call that the Play services client refuses on
        // the main thread, so it runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = "";
                try {
                    // Any failure, such as Play services missing or an I/O error, leaves the id as
                    // "".
                    id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // id is reassigned inside the try, so a final copy is needed for the inner
                // Runnable to capture it.
                final String advertisingId = id;
                // Returns to the main thread, so advertisingIdCallback runs on the same thread as
                // the location callback.
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        InstallReferrerNotifier.getInstance().advertisingIdCallback(context, advertisingId);
                    }
                });
            }
        }).start();
    }
}
