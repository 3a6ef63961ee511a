/*
 * Keeps a SQLite table of pending article downloads, one row per news id with an attempt count and
 * an image flag, and works them off in parallel. addTask inserts a row unless one exists for the
 * id. processTasks loads every row and runs processTask for each one on a fixed thread pool. Each
 * run reads the news row through the content resolver, asks the article extractor for the content,
 * and queues a content update plus either a retry or a delete of its task id. The three queues are
 * TaskLists shared by all workers; they flush every 3 items and once more after the pool has
 * finished.
 */
package com.mirero.news.data.sync.download.impl;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mirero.news.NewsApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.CollectionUtils;
import unnamed.Logger;
import unnamed.NewsUris;
import unnamed.NumberUtils;
import unnamed.Preferences;
import unnamed.NewsDownloader;
import unnamed.Resolver;
import unnamed.Settings;
import unnamed.StringUtils;

/**
 * Resolve small news to big news. This involves resolving missing images and download the article.
 */
public class NewsDownloaderImpl implements NewsDownloader {

    /**
     * Application context taken in the constructor; used for content resolver queries, preferences
     * and the app components.
     */
    protected Context context;
    /**
     * Owns the task database and is shared by all worker threads, which is why it counts its users
     * in acquire and release.
     */
    protected TaskDbHelper dbHelper;

    public NewsDownloaderImpl(Context context) {
        this.context = context.getApplicationContext();
        this.dbHelper = new TaskDbHelper(context);
    }


