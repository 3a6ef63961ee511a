/*
 * Drives the app's sync by starting SyncService with intents: a news id to load, a feed id, the
 * feed id 0 for a refresh, or a group id, each under its own extra. Periodic sync is handed to a
 * Scheduler picked once at construction, GcmNetworkManager when the Play services check succeeds
 * and AlarmManager otherwise. The constructor stores a default interval when none is set and
 * registers a receiver that forwards sync_state broadcasts to the listeners. BootReceiver restores
 * the alarm schedule after a reboot, and GCMBasedTaskService starts SyncService whenever the
 * periodic GCM task fires.
 */
package com.mirero.news.data.sync.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;

import unnamed.ArticleController;
import unnamed.DefaultCancelable;
import unnamed.EventCallback;
import unnamed.ListenerDispatcher;
import unnamed.Logger;
import unnamed.NumberUtils;
import unnamed.Preconditions;
import unnamed.Preferences;
import unnamed.NewsDownloader;
import unnamed.ServiceStarter;
import unnamed.StringUtils;

/**
 * A {@link unnamed.ArticleController} which uses services to implement its synchronization.
 */
public class ServiceBasedSync implements ArticleController {
    private Context context;
    private NewsDownloader syncer;
    /**
     * True only when the constructor found no interval preference and scheduled the default;
     * BootReceiver reads it to skip rescheduling.
     */
    private boolean defaultIntervalStored;
    private ListenerDispatcher<DefaultCancelable, ArticleController.Listener> listeners;
    /**
     * Last state forwarded to listeners; volatile since the receiver writes it on the main thread.
     */
    private volatile boolean syncing;
    private Scheduler scheduler;

