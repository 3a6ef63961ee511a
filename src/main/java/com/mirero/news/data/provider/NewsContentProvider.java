/*
 * Exposes the news database through content uris. Each call matches the uri against URI_MATCHER,
 * and target turns the match into a table name plus a clause and arguments for that uri. where and
 * whereArgs then merge these with the caller's selection before the NewsDatabaseHelper table
 * object runs the query or the change. Writes report changes through notifyChange. Inside
 * bulkInsert or applyBatch the uris are gathered in a per-thread set and sent once, when the
 * outermost transaction ends.
 */
package com.mirero.news.data.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unnamed.BooleanUtils;
import unnamed.DatabaseTable;
import unnamed.Entry;
import unnamed.NewsDatabaseHelper;
import unnamed.NewsUris;
import unnamed.StringUtils;
import unnamed.TimeUtils;

/**
 * Serves feeds, groups, news, filters and tags of the authority com.mirero.news.provider
 * (NewsUris.baseUri). Each uri picks a table of NewsDatabaseHelper and a clause that is ANDed
 * onto the caller's selection; the table classes do the rest (views, include_deleted,
 * auto_synchronize, linear_predicate).
 */
public class NewsContentProvider extends ContentProvider {

    /**
     * Read from NewsUris.baseUri, so the matcher and the notification root of every cursor use the
     * same authority.
     */
    private static final String AUTHORITY = NewsUris.baseUri.getAuthority();

    private static final int GROUPS = 1;
    private static final int GROUP_ID = 2;
    private static final int GROUP_FEEDS = 3;
    private static final int GROUP_NEWS = 4;
    private static final int GROUP_NEWS_ID = 5;
    private static final int GROUP_FILTERS = 6;
    private static final int GROUP_FILTER_ID = 7;
    private static final int FEEDS = 8;
    private static final int FEED_ID = 9;
    private static final int FEED_NEWS = 10;
    private static final int FEED_NEWS_ID = 11;
    private static final int FEED_FILTERS = 12;
    private static final int FEED_FILTER_ID = 13;
    private static final int NEWS = 14;
    private static final int NEWS_ID = 15;
    private static final int FILTERS = 16;
    private static final int TAGS = 17;
    private static final int TAG_ID = 18;
    private static final int TAG_NEWS = 19;
    private static final int TAG_NEWS_ID = 20;
    private static final int FAVORITES = 21;
    private static final int FAVORITE_ID = 22;
    private static final int TAGGED = 23;
    private static final int TAGGED_ID = 24;
    private static final int TODAY = 25;
    /** TagTable.delete: every tag link of one news. */
    private static final int NEWS_TAGS = 26;
    /** TagTable.delete: the links of one news to the tags matching the selection. */
    private static final int NEWS_TAG_ID = 27;
    private static final int TODAY_ID = 28;
    private static final int UNREADS = 29;
    private static final int UNREAD_ID = 30;

