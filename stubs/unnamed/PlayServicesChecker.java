// Stand-in for Google Play services' availability check (GoogleApiAvailability.isGooglePlayServicesAvailable).
// Play services cannot be had here, so it always answers "not available" and the app takes its AlarmManager path.
package unnamed;

import android.content.Context;

public final class PlayServicesChecker {

    /** ConnectionResult.SERVICE_MISSING */
    public static final int SERVICE_MISSING = 1;

    private PlayServicesChecker() {
    }

    /**
     * @return 0 when Play services are available, otherwise an error code; here always SERVICE_MISSING
     */
    public static int checkAvailability(Context context) {
        return SERVICE_MISSING;
    }
}
