package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

/**
 * Starts a service the way the support library does on each API level: as a foreground service
 * from Oreo on (the service then calls startForeground), as a plain started service before.
 */
public final class ServiceStarter {

    private ServiceStarter() {
    }

    public static void start(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