    /**
     * One matcher for the class, filled once by the static block below.
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // In UriMatcher a '#' matches only a numeric segment, so a uri such as groups/abc gives
        // NO_MATCH and target throws IllegalArgumentException.
        URI_MATCHER.addURI(AUTHORITY, "groups", GROUPS);
        URI_MATCHER.addURI(AUTHORITY, "groups/#", GROUP_ID);
        URI_MATCHER.addURI(AUTHORITY, "groups/#/feeds", GROUP_FEEDS);
        URI_MATCHER.addURI(AUTHORITY, "groups/#/news", GROUP_NEWS);
        URI_MATCHER.addURI(AUTHORITY, "groups/#/news/#", GROUP_NEWS_ID);
        URI_MATCHER.addURI(AUTHORITY, "groups/#/filters", GROUP_FILTERS);
        URI_MATCHER.addURI(AUTHORITY, "groups/#/filters/#", GROUP_FILTER_ID);
        URI_MATCHER.addURI(AUTHORITY, "feeds", FEEDS);
        URI_MATCHER.addURI(AUTHORITY, "feeds/#", FEED_ID);
        URI_MATCHER.addURI(AUTHORITY, "feeds/#/news", FEED_NEWS);
        URI_MATCHER.addURI(AUTHORITY, "feeds/#/news/#", FEED_NEWS_ID);
        URI_MATCHER.addURI(AUTHORITY, "feeds/#/filters", FEED_FILTERS);
        URI_MATCHER.addURI(AUTHORITY, "feeds/#/filters/#", FEED_FILTER_ID);
        URI_MATCHER.addURI(AUTHORITY, "news", NEWS);
        URI_MATCHER.addURI(AUTHORITY, "news/#", NEWS_ID);
        URI_MATCHER.addURI(AUTHORITY, "news/#/tags", NEWS_TAGS);
        URI_MATCHER.addURI(AUTHORITY, "news/#/tags/#", NEWS_TAG_ID);
        URI_MATCHER.addURI(AUTHORITY, "filters", FILTERS);
        URI_MATCHER.addURI(AUTHORITY, "tags", TAGS);
        URI_MATCHER.addURI(AUTHORITY, "tags/#", TAG_ID);
        URI_MATCHER.addURI(AUTHORITY, "tags/#/news", TAG_NEWS);
        URI_MATCHER.addURI(AUTHORITY, "tags/#/news/#", TAG_NEWS_ID);
        URI_MATCHER.addURI(AUTHORITY, "favorites", FAVORITES);
        URI_MATCHER.addURI(AUTHORITY, "favorites/#", FAVORITE_ID);
        URI_MATCHER.addURI(AUTHORITY, "tagged", TAGGED);
        URI_MATCHER.addURI(AUTHORITY, "tagged/#", TAGGED_ID);
        URI_MATCHER.addURI(AUTHORITY, "today", TODAY);
        URI_MATCHER.addURI(AUTHORITY, "today/#", TODAY_ID);
        URI_MATCHER.addURI(AUTHORITY, "unreads", UNREADS);
        URI_MATCHER.addURI(AUTHORITY, "unreads/#", UNREAD_ID);
    }

    /**
     * Created in onCreate, which the platform runs before any query or write reaches this
     * provider.
     */
    private NewsDatabaseHelper helper;

    /**
     * Uris changed inside applyBatch/bulkInsert on this thread; they are notified once at the end.
     */
    private final ThreadLocal<Set<Uri>> pendingChanges = new ThreadLocal<Set<Uri>>();

    /**
     * The table, the uri's own clause and its arguments for one uri.
     */
    private static final class Target {
        final String table;
        final String where;
        final String[] args;

        Target(String table, String where, String... args) {
            this.table = table;
            this.where = where;
            this.args = args;
        }
    }

    @Override
    public boolean onCreate() {
        helper = new NewsDatabaseHelper(getContext());
        return true;
    }

