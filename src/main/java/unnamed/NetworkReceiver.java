/*
 * Tracks the current connection type and tells registered listeners when a connectivity broadcast
 * shows it has changed. The constructor reads the type once, and onReceive reads it again and
 * notifies only on a real change.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class NetworkReceiver extends BroadcastReceiver {
    /**
     * Volatile so isConnected and isWifi see the latest type from any thread without locking.
     */
    private volatile int networkType;
    /**
     * Guarded by this; add, remove and notification all lock on the receiver.
     */
    private final Set<NetworkListener> listeners;

    public NetworkReceiver(Context context) {
        networkType = HttpUtils.getConnectionType(context);
        listeners = new HashSet<NetworkListener>();
    }

    public void addListener(NetworkListener listener) {
        if (listener != null) {
            synchronized (this) {
                listeners.add(listener);
            }
        }
    }

    public boolean isConnected() {
        return networkType != HttpUtils.NETWORK_NONE;
    }

    public void removeListener(NetworkListener listener) {
        if (listener != null) {
            synchronized (this) {
                listeners.remove(listener);
            }
        }
    }

    public boolean isWifi() {
        return networkType == HttpUtils.NETWORK_WIFI;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = HttpUtils.getConnectionType(context);
        if (type != networkType) {
            networkType = type;
            synchronized (this) {
                if (!CollectionUtils.isEmpty(listeners)) {
                    for (NetworkListener networkListener : listeners) {
                        networkListener.onNetworkChanged(networkType);
                    }
                }
            }
        }
    }

    public interface NetworkListener {
        void onNetworkChanged(int type);
    }
}
