// Stand-in for Google Play services' availability check (com.google.android.gms.common.GooglePlayServicesUtil).
// Play services cannot be had here, so it always answers "not available" and the app takes its AlarmManager path.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    /** ConnectionResult.SERVICE_MISSING */
    private static final int SERVICE_MISSING = 1;

    private GooglePlayServicesUtil() {
    }

    /**
     * @return 0 (ConnectionResult.SUCCESS) when Play services are available, otherwise an error code; here always SERVICE_MISSING
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
