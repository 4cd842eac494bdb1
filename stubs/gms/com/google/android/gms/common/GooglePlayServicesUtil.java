// Stand-in for Google Play services' GooglePlayServicesUtil (served only as an AAR whose check wants
// Google-signed Play services on the device): answers from the device's installed packages.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only checks installation; the real check also tests the version, signature and
            // enabled state.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Ignores errorCode and requestCode and offers only an OK button.
        return new AlertDialog.Builder(activity)
                .setMessage("This app needs Google Play services, which are not installed on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
