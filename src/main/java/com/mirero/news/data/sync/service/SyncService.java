/*
 * Runs a feed synchronization each time an intent is handled: it announces the sync, deletes
 * expired news, and fetches one feed, one group's feeds or all feeds in parallel. It stores only
 * the entries not already saved, then processes the downloader's queued tasks and starts image
 * downloads. onHandleIntent drives the run, syncFeeds hands each feed row to a FeedSyncTask on a
 * thread pool, and each task filters, deduplicates and inserts its feed's entries. All tasks share
 * one SyncProgressReceiver: its atomic counters gather results, and its cancel flag, set by the
 * notification's cancel broadcast, is polled at nearly every step. updateSyncState(true) and
 * updateSyncState(false) bracket each run, the latter from a finally block.
 */
package com.mirero.news.data.sync.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.mirero.news.R;
import com.mirero.news.domain.exceptions.ParsingException;
import com.mirero.news.presentation.activity.impl.HomeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ColumnIndexCache;
import unnamed.Entry;
import unnamed.Feed;
import unnamed.FeedEngine;
import unnamed.Filter;
import unnamed.EngineRegistry;
import unnamed.NewsIntentService;
import unnamed.NewsUris;
import unnamed.Pair;
import unnamed.Preferences;
import unnamed.NewsDownloader;
import unnamed.ServiceStarter;
import unnamed.CollectionUtils;
import unnamed.ObjectUtils;
import unnamed.NumberUtils;
import unnamed.StringUtils;
import unnamed.Logger;

public class SyncService extends NewsIntentService {

    /**
     * Resolved once in onCreate and read by every FeedSyncTask on the pool threads, both for
     * fetching entries and for building filters.
     */
    private FeedEngine feedFetcher;

    public SyncService() {
        super(SyncService.class.getSimpleName());
    }


    /**
     * Takes the cut-off from getNewsCutoffTime. With a positive cut-off, every qualifying news row
     * dated before it is deleted. With 0 (no save period configured), the limit instead comes from
     * the max_save_news_period resource in days, and only rows that already carry news_delete_ts
     * are purged. For example, a resource value of 30 gives now minus 2,592,000,000 ms.
     */
    private void deleteOldNews(long cutOff) {
        long deleteBefore = cutOff > 0L ? cutOff
                : System.currentTimeMillis() -
                        Long.parseLong(getString(R.string.max_save_news_period)) * 24 * 3600 * 1000L;
        // Favorite and tagged news are never removed; without a save period only deleted news are purged
        String where = new StringBuilder()
                .append("news_date < ? AND news_favorite = 0 AND  (SELECT COUNT(*) FROM relation_tag_table WHERE relation_tag_table.news_id = news_table._id LIMIT 1) = 0")
                .append(cutOff > 0L ? "" : " AND news_delete_ts IS NOT NULL")
                .toString();
        // The limit is bound as a string to the single placeholder and compared against news_date
        // in milliseconds.
        String[] whereArgs = new String[]{Long.toString(deleteBefore)};
        getContentResolver().delete(NewsUris.getNewsUri(), where, whereArgs);
    }

