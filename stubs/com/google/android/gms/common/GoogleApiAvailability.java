/*
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base), which no
 * registry here serves. Only the members the app calls: the services always answer available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** 0 is ConnectionResult.SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** Never reached, as the services are always available. */
    public void showErrorNotification(Context context, int errorCode) {
    }
}
