/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (the check that the device's Play
 * services can serve GCM). com.google.android.gms:play-services-base:8.4.0 holds the real class,
 * but it checks the device's Play services app against Google's signing certificate, which the
 * Robolectric device cannot hold, so MainScreen would never register. Only the members MainScreen
 * calls; the GCM stand-in (stubs/gms) needs no Play services app, so the check passes.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Errors the user can mend by installing, updating or enabling Play services.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * This stub builds a plain dialog that shows only the code and has an OK button that does
     * nothing, whereas the library's dialog carries a localized message and leads to the Play
     * Store or settings.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