    /**
     * Segment indexes follow the path. For feeds/7/news/42 the segments are [feeds, 7, news, 42],
     * so get(1) is the parent id "7" and get(3) is the row id "42". The arguments of each Target
     * are listed in the same order as the ? marks of its clause.
     */
    private static Target target(Uri uri, int match) {
        List<String> segments = uri.getPathSegments();
        switch (match) {
            case GROUPS:
                // groups_only=true leaves out the feeds, which share the table with the groups
                return BooleanUtils.parseBoolean(uri.getQueryParameter("groups_only"))
                        ? new Target("feed_table", "channel_error = " + Entry.EntryState.ACTIVE.getCode())
                        : new Target("feed_table", null);
            case GROUP_ID:
            case FEED_ID:
                // Groups and feeds share the _id column of feed_table, so both uris use the same
                // clause, and the clause does not check which kind of row it is.
                return new Target("feed_table", "_id = ?", segments.get(1));
            case GROUP_FEEDS:
                return new Target("feed_table", "channel_parent = ?", segments.get(1));
            case GROUP_NEWS:
                // The subquery picks every feed whose channel_parent is the group id, and the
                // clause then keeps the news of those feeds.
                return new Target("news_table", "feed_id IN (SELECT _id FROM feed_table WHERE channel_parent = ?)", segments.get(1));
            case GROUP_NEWS_ID:
                return new Target("news_table", "feed_id IN (SELECT _id FROM feed_table WHERE channel_parent = ?) AND _id = ?", segments.get(1), segments.get(3));
            case GROUP_FILTERS:
            case FEED_FILTERS:
                return new Target("filters_table", "feed_id = ?", segments.get(1));
            case GROUP_FILTER_ID:
            case FEED_FILTER_ID:
                return new Target("filters_table", "feed_id = ? AND _id = ?", segments.get(1), segments.get(3));
            // The complement of the groups_only clause. Rows whose channel_error differs from the
            // ACTIVE code are listed here, so a feeds list leaves out the groups, while a plain
            // groups uri returns both.
            case FEEDS:
                return new Target("feed_table", "channel_error <> " + Entry.EntryState.ACTIVE.getCode());
            case FEED_NEWS:
                return new Target("news_table", "feed_id = ?", segments.get(1));
            case FEED_NEWS_ID:
                return new Target("news_table", "feed_id = ? AND _id = ?", segments.get(1), segments.get(3));
            case NEWS:
                return new Target("news_table", null);
            case NEWS_ID:
                return new Target("news_table", "_id = ?", segments.get(1));
            case NEWS_TAGS:
                return new Target("tag_table", "_id IN (SELECT tag_id FROM relation_tag_table WHERE news_id = ?)", segments.get(1));
            case NEWS_TAG_ID:
                // Only the tag id from segment 3 is bound here. The news id in segment 1 reaches
                // TagTable only through the uri it is given.
                return new Target("tag_table", "_id = ?", segments.get(3));
            case FILTERS:
                return new Target("filters_table", null);
            case TAGS:
                return new Target("tag_table", null);
            case TAG_ID:
                return new Target("tag_table", "_id = ?", segments.get(1));
            case TAG_NEWS:
                return new Target("news_table", "_id IN (SELECT news_id FROM relation_tag_table WHERE tag_id = ?)", segments.get(1));
            case TAG_NEWS_ID:
                return new Target("news_table", "_id IN (SELECT news_id FROM relation_tag_table WHERE tag_id = ?) AND _id = ?", segments.get(1), segments.get(3));
            case FAVORITES:
                return new Target("news_table", "news_favorite = 1");
            case FAVORITE_ID:
                return new Target("news_table", "news_favorite = 1 AND _id = ?", segments.get(1));
            case TAGGED:
                return new Target("news_table", "_id IN (SELECT news_id FROM relation_tag_table)");
            case TAGGED_ID:
                return new Target("news_table", "_id IN (SELECT news_id FROM relation_tag_table) AND _id = ?", segments.get(1));
            case TODAY:
                // The start of today is computed on each call, so the same uri moves to the new
                // day. It is bound as a decimal string.
                return new Target("news_table", "news_date >= ?", Long.toString(TimeUtils.getStartOfToday()));
            case TODAY_ID:
                return new Target("news_table", "news_date >= ? AND _id = ?", Long.toString(TimeUtils.getStartOfToday()), segments.get(1));
            case UNREADS:
                return new Target("news_table", "news_read = 0");
            case UNREAD_ID:
                return new Target("news_table", "news_read = 0 AND _id = ?", segments.get(1));
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    /**
     * The uri's clause ANDed with the caller's selection.
     */
    private static String where(Target target, String selection) {
        // A blank uri clause passes the caller's selection through unchanged, even when that
        // selection is null. Example: "_id = ?" with selection "news_read = 0 OR news_favorite =
        // 1" gives "_id = ? AND (news_read = 0 OR news_favorite = 1)". The parentheses stop the OR
        // from escaping the uri clause.
        if (StringUtils.isBlank(target.where)) {
            return selection;
        }
        return StringUtils.isBlank(selection) ? target.where : target.where + " AND (" + selection + ")";
    }

    /**
     * The uri's arguments first, then the caller's, in the order of the clauses.
     */
    private static String[] whereArgs(Target target, String[] selectionArgs) {
        // With no uri arguments, the caller's array is returned as it is, which may be null.
        if (target.args == null || target.args.length == 0) {
            return selectionArgs;
        }
        // Example: uri arguments ["7", "42"] and caller arguments ["1"] give ["7", "42", "1"].
        // This matches where, which puts the uri clause before the selection.
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[target.args.length + extra];
        System.arraycopy(target.args, 0, args, 0, target.args.length);
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, target.args.length, extra);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = target(uri, URI_MATCHER.match(uri));
        DatabaseTable table = helper.getTable(target.table);
        // The limit query parameter goes through as the SQL limit string, and group-by and having
        // are always null.
        Cursor cursor = table.query(uri, helper.getReadableDatabase(), projection, where(target, selection),
                whereArgs(target, selectionArgs), null, null, sortOrder, uri.getQueryParameter("limit"));
        if (cursor != null) {
            // Counts in the drawer and lists of every kind depend on rows of other tables, so each
            // cursor follows every change of the authority.
            table.setNotificationUri(getContext().getContentResolver(), cursor, NewsUris.baseUri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target target = target(uri, URI_MATCHER.match(uri));
        // Insert passes no selection to the table. A negative id means no row was written, so
        // there is no result uri and no notification.
        long id = helper.getTable(target.table).insert(uri, helper.getWritableDatabase(), null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri, "news_table".equals(target.table));
        // The id is the last segment: feeds/<id>, groups/<id>, news/<id>, tags/<tag id>, ...
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // outer is true only when this thread is not already inside bulkInsert or applyBatch. Only
        // the outer call creates and later flushes the set, so nested calls add to the same set
        // and their notifications wait for the outermost end.
        boolean outer = pendingChanges.get() == null;
        if (outer) {
            pendingChanges.set(new LinkedHashSet<Uri>());
        }
        int count = 0;
        // Each insert call runs inside this transaction, so all rows commit or roll back together.
        // A row whose insert returns null is left out of the count but does not stop the loop.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (insert(uri, value) != null) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // The flush sits in finally, so the gathered uris are notified and the thread-local is
            // cleared even when an exception rolls the transaction back.
            db.endTransaction();
            if (outer) {
                flushChanges();
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = target(uri, URI_MATCHER.match(uri));
        int count = helper.getTable(target.table).update(uri, helper.getWritableDatabase(), values,
                where(target, selection), whereArgs(target, selectionArgs));
        // An update that changes no rows sends no notification.
        if (count > 0) {
            notifyChange(uri, "news_table".equals(target.table));
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        Target target = target(uri, match);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        // The caller's selection goes to TagTable as it is, without target's subquery clause.
        if (match == NEWS_TAGS) {
            // TagTable deletes every link of the news named by the uri
            count = helper.getTable(target.table).delete(uri, db, selection, selectionArgs);
        } else {
            count = helper.getTable(target.table).delete(uri, db, where(target, selection), whereArgs(target, selectionArgs));
        }
        if (match == TAG_ID) {
            // TagTable removes the links (the trigger then drops the tag); a tag without news
            // goes here
            count += db.delete("tag_table", "_id = ?", new String[]{uri.getPathSegments().get(1)});
        }
        if (count > 0) {
            Uri changed = uri;
            if (match == FEED_ID || match == GROUP_ID || match == TAG_ID) {
                // ViewModeCache forgets the view mode of a removed feed, group or tag on action=3
                changed = uri.buildUpon().clearQuery().appendQueryParameter("action", "3").build();
            }
            // A removed feed takes its news with it (feed_cleanup trigger)
            notifyChange(changed, "news_table".equals(target.table) || match == FEED_ID);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean outer = pendingChanges.get() == null;
        if (outer) {
            pendingChanges.set(new LinkedHashSet<Uri>());
        }
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // If any operation throws, this line is skipped and the whole batch rolls back. The
            // uris queued before the failure are still notified by the finally block.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            if (outer) {
                flushChanges();
            }
        }
    }

    /**
     * Notifies the changed uri; a change of news rows also reaches observers of the news uri
     * (the widget).
     */
    private void notifyChange(Uri uri, boolean newsChanged) {
        // A non-null set means a transaction is open on this thread. The uris go into the set,
        // where the LinkedHashSet drops duplicates and keeps first-seen order. Otherwise they are
        // notified at once, with syncToNetwork false.
        Set<Uri> pending = pendingChanges.get();
        List<Uri> uris = new ArrayList<Uri>(2);
        uris.add(uri);
        List<String> segments = uri.getPathSegments();
        // Example: a news change through feeds/3/news notifies feeds/3/news and the news uri. A
        // change through news/5 notifies only news/5, because its first segment is already "news".
        if (newsChanged && (segments.isEmpty() || !"news".equals(segments.get(0)))) {
            uris.add(NewsUris.getNewsUri());
        }
        for (Uri changed : uris) {
            if (pending != null) {
                pending.add(changed);
            } else {
                getContext().getContentResolver().notifyChange(changed, null, false);
            }
        }
    }

    private void flushChanges() {
        Set<Uri> pending = pendingChanges.get();
        // The set is removed before notifying, so writes made on this thread afterwards notify
        // directly instead of queueing into a set that nobody will flush.
        pendingChanges.remove();
        if (pending != null) {
            for (Uri changed : pending) {
                getContext().getContentResolver().notifyChange(changed, null, false);
            }
        }
    }
}