    /**
     * Handles one task and records its outcome only in the shared lists; nothing is written until
     * those lists flush. A row with blank news_content is downloaded, and a row that already has
     * content only gets its task deleted. When the query returns null or no news row, success
     * stays false and the task is deleted, unless its id is 0.
     */
    private void processTask(final NewsDownloader.Filter filter, final Task task, final TaskList<ContentProviderOperation> operations,
                             final TaskList<Long> toDelete, final TaskList<Long> toRetry) {
        boolean success = false;
        final NewsApplication.AppComponents component = NewsApplication.getInstance(context);
        final Uri uri = NewsUris.getNewsUri(task.newsId);
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        boolean retry = true;
        if (cursor != null) {
            boolean isDownloaded;
            if (cursor.moveToFirst()) {
                // Content that is not blank marks the article as done, so the task is deleted
                // without calling the extractor.
                isDownloaded = !StringUtils.isBlank(cursor.getString(cursor.getColumnIndex("news_content")));
                if (!isDownloaded) {// must be downloaded
                    final Settings sett = new Settings()
                            .setLink(cursor.getString(cursor.getColumnIndex("news_link")))
                            .setTitle(cursor.getString(cursor.getColumnIndex("news_title")))
                            .setDescription(cursor.getString(cursor.getColumnIndex("news_description")))
                            .setImage(cursor.getString(cursor.getColumnIndex("news_image")));
                    Resolver.Result result;
                    try {
                        result = component.getArticleExtractor().resolve(sett);
                    } catch (RuntimeException e) {
                        // Refused settings (a blank link) count as a failed attempt too.
                        result = null;
                    }
                    // A null result or blank content leaves retry true, so the run counts as a
                    // failed attempt.
                    final String content = result == null ? null : result.getContent();
                    if (!StringUtils.isBlank(content)) {
                        final ContentValues values = new ContentValues();
                        final String img = cursor.getString(cursor.getColumnIndex("news_image"));
                        final String downloaded = result.getImage();
                        final Set<String> tags = result.getImages();
                        // The image found by the extractor only fills an empty news_image; an
                        // existing image is kept.
                        if (StringUtils.isBlank(img) && !StringUtils.isBlank(downloaded)) {
                            values.put("news_image", downloaded);
                        }
                        values.put("news_content", content);
                        // The update is queued, not applied; it reaches the provider in a batch
                        // when the operations list flushes.
                        operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).build());
                        // cache the tag images
                        if (task.downloadImages && task.newsId != filter.getId() && !CollectionUtils.isEmpty(tags) && Preferences.isImageDownloadAllowed(context)) {
                            // This loop runs only for tasks that asked for images, never for the
                            // news whose id equals the filter's id, and only when the preferences
                            // allow image downloads.
                            for (String tag : tags) {
                                // Checked on every tag, so the loop stops as soon as the filter
                                // reports cancelled.
                                if (filter.isCancelled()) break;// stop the loop
                                else if (!StringUtils.isBlank(tag)) {
                                    // When the filter supplies a tag set, the URLs are only
                                    // collected into it; otherwise each one is cached right here
                                    // on the worker thread.
                                    if (filter.getTags() != null) filter.getTags().add(tag);
                                    else component.getCache().ensureCached(tag);
                                }
                            }
                        }
                        // Reached only with non-blank content, so the task is deleted even if the
                        // image loop stopped early on cancel.
                        retry = false;
                    }
                } else retry = false;
                // retry while the next attempt stays within 3, otherwise drop the task
                if (retry && (task.attempt + 1) <= 3) {
                    // Worked example: a task starts at attempt 0; failures at attempts 0, 1 and 2
                    // pass the test (1, 2, 3 <= 3) and raise the count, while a failure at attempt
                    // 3 gives 4 > 3 and deletes it, so a task is tried at most four times.
                    toRetry.add(task.taskId);
                } else {
                    toDelete.add(task.taskId);
                }
                // success only means a news row was found; a failed download still sets it because
                // its retry or delete is already queued.
                success = true;
            }
            cursor.close();
        }

        // Without a news row the task cannot be served, so it is dropped at once whatever its
        // attempt count.
        if (!success && task.taskId != 0) {
            toDelete.add(task.taskId);
        }
    }

    /**
     * Deletes all given task ids with one IN clause built by joining the ids with commas, and
     * returns true when at least one row went away. It is reached only through TaskList.flush,
     * which calls onFlush only for a non-empty list.
     */
    private boolean deleteTasks(Collection<Long> ids) {
        final SQLiteDatabase db = dbHelper.acquireDatabase();
        final int rows = db.delete("task_table", String.format("task_id in (%s)", CollectionUtils.join(ids, ",")), null);
        dbHelper.releaseDatabase();
        return rows > 0;
    }

    /**
     * Reads every row of the task table into Task objects and returns null when the query yields
     * no cursor or no rows. When first is not 0, the comparator ranks a task whose news id equals
     * first above all others and treats every other pair as equal. The sort is stable, so that
     * task moves to the end and the rest keep their order: news ids 7, 5, 9 with first 5 become 7,
     * 9, 5.
     */
    private List<Task> loadTasks(final long first) {
        final SQLiteDatabase db = dbHelper.acquireDatabase();
        final Cursor cursor = db.query("task_table", null, null, null, null, null, null);
        List<Task> items = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                items = new ArrayList<>(cursor.getCount());
                final int newsIdIndex = cursor.getColumnIndex("news_id");
                final int taskIdIndex = cursor.getColumnIndex("task_id");
                final int attemptIndex = cursor.getColumnIndex("attempt");
                final int downloadImagesIndex = cursor.getColumnIndex("download_images");
                do {
                    Task t = new Task();
                    t.newsId = cursor.getLong(newsIdIndex);
                    t.taskId = cursor.getLong(taskIdIndex);
                    t.attempt = cursor.getInt(attemptIndex);
                    // A null download_images, which rows present before onUpgrade added the column
                    // hold, counts as 1, so such tasks do cache images.
                    t.downloadImages = (cursor.isNull(downloadImagesIndex) ? 1 : cursor.getInt(downloadImagesIndex)) == 1;
                    items.add(t);
                } while (cursor.moveToNext());
                if (first != 0) Collections.sort(items, new Comparator<Task>() {
                    @Override
                    public int compare(Task lhs, Task rhs) {
                        return lhs.newsId == first ? 1 : rhs.newsId == first ? -1 : 0;
                    }
                });
            }
            cursor.close();
        }
        dbHelper.releaseDatabase();
        return items;
    }

    /**
     * Raises attempt by one for every given id in a single UPDATE; like deleteTasks it is reached
     * only through a non-empty flush.
     */
    private void incrementAttempts(Collection<Long> ids) {
        final SQLiteDatabase db = dbHelper.acquireDatabase();
        db.execSQL(String.format("UPDATE task_table SET attempt = attempt +1 WHERE task_id in (%s)", CollectionUtils.join(ids, ",")));
        dbHelper.releaseDatabase();
    }

    /**
     * Processes every pending task in parallel. Nothing happens when no tasks are loaded or the
     * filter already reports cancelled.
     */
    @Override
    public void processTasks(final Filter filter) {
        // The filter's id is passed as first, so a task for that news is submitted last.
        final List<Task> tasks = loadTasks(filter.getId());
        if (!CollectionUtils.isEmpty(tasks) && !filter.isCancelled()) {
            final TaskList<ContentProviderOperation> operations =
                    new TaskList<ContentProviderOperation>(tasks.size()) {
                        @Override
                        protected void onFlush() {
                            try {
                                context.getContentResolver().applyBatch(NewsUris.baseUri.getAuthority(), this);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }.setThreshold(3);// Store apply when 3 items are in the array
            // Unique lists keep a task id from being queued twice before a flush.
            final TaskList<Long> toDelete = new TaskList<Long>() {
                @Override
                protected void onFlush() {
                    deleteTasks(this);
                }
            }.setUnique(true).setThreshold(3);
            // Ids flushed here get attempt + 1 and stay in the table for the next processTasks
            // call.
            final TaskList<Long> toRetry = new TaskList<Long>() {
                @Override
                protected void onFlush() {
                    incrementAttempts(this);
                }
            }.setUnique(true).setThreshold(3);
            // One worker per available processor; all workers share the three lists, whose add and
            // flush are synchronized.
            final ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            try {
                for (final Task t : tasks) {
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again per task. Tasks skipped after the filter turns cancelled
                            // are neither deleted nor retried and stay in the table unchanged.
                            if (!filter.isCancelled()) processTask(filter, t, operations, toDelete, toRetry);
                        }
                    });
                }
                // shutdown lets the queued jobs finish and awaitTermination blocks until they
                // have, so the final flushes below see every result.
                executorService.shutdown();
                executorService.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
                // The last partial batches are written here, deletes and retries first, then
                // content updates; if one flush throws, the ones after it do not run and the error
                // is only logged.
                toDelete.flush();
                toRetry.flush();
                operations.flush();
            } catch (Throwable e) {
                Logger.error("On content resolver error", e);
            }
        }
    }

    @Override
    public boolean hasTask(long id) {
        boolean selected = false;
        // Looks for any row with this news id, reading at most one row; id 0 is not looked up and
        // gives false.
        if (id != 0) {
            final SQLiteDatabase db = dbHelper.acquireDatabase();
            Cursor cursor = db.query("task_table", new String[]{
                    "news_id"
            }, "news_id = ? ", new String[]{
                    Long.toString(id)
            }, null, null, null, "1");
            if (cursor != null) {
                selected = cursor.moveToFirst();
                cursor.close();
            }
            dbHelper.releaseDatabase();
        }
        return selected;
    }

    /**
     * Adds a task only when none exists for id. Returns true when that insert was made.
     */
    @Override
    public boolean addTask(long id, boolean downloadImages) {
        boolean modified = false;
        if (id != 0 && !hasTask(id)) {
            final ContentValues values = new ContentValues();
            values.put("news_id", id);
            // A new task starts at attempt 0 and so gets the full retry allowance worked out in
            // processTask.
            values.put("attempt", 0);
            values.put("download_images", downloadImages ? 1 : 0);
            final SQLiteDatabase db = dbHelper.acquireDatabase();
            db.insert("task_table", null, values);
            dbHelper.releaseDatabase();
            modified = true;
        }
        return modified;
    }

    /**
     * Opens task_cache.db at version 2 and shares one writable connection between threads by
     * counting users. The first acquireDatabase opens it and the matching last releaseDatabase
     * closes it. Both are synchronized, so an open and a close cannot interleave.
     */
    static class TaskDbHelper extends SQLiteOpenHelper {

        private SQLiteDatabase database;
        private String createTableSql =
                "CREATE TABLE IF NOT EXISTS task_table (" +
                        "task_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "news_id INTEGER, " +
                        "attempt INTEGER, " +
                        "download_images INTEGER(1) " +
                        ");";

        private AtomicInteger openCount = new AtomicInteger();

        public TaskDbHelper(final Context context) {
            super(context.getApplicationContext(), "task_cache.db", null, 2);
        }

        public synchronized SQLiteDatabase acquireDatabase() {
            // Only the first holder opens; later callers get the same instance while the count
            // stays above 0.
            if (openCount.incrementAndGet() == 1) {
                database = getWritableDatabase();
            }
            return database;
        }

        public synchronized void releaseDatabase() {
            // Closing happens only when the count reaches 0, so every acquire needs exactly one
            // release, or the database stays open or closes under another user.
            if (openCount.decrementAndGet() == 0) {
                database.close();
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Fresh databases get download_images from the start, so onUpgrade only matters for
            // version 1 files.
            db.execSQL(createTableSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < newVersion) {
                // A version 1 database gains the download_images column; its existing rows hold
                // null there, which loadTasks reads as true.
                if (oldVersion < 2)
                    db.execSQL("ALTER TABLE task_table ADD COLUMN download_images INTEGER(1);");
            }
        }
    }

    /**
     * A list of pending items. Once the threshold is reached the items are handed to {@link #onFlush()} and
     * the list is cleared. When unique is set, items already in the list are not added again.
     */
    abstract static class TaskList<T> extends ArrayList<T> {
        /**
         * 0 disables automatic flushing; add then only collects items until flush is called.
         */
        private int threshold = 0;
        private boolean unique = false;

        public TaskList() {
        }

        public TaskList(int capacity) {
            super(capacity);
        }

        public TaskList setThreshold(int limit) {
            threshold = NumberUtils.nonNegative(limit);
            return this;
        }

        public TaskList setUnique(boolean yes) {
            unique = yes;
            return this;
        }

        protected abstract void onFlush();

        @Override
        public synchronized boolean add(T object) {
            boolean done = false;
            // With unique set, a duplicate is not stored but the size check still runs; done tells
            // only whether the item was stored, not whether a flush happened.
            if (unique && !this.contains(object) || !unique) done = super.add(object);
            // Example with threshold 3: the third stored item makes size 3, so flush hands all
            // three to onFlush and empties the list.
            if (threshold > 0 && size() >= threshold) flush();
            return done;
        }

        public synchronized void flush() {
            try {
                trimToSize();
                int length = size();
                if (length > 0) {
                    // clear runs only after onFlush returns, so a failing onFlush keeps the items,
                    // and the exception reaches the caller wrapped in a RuntimeException,
                    // including a worker calling add.
                    onFlush();
                    clear();
                }
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        }
    }

    /**
     * One row of task_table as read by loadTasks: taskId is the row key used for delete and retry,
     * and newsId selects the news row to download.
     */
    static class Task {
        public long newsId;
        public long taskId;
        public int attempt;
        public boolean downloadImages;

        private Task() {
        }
    }
}
