/*
 * Downloads a list of image URLs into the app's image cache on a thread pool while showing a
 * progress notification with a cancel action. onHandleIntent reads the URLs from the string array
 * extra IUSLASX, shows the notification and submits one job per URL. It then polls every 500 ms to
 * refresh the progress until the jobs end, every URL is counted or a cancel arrives. Cancelling
 * sends the mirero_images_download broadcast, which sets the flag in CancelReceiver that each job
 * reads before it starts.
 */
package com.mirero.news.data.sync.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.mirero.news.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.CollectionUtils;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.NewsIntentService;

/**
 * A utility for downloading images. To specify the images, the urls must be add as the extras with the
 * key {@literal IUSLASX}.
 */
public class ImageSyncService extends NewsIntentService {

    public ImageSyncService() {
        super(ImageSyncService.class.getSimpleName());
    }

    /**
     * From Ice Cream Sandwich on, the builder shows a bar; older versions get a percentage in the
     * content info. Example: progress 3 of max 8 gives 0.375, shown as 37% after the cast drops
     * the fraction. max is the URL count, which the isEmpty check keeps above 0.
     */
    private void updateProgress(final int max, final int progress, Notification.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder.setProgress(max, progress, false);
        } else {
            final double value = (double) progress / (double) max;
            builder.setContentInfo(((int) (value * 100.0d)) + "%");
        }
    }

    /**
     * From Jelly Bean on, the cancel is a button and the notification stays when tapped; older
     * versions send the same broadcast when the user dismisses the notification.
     */
    private void configureCancelAction(Notification.Builder builder, PendingIntent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setAutoCancel(false);
            builder.addAction(R.drawable.ic_clear_white_24dp, getString(R.string.cancel), intent);
        } else {
            builder.setAutoCancel(true);
            builder.setDeleteIntent(intent);
        }
    }

    /**
     * Handles the intent
     *
     * @param intent the {@literal string array} of images
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String[] images = intent.getStringArrayExtra("IUSLASX");
            if (!CollectionUtils.isEmpty(images)) {
                final Notification.Builder builder;
                final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // create notification
                if (isOreoOrLater()) {
                    // Oreo and later need a channel before posting; creating a channel with an id
                    // that already exists does not add a second one.
                    final NotificationChannel channel = new NotificationChannel("com.mirero.news.img_dwnl", getResources().getString(R.string.downloading_images), NotificationManager.IMPORTANCE_DEFAULT);
                    manager.createNotificationChannel(channel);
                    builder = new Notification.Builder(this, channel.getId());
                } else
                    builder = new Notification.Builder(this);
                builder.setContentTitle(getString(R.string.downloading_images)).setContentText
                        (getString(R.string.downloading_images_sum)).setSmallIcon(android.R.drawable.stat_sys_download)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), android.R.drawable.stat_sys_download));
                // Counts finished downloads; the workers write it and the polling loop reads it,
                // hence atomic.
                final AtomicInteger atomicInteger = new AtomicInteger();
                int maxValue = images.length;

                // add cancel action
                final PendingIntent action = PendingIntent.getBroadcast(getApplicationContext(), 0,
                        new Intent("mirero_images_download"), 0);
                configureCancelAction(builder, action);
                updateProgress(maxValue, atomicInteger.get(), builder);
                // add cancelReceiver
                final CancelReceiver cancelReceiver = new CancelReceiver();
                // Registered before any job is submitted, so a cancel sent as soon as the
                // notification appears is seen.
                registerReceiver(cancelReceiver, new IntentFilter("mirero_images_download"));

                // On Oreo and later the service runs in the foreground with this notification,
                // while earlier versions post it under a tag; every later notify and cancel uses
                // the matching tag and id, so they all address this one notification.
                try {
                    // show notification
                    if (isOreoOrLater())
                        startForeground(124992, builder.getNotification());
                    else
                        manager.notify("com.mirero.news.img_dwn", 124992, builder.getNotification());
                    final ImageLoader loader = getComponent().getCache();
                    // prepared for parallelism
                    final ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
                    for (final String url : images) {
                        executorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                // ignore if cancelled
                                if (!cancelReceiver.isCancelled()) {
                                    // A job that starts after a cancel neither downloads nor
                                    // counts, so progress then stays below max.
                                    loader.ensureCached(url);
                                    atomicInteger.incrementAndGet();
                                }
                            }
                        });
                    }
                    executorService.shutdown();
                    // The loop ends when the pool has terminated, all URLs are counted or a cancel
                    // arrived; after a cancel it does not wait for downloads already running.
                    for (; ; ) {
                        final int progress = atomicInteger.get();
                        if (executorService.isTerminated() || maxValue == progress || cancelReceiver.isCancelled())
                            break;
                        else {
                            try {
                                // update progress
                                updateProgress(maxValue, progress, builder);
                                if (isOreoOrLater())
                                    manager.notify(124992, builder.getNotification());
                                else
                                    manager.notify("com.mirero.news.img_dwn", 124992, builder.getNotification());
                            } catch (Exception e) {
                                // A failing notify is only logged, so notification errors do not
                                // stop the downloads.
                                Logger.error(e);
                            }
                            // wait for 500 ms, then update the loop
                            try {
                                // An interrupted sleep is ignored and the loop simply checks
                                // again.
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                } finally {
                    // remove the listener
                    unregisterReceiver(cancelReceiver);
                    // remove progress indicator
                    if (isOreoOrLater())
                        manager.cancel(124992);
                    else
                        manager.cancel("com.mirero.news.img_dwn", 124992);
                }
            }
        }
    }

    /**
     * A class which extends {@link android.content.BroadcastReceiver} and monitors the state of cancellation.
     */
    final static class CancelReceiver extends BroadcastReceiver {
        /**
         * volatile because onReceive writes it on the main thread while pool threads and the
         * polling loop read it.
         */
        private volatile boolean cancelled = false;

        public CancelReceiver() {
        }

        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Once set, it stays set; each onHandleIntent call creates a fresh receiver.
            this.cancelled = true;
        }
    }
}
