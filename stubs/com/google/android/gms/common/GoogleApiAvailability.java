package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Play services' availability check: this device always has the services (0 means
 * available).
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    public boolean isUserResolvableError(int result) {
        return false;
    }

    /**
     * An empty Dialog for every code; Play services gives null when the code has no dialog.
     */
    public Dialog getErrorDialog(Activity activity, int result, int requestCode) {
        return new Dialog(activity);
    }
}
