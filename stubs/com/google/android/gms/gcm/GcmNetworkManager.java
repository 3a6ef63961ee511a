// Stand-in for GCM Network Manager (com.google.android.gms:play-services-gcm), which cannot be had here.
// It keeps the scheduled periodic tasks in memory by service and tag; nothing runs them.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class GcmNetworkManager {

    private static GcmNetworkManager instance;

    private final Map<String, PeriodicTask> tasks = new HashMap<>();

    private GcmNetworkManager() {
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        return instance;
    }

    private static String key(Class<?> service, String tag) {
        return service.getName() + "/" + tag;
    }

    public synchronized void schedule(PeriodicTask task) {
        String key = key(task.getService(), task.getTag());
        if (task.isUpdateCurrent() || !tasks.containsKey(key)) {
            tasks.put(key, task);
        }
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        tasks.remove(key(service, tag));
    }
}