    /**
     * On Jelly Bean and later, a Cancel action button fires the broadcast and the notification
     * stays until it is removed in code. Older releases have no action buttons, so the broadcast
     * is sent when the user dismisses the notification, and dismissing it cancels the sync.
     */
    private void setupCancelAction(Notification.Builder builder, PendingIntent cancelIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setAutoCancel(false);
            builder.addAction(R.drawable.ic_clear_white_24dp, getString(R.string.cancel), cancelIntent);
        } else {
            builder.setAutoCancel(true);
            builder.setDeleteIntent(cancelIntent);
        }
    }

    /**
     * Posts only when at least one row was inserted during this run and notifications are enabled;
     * newNewsCount is the total inserted by all FeedSyncTasks.
     */
    private void showNewNewsNotification(SyncProgressReceiver progress) {
        int newNewsCount = progress.newNewsCount.get();
        if (newNewsCount > 0 && progress.notificationsEnabled) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (isOreoOrLater()) {
                // The earlier new-news notification is removed first. The id/tag pair must match
                // the notify call below: id 0 alone on Oreo and later, tag "com.mirero.rnt"
                // before that.
                manager.cancel(0);
            } else {
                manager.cancel("com.mirero.rnt", 0);
            }
            // The plural resource picks the form matching the count and formats the count into it;
            // for example, a count of 3 selects the form for 3 and puts 3 into the text.
            final String status = getResources().getQuantityString(R.plurals.number_of_new_news, newNewsCount, newNewsCount);
            // Opens HomeActivity; FLAG_UPDATE_CURRENT reuses any existing PendingIntent with
            // request code 0 and replaces its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationChannel channel;
            Notification.Builder builder;
            if (isOreoOrLater()) {
                // createNotificationChannel with an id that already exists only updates that
                // channel's name, so running this on every sync keeps a single channel.
                channel = new NotificationChannel("com.mirero.news.rslt", getResources().getString(R.string.news),
                        NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
                builder = new Notification.Builder(this, channel.getId());
            } else {
                builder = new Notification.Builder(this);
            }
            // A light with zero on and off times is the baseline; the light preference below
            // replaces it with a 300 ms blink.
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_rss_feed_white_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setTicker(status)
                    .setWhen(System.currentTimeMillis() + 300)
                    .setAutoCancel(true)
                    .setNumber(newNewsCount)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(status)
                    .setLights(0xFFFFFFFF, 0, 0);
            // A blank or missing ringtone preference leaves the sound unset.
            String uri = Preferences.getString("com.mirero.news.notification.ringtone", null);
            if (!StringUtils.isBlank(uri)) {
                builder.setSound(Uri.parse(uri));
            }
            if (Preferences.getBoolean("com.mirero.news.notification.vibrate", false)) {
                // The pattern alternates waiting and vibrating: a 300 ms pause, a 300 ms buzz, a
                // 300 ms pause, then a 300 ms buzz.
                builder.setVibrate(new long[]{300, 300, 300, 300});
            }
            if (Preferences.getBoolean("com.mirero.news.notification.light_flag", false)) {
                // The colour comes from preferences, falling back to opaque black, and blinks 300
                // ms on and 300 ms off.
                builder.setLights(Preferences.getInt("com.mirero.news.notification.light", 0xFF000000), 300, 300);
            }
            // getNotification is the deprecated form of build and returns the finished
            // notification.
            if (isOreoOrLater()) {
                manager.notify(0, builder.getNotification());
            } else {
                manager.notify("com.mirero.rnt", 0, builder.getNotification());
            }
        }
    }

    /**
     * Broadcasts the sync state, then manages notifications. When a run starts, it removes the
     * previous new-news notification and, if notifications are enabled, registers the receiver for
     * the cancel broadcast and shows a progress notification. When a run ends, it posts the
     * new-news notification, unregisters the receiver and removes the progress notification. Any
     * exception in the notification work is logged and swallowed, so it cannot abort the sync or
     * its finally block.
     */
    @SuppressWarnings("deprecation")
    private void updateSyncState(boolean active, SyncProgressReceiver notifier) {
        Intent intent = new Intent("com.mirero.news.sync_state")
                .putExtra("com.mirero.news.sync_state", active);
        sendBroadcast(intent);
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (active) {
                if (isOreoOrLater()) {
                    manager.cancel(0);
                } else {
                    manager.cancel("com.mirero.rnt", 0);
                }
                if (notifier.notificationsEnabled) {
                    // The receiver's onReceive sets the cancel flag that all tasks poll; this
                    // action matches the broadcast built below.
                    registerReceiver(notifier, new IntentFilter("mirero_cancel_sync"));
                    NotificationChannel channel;
                    Notification.Builder builder;
                    if (isOreoOrLater()) {
                        channel = new NotificationChannel("com.mirero.news.prgr", getResources().getString(R.string.sync_settings), NotificationManager.IMPORTANCE_DEFAULT);
                        manager.createNotificationChannel(channel);
                        builder = new Notification.Builder(this, channel.getId());
                    } else {
                        builder = new Notification.Builder(this);
                    }
                    builder
                            .setContentTitle(getResources().getString(R.string.sync_active))
                            .setContentText(getResources().getString(R.string.sync_active_sum))
                            .setSmallIcon(R.drawable.wheel_animation)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.wheel_animation));
                    // An implicit broadcast with the same action the receiver was registered for,
                    // using request code 0 and no flags.
                    PendingIntent cancelIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent("mirero_cancel_sync"), 0);
                    setupCancelAction(builder, cancelIntent);
                    if (isOreoOrLater()) {
                        // Both branches use id 0x3C63, which the inactive branch cancels. On Oreo
                        // and later the untagged form is used, pre-Oreo the
                        // "com.mirero.prgs_note" tag.
                        startForeground(0x3C63, builder.getNotification());
                    } else {
                        // Before Oreo, the progress notification is posted as a plain notification
                        // rather than promoting the service to the foreground.
                        manager.notify("com.mirero.prgs_note", 0x3C63, builder.getNotification());
                    }
                }
            } else {
                // Runs before the receiver is unregistered and reads the final newNewsCount.
                showNewNewsNotification(notifier);
                if (notifier.notificationsEnabled) {
                    unregisterReceiver(notifier);
                    if (isOreoOrLater()) {
                        manager.cancel(0x3C63);
                    } else {
                        manager.cancel("com.mirero.prgs_note", 0x3C63);
                    }
                }
            }
        } catch (Exception e) {
            //NOPMD
            Logger.error(e);
        }
    }

    /**
     * Returns true when at least one feed's insert queued full-text downloads, read from
     * updatedFeeds. Each feed row becomes a FeedSyncTask whose constructor copies the cursor's
     * current row at once, so the cursor can move on and be closed while tasks are still queued.
     * The pool has one thread per available processor and is created only when the query returns a
     * row, so an empty result returns false without starting threads.
     */
    private boolean syncFeeds(final ContentResolver resolver, Uri uri, Date cutOff, Set<String> imageUrls,
                           SyncProgressReceiver cancellationToken) {
        ExecutorService executor = null;
        Cursor cursor = resolver.query(uri, null, null, null, "channel_order ASC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // One column-index cache serves every task constructor, and all of them run
                    // here on the calling thread.
                    final ColumnIndexCache columnIndexCache = new ColumnIndexCache();
                    executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
                    do {
                        Runnable task = new FeedSyncTask(resolver, cancellationToken, cutOff, cursor, columnIndexCache, imageUrls);
                        executor.submit(task);
                    } while(!cancellationToken.isCancelled() && cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            if (executor != null) {
                try {
                    // shutdown accepts no new tasks but does not stop submitted ones. If the loop
                    // below exits on cancel, tasks still in flight finish on the pool threads
                    // after this method has returned.
                    executor.shutdown();
                    // Wait for all feed tasks unless the sync is cancelled
                    while (!cancellationToken.isCancelled() && !executor.isTerminated()) {
                        // Polling every 200 ms means a cancel is noticed within that interval
                        // instead of after the whole pool finishes.
                        Thread.sleep(200L);
                    }
                } catch (InterruptedException e) {
                    Logger.error("Unexpected interruption", e);
                }
            }
        }
        // Read right after the wait, so after a cancel it reflects only the tasks completed so
        // far.
        return cancellationToken.updatedFeeds.get() > 0;
    }

    /**
     * Converts the save-period preference, given in days, into an epoch-millisecond cut-off, with
     * 0 meaning no limit. For example, a period of 7 gives now minus 604,800,000 ms, and a period
     * of 0 or less keeps 0. A non-numeric preference makes parseLong throw, which onHandleIntent
     * catches.
     */
    private long getNewsCutoffTime() {
        long limitTime = 0L;
        String value = Preferences.getString("com.mirero.news.save_day_period", getString(R.string.default_save_news_period));
        long savePeriod = Long.parseLong(value);
        if (savePeriod > 0L) {
            limitTime = System.currentTimeMillis() - (savePeriod * 24 * 3600 * 1000);
        }
        // A period longer than the time since the epoch would produce a negative value; it is
        // clamped to 0, which callers treat as no limit.
        if (limitTime < 0) {
            limitTime = 0L;
        }

        return limitTime;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Resolved once per service instance, so every run handled by this instance uses the same
        // engine.
        feedFetcher = EngineRegistry.getInstance(getApplicationContext()).getActiveEngine();
    }

    @Override
    protected void onHandleIntent(Intent extras) {
        // The context class loader is swapped for the app's while feeds are fetched and restored
        // in finally, so the thread always leaves with its original loader.
        ClassLoader initClassLoader = Thread.currentThread()
                .getContextClassLoader();

        // On Oreo and later, notifications are forced on, so the progress notification and the
        // foreground start always happen there; earlier releases follow the preference. A fresh
        // receiver per intent means each run starts uncancelled with zeroed counters.
        SyncProgressReceiver receiver = new SyncProgressReceiver(isOreoOrLater()
                || Preferences.getBoolean("com.mirero.news.notification.enable", false));
        try {
            updateSyncState(true, receiver);

            // Nothing is fetched for a null intent or without a connection, but the sync state is
            // still toggled and the notifications are still updated.
            if (extras != null && getComponent().getNetworkMonitor().isConnected()) {
                Bundle data = extras.getExtras();
                // An intent without extras proceeds only when auto-sync is enabled; Bundle.EMPTY
                // then makes every id below read as 0.
                if (data != null || Preferences.isAutoSyncEnabled(this)) {
                    if (data == null) {
                        data = Bundle.EMPTY;
                    }
                    // A non-zero feed id takes priority over a group id, and both being 0 means
                    // all feeds. A non-zero sync_load id skips feed fetching entirely.
                    long feedId = data.getLong("sync_id", 0L);

                    long groupId = data.getLong("sync_id_grp", 0L);

                    long newsId = data.getLong("sync_load", 0L);

                    // This is 0 when no save period is configured; deleteOldNews and the tasks'
                    // date use this same value.
                    long cutOff = getNewsCutoffTime();

                    deleteOldNews(cutOff);

                    Thread.currentThread().setContextClassLoader(getClassLoader());

                    // Left null only when newsId != 0; in that case syncFeeds is never called, so
                    // FeedSyncTask always receives a non-null set.
                    Set<String> imageUrls = null;
                    if (newsId == 0L) {
                        imageUrls = new ConcurrentSkipListSet<String>();
                    }

                    // With a news id, the run counts as updated, so the download store is
                    // processed without any feeds being fetched.
                    boolean updated = (newsId != 0L);
                    if (!updated) {
                        Uri uri = feedId != 0L ? NewsUris.getFeedUri(feedId)
                                : (groupId != 0L ? NewsUris.getGroupFeedsUri(groupId) : NewsUris.getFeedsUri());
                        // The cut-off becomes each task's lastSyncDate, or null when there is no
                        // save period.
                        updated = syncFeeds(getContentResolver(), uri, cutOff > 0L ? new Date(cutOff) : null, imageUrls, receiver);
                    }
                    if (updated && !receiver.isCancelled()) {
                        // Processes the downloader's queued tasks with a filter whose cancel check
                        // reads the receiver, so a cancel also stops this step. The id is 0 in a
                        // feed sync, and the tags are the image URL set, which is null for a
                        // single news item.
                        getComponent().getSync().getStore()
                                .processTasks(new NewsDownloader.Filter() {
                                    @Override
                                    public boolean isCancelled() {
                                        return receiver.isCancelled();
                                    }
                                }.setId(newsId)
                                        .setTags(imageUrls));
                    }

                    // Images collected by all tasks are passed as one array to ImageSyncService in
                    // a single start.
                    if (!CollectionUtils.isEmpty(imageUrls) && !receiver.isCancelled()) {
                        ServiceStarter.start(this, new Intent(getApplicationContext(), ImageSyncService.class)
                                .putExtra("IUSLASX", imageUrls.toArray(new String[imageUrls.size()])));
                    }

                }
            }
        } catch (Throwable e) {
            // Catching Throwable means failures of any kind are logged while the finally block
            // still resets the sync state and the class loader.
            Logger.error("Sync process failed", e);
        } finally {
            updateSyncState(false, receiver);
            Thread.currentThread().setContextClassLoader(initClassLoader);
        }
    }

    /**
     * One task per feed row. It is also passed as the EntryFilter to the engine's fetch calls, and
     * its apply keeps only entries not yet stored for this feed.
     */
    class FeedSyncTask implements Runnable, FeedEngine.EntryFilter {

        private final ContentResolver resolver;
        private final SyncProgressReceiver progress;
        private final Date lastSyncDate;
        private final String channelTitle;
        private final String channelImage;
        private final long feedId;
        private final long parentFeedId;
        private final boolean fullText;
        private final String channelLink;
        /**
         * The state read from channel_error picks the path in run: RUNNING fetches entries only,
         * any other state also fetches the source, and FAILED skips storing the source fields.
         */
        private final Entry.EntryState channelError;
        private final Set<String> imageUrls;

        /**
         * Reads every needed column from the cursor's current row immediately, because syncFeeds
         * moves and closes the shared cursor while tasks wait in the pool. parentFeedId uses 0 as
         * the parseLongOrDefault default, and fullText is true only for a stored 1.
         */
        public FeedSyncTask(ContentResolver resolver,
                            SyncProgressReceiver progress,
                            Date lastSyncDate, Cursor cursor,
                            ColumnIndexCache columnIndexCache,
                            Set<String> imageUrls) {
            this.resolver = resolver;
            this.progress = progress;
            this.lastSyncDate = lastSyncDate;
            this.feedId = cursor.getLong(columnIndexCache.getColumnIndex(cursor, "_id"));
            this.channelTitle = cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_title"));
            this.channelImage = cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_image"));
            this.parentFeedId = NumberUtils.parseLongOrDefault(cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_parent")), 0L);
            this.fullText = cursor.getLong(columnIndexCache.getColumnIndex(cursor, "fulltext")) == 1L;
            this.channelLink = cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_link"));
            this.channelError = Entry.EntryState.fromCode(cursor.getInt(columnIndexCache.getColumnIndex(cursor, "channel_error")));
            this.imageUrls = imageUrls;
        }

        private String findMatchingLinkKey(String key, Map<String, Pair<String, String>> matchingMap) {
            for (Map.Entry<String, Pair<String, String>> entry : matchingMap.entrySet()) {
                if (ObjectUtils.equal(key, entry.getValue().getFirst()) || ObjectUtils.equal(key, entry.getValue().getSecond())) {
                    return entry.getKey();
                }
                if (progress.isCancelled()) {
                    break;
                }
            }
            return null;
        }

        /**
         * Loads the filters of this feed plus, when it has a parent, the parent's, all built with
         * one builder from the engine settings that is reset after each filter. Returns an
         * immutable empty list when cancelled or when no rows match, and a partial list if
         * cancelled while reading.
         */
        private List<Filter> loadFilters() {
            List<Filter> filters = Collections.emptyList();
            if (!progress.isCancelled()) {
                Cursor cursor = resolver.query(NewsUris.getFiltersUri(),
                        null,
                        parentFeedId == 0L ? "feed_id = ?"
                                : "feed_id = ? or feed_id = ?",
                        parentFeedId == 0L ? new String[]{Long.toString(feedId)}
                                : new String[]{Long.toString(feedId), Long.toString(parentFeedId)},
                        null);

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            filters = new ArrayList<Filter>(cursor.getCount());
                            Filter.FilterBuilder builder = feedFetcher.getSettings().createFilterBuilder();
                            // Column indexes are resolved once before the loop rather than for
                            // each row.
                            int idIndex = cursor.getColumnIndex("_id");
                            int isRegexIndex = cursor.getColumnIndex("is_regex");
                            int isAppliedToTitleIndex = cursor.getColumnIndex("is_applied_to_title");
                            int patternIndex = cursor.getColumnIndex("pattern");
                            int isAllowIndex = cursor.getColumnIndex("is_allow");
                            do {
                                filters.add((Filter) builder.withId(cursor.getLong(idIndex))
                                        .withRegex((cursor.getInt(isRegexIndex) == 1))
                                        .withPattern(cursor.getString(patternIndex))
                                        .withForTitle((cursor.getInt(isAppliedToTitleIndex) == 1))
                                        .withAllow((cursor.getInt(isAllowIndex) == 1))
                                        .get());
                                builder.reset();
                            } while (!progress.isCancelled() && cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return filters;
        }

        // Returns the keys of links for which neither the http nor the https form is stored yet
        private Set<String> findExistingLinks(Map<String, Pair<String, String>> links) {
            // Builds "news_link IN (...)" with two placeholders per link, one for its own form and
            // one for the scheme-swapped form; two links give "(?,?,?,?)" with arguments a, a', b,
            // b'. The query URI carries include_deleted=true. Starting from all keys, each
            // returned link removes its key directly, or through findMatchingLinkKey when it is
            // the swapped form. A cancel yields an empty set.
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("news_link IN (");
            String[] selectionArgs = new String[links.size()*2];
            boolean first = true;
            int countClause = 0;
            for (Map.Entry<String, Pair<String, String>> entry : links.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    whereClause.append(",");
                }
                whereClause.append("?");
                selectionArgs[countClause++] = entry.getValue().getFirst();
                whereClause.append(",?");
                selectionArgs[countClause++] = entry.getValue().getSecond();
            }
            whereClause.append(")");
            Set<String> result;
            if (progress.isCancelled()) {
                result = Collections.emptySet();
            } else {
                Cursor existingItems = resolver.query(NewsUris.getFeedNewsUriById(feedId)
                        .buildUpon()
                        .appendQueryParameter("include_deleted", Boolean.TRUE.toString())
                        .build(), new String[]{"news_link"}, whereClause.toString(), selectionArgs, null);
                result = new HashSet<>(links.keySet());
                if (existingItems != null) {
                    try {
                        if (existingItems.moveToFirst()) {
                            do {
                                String link = existingItems.getString(0);
                                if (!result.remove(link)) {
                                    String linkId = findMatchingLinkKey(link, links);
                                    if (linkId != null) {
                                        result.remove(linkId);
                                    }
                                }
                            } while (!progress.isCancelled() && existingItems.moveToNext());
                        }
                    } finally {
                        existingItems.close();
                    }
                }
            }
            return result;
        }


        // Returns true only when full text loading was scheduled for any of the inserted news
        private boolean saveNewsItems(List<Feed> feeds, boolean fetchImages) throws OperationApplicationException, RemoteException {
            // Inserts one row per entry in a single batch; a cancel while building returns false
            // before anything is inserted. Each inserted row raises newNewsCount, so a batch of 5
            // adds 5. For full-text feeds, each new row id, taken from the last segment of its
            // result URI, is queued with the downloader.
            boolean newItemsAdded = false;
            if (!CollectionUtils.isEmpty(feeds)) {
                ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>(feeds.size());
                for (Feed feed : feeds) {
                    ContentValues item = new ContentValues();
                    item.put("news_title", feed.getTitle());
                    item.put("news_description", feed.getDescription());
                    item.put("news_date", feed.getDate().getTime());
                    item.put("news_link", feed.getLink());
                    item.put("news_image", feed.getImage());
                    item.put("news_read", feed.isRead() ? 1 : 0);
                    item.put("news_favorite", feed.isRead() ? 1 : 0);
                    item.put("news_author", feed.getAuthor());
                    item.put("news_enclosure", feed.getEnclosure());
                    item.put("feed_id", feedId);
                    ContentProviderOperation op = ContentProviderOperation.newInsert(NewsUris.getNewsUri())
                            .withValues(item)
                            .build();

                    batch.add(op);
                    if (progress.isCancelled()) {
                        return false;
                    }
                }
                // applyBatch targets the provider authority and returns one result per operation,
                // each carrying the inserted row's URI.
                ContentProviderResult[] results = resolver.applyBatch("com.mirero.news.provider", batch);
                progress.newNewsCount.addAndGet(results.length);
                if (results.length > 0) {
                    if (fetchImages
                            && !progress.isCancelled()
                            && Preferences.isImageDownloadAllowed(SyncService.this)) {
                        for (Feed f : feeds) {
                            if (progress.isCancelled()) {
                                return false;
                            }
                            if (!StringUtils.isBlank(f.getImage())) {
                                // imageUrls is the ConcurrentSkipListSet created in onHandleIntent
                                // and shared by all tasks, so adds from several pool threads land
                                // in one sorted set without duplicates.
                                imageUrls.add(f.getImage());
                            }
                        }
                    }
                    if (fullText) {
                        NewsDownloader downloader = getComponent().getSync().getStore();
                        boolean applied = false;
                        for (ContentProviderResult result : results) {
                            long newId = Long.valueOf(result.uri.getLastPathSegment());
                            // addTask is called before the || so it runs for every inserted
                            // row; once one call returns true the result stays true for the rest.
                            if (downloader.addTask(newId, fetchImages) || applied) {
                                applied = true;
                            }
                            if (progress.isCancelled()) {
                                return false;
                            }
                        }
                        newItemsAdded = applied;
                    }
                }
            }
            return newItemsAdded;
        }

        /**
         * Returns true unless the sync is cancelled or the parent group's auto_images column holds
         * a value other than 1. A feed without a parent, or a missing group row, counts as true,
         * and parseLongOrDefault falls back to 1.
         */
        private boolean shouldFetchImages() {
            if (progress.isCancelled()) {
                return false;
            }
            boolean groupAutoImages = true;
            if (parentFeedId != 0L) {
                Cursor cursor = resolver.query(NewsUris.getGroupUri(parentFeedId),
                        new String[]{"auto_images"},
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        long value = NumberUtils.parseLongOrDefault(cursor.getString(0), 1L);
                        groupAutoImages = value == 1L;
                    }
                    cursor.close();
                }
            }
            return groupAutoImages;
        }

        // Drops entries whose link is already stored, under either http or https
        @Override
        public List<Feed> apply(List<Feed> feeds) {
            if (CollectionUtils.isEmpty(feeds)) {
                return feeds;
            }
            if (progress.isCancelled()) {
                return Collections.emptyList();
            }
            Map<String, Feed> feedMap = new HashMap<String, Feed>(feeds.size());
            Map<String, Pair<String, String>> links = new HashMap<String, Pair<String, String>>(feeds.size());
            for (Feed feed : feeds) {
                feedMap.put(feed.getLink(), feed);
                String origin = feed.getLink();
                String cached = feed.getLink();
                if (feed.getLink().startsWith("http://")) {
                    cached = feed.getLink().replace("http://", "https://");
                } else if (feed.getLink().startsWith("https://")) {
                    cached = feed.getLink().replace("https://", "http://");
                }
                links.put(feed.getLink(), new Pair<String, String>(origin, cached));
                if (progress.isCancelled()) {
                    return Collections.emptyList();
                }
            }
            if (progress.isCancelled()) {
                return Collections.emptyList();
            }
            Set<String> uniqueFeedUrls = findExistingLinks(links);

            if (CollectionUtils.isEmpty(uniqueFeedUrls)) {
                return Collections.emptyList();
            }

            LinkedList<Feed> uniqueFeeds = new LinkedList<Feed>();
            for (String s : uniqueFeedUrls) {
                if (progress.isCancelled()) {
                    return Collections.emptyList();
                }
                uniqueFeeds.addLast(feedMap.get(s));
            }
            return uniqueFeeds;
        }

        /**
         * Fetches, stores and records the outcome for one feed. Exceptions from loadFilters,
         * shouldFetchImages or the final update land in the outer catch and count as failed tasks.
         * Errors during fetching and saving are handled inside and reflected in the feed's state.
         */
        @SuppressWarnings("PMD.AvoidCatchingGenericException")
        @Override
        public void run() {
            try {
                List<Filter> filters = loadFilters();
                boolean fetchImages = shouldFetchImages();
                if (!progress.isCancelled()) {
                    int newNewsCount = 0;
                    ContentValues values = new ContentValues();
                    Entry.EntryState newState = null;
                    String stateDetails = null;
                    try {
                        Pair<Entry, List<Feed>> results = null;
                        // RUNNING skips the source fetch and uses fetchEntries instead; any other
                        // state fetches the source and the entries together.
                        if (!Entry.EntryState.RUNNING.equals(channelError)) {
                            results = feedFetcher.fetchSourceAndEntries(channelLink, this, lastSyncDate, filters);
                            if (progress.isCancelled()) {
                                return;
                            }
                            // Title and image are filled only when the stored values are blank,
                            // while description and link are always overwritten; the title falls
                            // back to the source's URL.
                            if (!Entry.EntryState.FAILED.equals(channelError)) {
                                if (StringUtils.isBlank(channelTitle)) {
                                    values.put("channel_title", results.getFirst().getUrl());
                                }
                                values.put("channel_description", results.getFirst().getTitle());
                                values.put("channel_link", results.getFirst().getLink());
                                if (StringUtils.isBlank(channelImage)) {
                                    values.put("channel_image", results.getFirst().getImage());
                                }
                                String imageUrl = results.getFirst().getImage();
                                if (fetchImages
                                        && !StringUtils.isBlank(imageUrl)
                                        && Preferences.isImageDownloadAllowed(SyncService.this)) {
                                    // The feed's own image joins the shared set under the same
                                    // conditions that apply to entry images.
                                    imageUrls.add(imageUrl);
                                }
                            }
                        }

                        if (progress.isCancelled()) {
                            return;
                        }
                        List<Feed> items = results == null ? feedFetcher.fetchEntries(channelLink, this, lastSyncDate, filters)
                                : results.getSecond();
                        if (progress.isCancelled()) {
                            return;
                        }
                        // Adds 1 only when saveNewsItems queued full-text downloads, so
                        // updatedFeeds counts feeds, not rows.
                        newNewsCount += saveNewsItems(items, fetchImages) ? 1 : 0;
                        // After a successful fetch and save, the feed is marked RUNNING, which
                        // sends the next run down the entries-only path.
                        newState = Entry.EntryState.RUNNING;
                    } catch (ParsingException e) {
                        // A parsing failure marks the feed DONE and stores the parser's details as
                        // the error message.
                        newState = Entry.EntryState.DONE;
                        stateDetails = e.getDetails();
                        progress.parseErrors.incrementAndGet();
                    } catch (Throwable e) {
                        Logger.error("On sync process error ", e);
                        // Other failures set the state to INACTIVE only while the network is
                        // connected. Offline, newState stays null, so the state and update date
                        // are left unchanged.
                        if (getComponent().getNetworkMonitor().isConnected()) {
                            newState = Entry.EntryState.INACTIVE;
                        }
                        progress.syncErrors.incrementAndGet();
                    }
                    // Written even when null, which clears an earlier message after a successful
                    // sync.
                    values.put("sync_error_message", stateDetails);
                    if (newState != null) {
                        // channel_error is written only when the state changes, while the update
                        // date is written whenever a state was decided.
                        if (!newState.equals(channelError)) {
                            values.put("channel_error", newState.getCode());
                        }
                        values.put("channel_update_date", System.currentTimeMillis());
                    }
                    // After a cancel, the feed row is not updated, so the values gathered above
                    // are discarded and the counter stays unchanged.
                    if (!progress.isCancelled()) {
                        resolver.update(NewsUris.getFeedUri(feedId), values, null, null);
                        progress.updatedFeeds.addAndGet(newNewsCount);
                    }
                }
            } catch (Exception e) {
                Logger.error("On sync process error occur", e);
                progress.failedTasks.incrementAndGet();
            }
        }
    }

    // Collects sync statistics and receives the cancel broadcast from the progress notification
    static final class SyncProgressReceiver extends BroadcastReceiver {
        /**
         * Each counter is added to from pool threads, which is why they are atomic. updatedFeeds
         * counts feeds whose insert queued full-text downloads and decides syncFeeds' result;
         * newNewsCount counts inserted rows for the notification. failedTasks, syncErrors and
         * parseErrors count task failures, other fetch failures and parse failures.
         */
        public final AtomicInteger updatedFeeds = new AtomicInteger(0);
        public final AtomicInteger newNewsCount = new AtomicInteger(0);
        public final AtomicInteger failedTasks = new AtomicInteger(0);
        public final AtomicInteger syncErrors = new AtomicInteger(0);
        public final AtomicInteger parseErrors = new AtomicInteger(0);

        /**
         * Fixed at construction and read by both updateSyncState calls, which keeps registration
         * and unregistration paired.
         */
        public final boolean notificationsEnabled;
        /**
         * Volatile, so a cancel set by onReceive is seen by the pool threads and the polling loop;
         * it only ever changes from false to true.
         */
        private volatile boolean cancelled;

        public SyncProgressReceiver(boolean notificationsEnabled) {
            this.notificationsEnabled = notificationsEnabled;
            this.cancelled = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast delivered here cancels the run; the receiver is registered only for
            // the cancel action.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

}
