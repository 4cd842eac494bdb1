/*
 * Static tools used across the app: string settings, orientation locking, an online check, MD5 hex
 * digests and a form POST. The settings and the online check go through
 * MainActivity.getActivity(), so they need that activity to be set. The POST is what
 * NotificationHelper and StatsEngine send through.
 */
package com.solrenor.fim.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solrenor.fim.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class Helper {

    private static SharedPreferences settings() {
        // The preferences are looked up again on every call, always under PREFS_NAME and private
        // to the app.
        return MainActivity.getActivity().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String readStringSettings(String key) {
        // A key that was never saved gives null.
        return settings().getString(key, null);
    }

    public static void saveStringSettings(String key, String value) {
        // commit() writes before it returns, so a read right after sees the value. Its success
        // flag is dropped.
        settings().edit().putString(key, value).commit();
    }

    public static void lockOrientation(Activity activity) {
        // Locks the screen to the orientation it has now. Any value other than landscape,
        // undefined included, locks it to portrait.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) MainActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as offline.
        return network != null && network.isConnected();
    }

    public static String MD5_Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 makes the digest a positive number, and %032x pads it with leading zeros to
            // 32 hex digits, so a digest whose first byte is 0x0a still starts with "0a". Any
            // failure gives null instead of throwing.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    // Posts a form (application/x-www-form-urlencoded) to a web service
    public static void postForm(String url, String form) throws IOException {
        HttpURLConnection ucon = (HttpURLConnection) new URL(url).openConnection();
        // Asks the server to close the connection after this one answer.
        ucon.setRequestProperty("connection", "close");
        ucon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        ucon.setDoOutput(true);
        try (OutputStream os = ucon.getOutputStream()) {
            os.write(form.getBytes("UTF-8"));
        }
        // Reading the code completes the request, and the response body is never read. Any code
        // but 200 throws, 201 and 204 included, after the connection is closed.
        int code = ucon.getResponseCode();
        ucon.disconnect();
        if (code != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + code + " from " + url);
    }
}