    public ServiceBasedSync(Context context, NewsDownloader syncer) {
        this.context = Preconditions.requireNonNull(context.getApplicationContext());
        this.syncer = Preconditions.requireNonNull(syncer);
        this.listeners = new ListenerDispatcher<>();
        this.scheduler = createScheduler(this.context);
        // A blank or missing interval preference triggers seeding with the resource default.
        defaultIntervalStored = StringUtils.isBlank(Preferences.getString("com.mirero.news.sync_interval", null));
        if (defaultIntervalStored) {
            final String timeString = context.getResources().getString(R.string.default_sync_interval);
            Preferences.putString("com.mirero.news.sync_interval", timeString);
            // The stored value is read back and parsed. -2 selects the custom interval from
            // sync_interval_custom, which falls back to its resource default. A custom value that
            // does not parse becomes 0, which stops the scheduler instead of scheduling.
            final long sync = Long.parseLong(Preferences.getString("com.mirero.news.sync_interval", timeString));
            setSyncInterval(sync == -2 ? NumberUtils.parseLongOrDefault(
                    Preferences.getString("com.mirero.news.sync_interval_custom", context.getResources().getString(R.string.custom_default_sync_interval)), 0)
                    : sync);
        }
        // listen for sync state changes
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Nothing is updated while there are no listeners; a broadcast without the extra
                // falls back to asking whether SyncService is running.
                if (listeners.size() > 0) {
                    syncing = intent.getBooleanExtra("com.mirero.news.sync_state", isRunning());
                    listeners.dispatch(new DefaultCancelable(), new EventCallback<DefaultCancelable, Listener>() {
                        @Override
                        public void onEvent(DefaultCancelable cancelable, Listener listener) {
                            listener.onChanged(syncing);
                        }
                    });
                }
            }
        };
        receiver.onReceive(this.context, new Intent());
        // Registered on the application context and not unregistered anywhere in this class, so it
        // stays registered for the life of the process.
        this.context.registerReceiver(receiver, new IntentFilter("com.mirero.news.sync_state"));
    }

    /**
     * Protected so a subclass can pick another scheduler; it is called from the constructor,
     * before a subclass's own fields are initialised.
     */
    protected Scheduler createScheduler(Context context) {
        final boolean playServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0;
        if (playServices)
            return new GcmScheduler(context);
        else
            return new AlarmScheduler(context);
    }

    @Override
    public NewsDownloader getStore() {
        return syncer;
    }

    @Override
    public void loadNews(long id) {
        ServiceStarter.start(context, new Intent(context, SyncService.class).putExtra("sync_load", id));
    }

    @Override
    public boolean addListener(Listener listener) {
        // A newly added listener gets the current running state at once instead of waiting for the
        // next broadcast; when the dispatcher reports no change, nothing is sent.
        boolean added = false;
        if (listeners.addListener(listener)) {
            // dispatch the start and stop state first
            listener.onChanged(isRunning());
            added = true;
        }
        return added;
    }

    @Override
    public void refresh() {
        // Uses the same extra as syncFeed, with id 0.
        ServiceStarter.start(context, new Intent(context, SyncService.class).putExtra("sync_id", 0L));
    }

    @Override
    public void syncFeed(long id) {
        ServiceStarter.start(context, new Intent(context, SyncService.class).putExtra("sync_id", id));
    }

    @Override
    public boolean removeListener(Listener listener) {
        return listeners.removeListener(listener);
    }

    @Override
    public void syncGroup(long groupId) {
        ServiceStarter.start(context, new Intent(context, SyncService.class).putExtra("sync_id_grp", groupId));
    }

    @Override
    public boolean isRunning() {
        return Preconditions.isServiceRunning(context, SyncService.class.getName());
    }

    public void stopScheduler() {
        scheduler.cancel();
    }

    @Override
    public void setSyncInterval(long seconds) {
        // Zero or a negative value stops periodic sync; for example, a custom interval that failed
        // to parse arrives here as 0.
        if (seconds > 0) {
            scheduler.schedule(seconds);
        } else stopScheduler();
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public boolean hasStoredDefaultInterval() {
        return defaultIntervalStored;
    }

    public interface Scheduler {
        /**
         * Schedule sync in regular interval
         *
         * @param seconds interval
         */
        void schedule(long seconds);

        /**
         * Cancel the scheduled sync.
         */
        void cancel();
    }

    /**
     * Repeats through AlarmManager with RTC, which does not wake the device, so a due sync waits
     * until the device is awake. Alarms do not survive a reboot, which is why BootReceiver
     * reschedules this scheduler.
     */
    static class AlarmScheduler implements Scheduler {
        protected Context context;
        protected AlarmManager alarmManager;
        protected PendingIntent pendingIntent;

        public AlarmScheduler(final Context context) {
            this.context = context;
            this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            // The same PendingIntent serves schedule and cancel, so cancel removes exactly the
            // alarm that schedule set.
            this.pendingIntent = PendingIntent.getService(this.context, 0, new Intent(this.context, SyncService.class), 0);
        }

        @Override
        public void cancel() {
            alarmManager.cancel(pendingIntent);
        }

        @Override
        public void schedule(long sec) {
            // The first run fires now, then every sec seconds: 3600 gives 3,600,000 ms between
            // runs.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000L * sec, pendingIntent);
        }
    }

    /**
     * The periodic task is persisted and replaces any task with the same tag, so calling schedule
     * again changes the period instead of adding a second task.
     */
    static class GcmScheduler implements Scheduler {

        private GcmNetworkManager taskManager;

        public GcmScheduler(final Context context) {
            this.taskManager = GcmNetworkManager.getInstance(context);
        }

        @Override
        public void cancel() {
            // Must use the same tag and service class as schedule to find the task.
            taskManager.cancelTask("com.mirero.news.sync_period", GCMBasedTaskService.class);
        }

        @Override
        public void schedule(final long sec) {
            taskManager.schedule(new PeriodicTask.Builder()
                    .setService(GCMBasedTaskService.class)
                    .setTag("com.mirero.news.sync_period")
                    .setPeriod(sec)
                    .setPersisted(true)
                    .setRequiredNetwork(0)
                    .setUpdateCurrent(true)
                    .build()
            );
        }
    }

    /**
     * Listens when boot completed is called and reschedules the alarm based sync.
     */
    public static class BootReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                try {
                    ArticleController controller = NewsApplication.getInstance(context).getSync();
                    if (controller instanceof ServiceBasedSync) {
                        final ServiceBasedSync serviceBasedSync = (ServiceBasedSync) controller;
                        Scheduler scheduler = serviceBasedSync.getScheduler();
                        // Only the alarm scheduler is rescheduled, since the GCM task is
                        // persisted; a controller that has just stored the default already
                        // scheduled in its constructor.
                        if (!serviceBasedSync.hasStoredDefaultInterval() && scheduler instanceof AlarmScheduler) {
                            // Same interval rules as the constructor: -2 reads the custom value,
                            // and a result of 0 or less cancels instead of scheduling.
                            final long sync = Long.parseLong(Preferences.getString("com.mirero.news.sync_interval",
                                    context.getResources().getString(R.string.default_sync_interval)));
                            serviceBasedSync.setSyncInterval(sync == -2 ? NumberUtils.parseLongOrDefault(Preferences.getString
                                    ("com.mirero.news.sync_interval_custom", context.getResources().getString(R.string.custom_default_sync_interval)), 0) :
                                    sync);
                        }
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        }
    }

    public static class GCMBasedTaskService extends GcmTaskService {
        @Override
        public int onRunTask(TaskParams params) {
            // Each periodic run starts SyncService with no extras.
            ServiceStarter.start(this, new Intent(this, SyncService.class));
            return 0;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            final int ret;
            if (intent == null) {
                // stop and report not running when started without an intent
                stopSelf();
                ret = START_NOT_STICKY;
            } else ret = super.onStartCommand(intent, flags, startId);
            return ret;
        }
    }
}
