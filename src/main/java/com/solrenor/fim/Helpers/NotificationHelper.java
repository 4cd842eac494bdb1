/*
 * Keeps the GCM registration id in the notification preferences, and registers a device token with
 * the web service, either alone or for one issue. Both registrations are URL-encoded form posts
 * sent through Helper.postForm, which throws on any answer but 200.
 */
package com.solrenor.fim.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrenor.fim.MainActivity;

import java.io.IOException;
import java.net.URLEncoder;

public class NotificationHelper {

    private static final String PROPERTY_REG_ID = "registration_id";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(MainActivity.PREFS_NOTIFICATIONS, Context.MODE_PRIVATE);
    }

    // The stored GCM registration id, "" when there is none
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void storeRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    // Registers the device token with the web service
    public static void addNotificationWithToken(String token, String wsUrl) throws IOException {
        // The token is percent-encoded, so characters such as ':' or '+' in it reach the server
        // intact.
        Helper.postForm(wsUrl, "token=" + URLEncoder.encode(token, "UTF-8"));
    }

    // Subscribes the device token to an issue's notifications
    public static void addNotificationForIssueId(String token, int issueId, String wsUrl) throws IOException {
        // The issue id is an int, so it goes in as decimal digits with no encoding. For example,
        // token "a b" and issue 42 give "token=a+b&issueId=42".
        Helper.postForm(wsUrl, "token=" + URLEncoder.encode(token, "UTF-8") + "&issueId=" + issueId);
    }
}
