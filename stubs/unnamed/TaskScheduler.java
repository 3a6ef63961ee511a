// Stand-in for GCM Network Manager (com.google.android.gms.gcm.GcmNetworkManager), which cannot be had here.
// It keeps the scheduled periodic tasks in memory by service and tag; nothing runs them.
package unnamed;

import android.content.Context;

import com.google.android.gms.gcm.PeriodicTask;

import java.util.HashMap;
import java.util.Map;

public final class TaskScheduler {

    private static TaskScheduler instance;

    private final Map<String, PeriodicTask> tasks = new HashMap<>();

    private TaskScheduler() {
    }

    public static synchronized TaskScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new TaskScheduler();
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

    public synchronized void cancelTask(String tag, Class<? extends BaseTaskService> service) {
        tasks.remove(key(service, tag));
    }
}
