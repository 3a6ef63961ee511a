/*
 * Exercises the news content provider through the application's ContentResolver, in the way the
 * screens, sync and widget use it. NewsUris builds uris that select groups, feeds, news, tags or
 * filters. Query parameters such as view, limit, include_deleted and linear_predicate change what
 * a query or delete reaches. setUp inserts one group, one feed inside it and one feed without a
 * parent. Each test then adds news or tags and reads the ids back as sets, so row order never
 * matters. Change notifications are checked through the uris the shadow resolver records, and one
 * test runs NewsDatabaseHelper's upgrade on a hand-built old schema.
 */
package com.mirero.news.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Entry;
import unnamed.FeedTable;
import unnamed.NewsDatabaseHelper;
import unnamed.NewsRepository;
import unnamed.NewsTable;
import unnamed.NewsUris;
import unnamed.TagTable;
import unnamed.TimeUtils;

/**
 * The news store as the screens, the sync and the widget use it: through a ContentResolver and
 * the provider that the manifest declares for com.mirero.news.provider.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsContentProviderTest {

    private ContentResolver resolver;
    private long group;
    /**
     * feedInGroup has channel_parent set to group. looseFeed has no parent column value.
     */
    private long feedInGroup;
    private long looseFeed;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();

        ContentValues values = new ContentValues();
        values.put("channel_title", "Group");
        // channel_error and fulltext are given because both are NOT NULL in the version-one schema
        // built below.
        values.put("channel_error", Entry.EntryState.ACTIVE.getCode());
        values.put("fulltext", 1);
        Uri groupUri = resolver.insert(NewsUris.getGroupsUri(true), values);
        // The insert through the groups uri returns a /groups/<id> path, not a feeds path, even
        // though groups and feeds share a table.
        assertEquals("/groups/" + groupUri.getLastPathSegment(), groupUri.getPath());
        group = ContentUris.parseId(groupUri);

        feedInGroup = insertFeed("http://a.example/rss", group);
        looseFeed = insertFeed("http://b.example/rss", 0);
    }

    private long insertFeed(String link, long parent) {
        ContentValues values = new ContentValues();
        values.put("channel_link", link);
        values.put("channel_error", Entry.EntryState.PENDING.getCode());
        values.put("fulltext", 0);
        // A parent of 0 means no channel_parent is written, which is how looseFeed stays outside
        // the group.
        if (parent != 0) {
            values.put("channel_parent", parent);
        }
        Uri uri = resolver.insert(NewsUris.appendQueryParam(NewsUris.getFeedsUri(), "auto_synchronize", "false"), values);
        // TopicSelectionFragment reads the id of a new feed with getFeedIdFromUri
        return Long.parseLong(NewsUris.getFeedIdFromUri(uri));
    }

    private static ContentValues news(long feedId, String link, long date) {
        ContentValues values = new ContentValues();
        // The link doubles as the title, so every news row needs only a feed, a link and a date.
        values.put("news_title", link);
        values.put("news_link", link);
        values.put("news_date", date);
        values.put("news_read", 0);
        values.put("news_favorite", 0);
        values.put("feed_id", feedId);
        return values;
    }

    private long insertNews(long feedId, String link, long date) {
        return Long.parseLong(resolver.insert(NewsUris.getNewsUri(), news(feedId, link, date)).getLastPathSegment());
    }

    private Set<Long> ids(Uri uri, String selection) {
        Set<Long> ids = new HashSet<Long>();
        // A null selection returns every row the uri reaches. The set removes duplicate ids and
        // ignores order.
        Cursor cursor = resolver.query(uri, new String[]{"_id"}, selection, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    private static Set<Long> setOf(long... values) {
        Set<Long> set = new HashSet<Long>();
        for (long value : values) {
            set.add(value);
        }
        return set;
    }

    private List<Uri> notified() {
        List<Uri> uris = new ArrayList<Uri>();
        // Returns every uri notified on this resolver since the test began, in order and with
        // repeats kept.
        for (ShadowContentResolver.NotifiedUri notifiedUri : Shadows.shadowOf(resolver).getNotifiedUris()) {
            uris.add(notifiedUri.uri);
        }
        return uris;
    }

    @Test
    public void groupsAndFeedsShareTheTable() {
        // the drawer reads groups and feeds together, the group screens only the groups
        assertEquals(setOf(group, feedInGroup, looseFeed), ids(NewsUris.getGroupsUri(false), null));
        assertEquals(setOf(group), ids(NewsUris.getGroupsUri(true), null));
        assertEquals(setOf(feedInGroup, looseFeed), ids(NewsUris.getFeedsUri(), null));
        assertEquals(setOf(feedInGroup), ids(NewsUris.getGroupFeedsUri(group), null));
        assertEquals(setOf(looseFeed), ids(NewsUris.getFeedUri(looseFeed), null));

        // a feed moves into the group; the group uri reaches only its own row
        ContentValues values = new ContentValues();
        values.put("channel_parent", group);
        // The update returns one changed row, and the feed then shows up under the group's feeds
        // uri.
        assertEquals(1, resolver.update(NewsUris.getFeedUri(looseFeed), values, null, null));
        assertEquals(setOf(feedInGroup, looseFeed), ids(NewsUris.getGroupFeedsUri(group), null));
        values = new ContentValues();
        values.put("channel_title", "Renamed");
        // Updating through the group uri changes one row: the group itself, not the feeds whose
        // parent it is.
        assertEquals(1, resolver.update(NewsUris.getGroupUri(group), values, null, null));
    }

    @Test
    public void newsOfFeedGroupTagAndFlags() {
        // old falls one day before the start of today, so a1 and b1 stay out of Today and only a2
        // is counted.
        long old = TimeUtils.getStartOfToday() - 86400000L;
        long a1 = insertNews(feedInGroup, "a1", old);
        long a2 = insertNews(feedInGroup, "a2", System.currentTimeMillis());
        long b1 = insertNews(looseFeed, "b1", old);

        assertEquals(setOf(a1, a2), ids(NewsUris.getFeedNewsUriById(feedInGroup), null));
        assertEquals(setOf(a1, a2, b1), ids(NewsUris.getNewsUri(), null));
        assertEquals(setOf(a2), ids(NewsUris.getTodayUri(), null));

        // the list's paged view of a group carries the total count
        Cursor cursor = resolver.query(NewsUris.getGroupNewsUri(Long.toString(group)).buildUpon()
                .appendQueryParameter("view", "lvk").appendQueryParameter("limit", "1").build(), null, null, null, "news_date DESC");
        // limit 1 trims the cursor to one row, the newest by news_date DESC, which is a2.
        // getTotalCount still reports both of the group's news.
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals(a2, cursor.getLong(cursor.getColumnIndex("_id")));
        assertEquals(2, ((NewsTable.TotalCountCursor) cursor).getTotalCount());
        cursor.close();

        // read and favourite through the repository, on the reader's uri (list uri + id)
        NewsRepository repository = new NewsRepository(RuntimeEnvironment.getApplication());
        // The reader's uri is the list uri with the news id appended. Marking it read changes only
        // a1.
        assertTrue(repository.setNewsRead(Uri.withAppendedPath(NewsUris.getFeedNewsUriById(feedInGroup), Long.toString(a1)), true));
        assertTrue(repository.setNewsFavorite(NewsUris.getNewsUri(b1), true));
        assertEquals(setOf(a2, b1), ids(NewsUris.getUnreadsUri(), null));
        assertEquals(setOf(b1), ids(NewsUris.getFavoritesUri(), null));
        // marking all of a group read touches only the group's news
        assertTrue(repository.setNewsRead(NewsUris.getGroupNewsUri(Long.toString(group)), true, "news_read = 0"));
        assertEquals(setOf(b1), ids(NewsUris.getUnreadsUri(), null));

        // soft delete: the row stays, hidden unless include_deleted is asked for
        ContentValues values = new ContentValues();
        values.put("news_delete_ts", System.currentTimeMillis());
        // A news row counts as deleted once news_delete_ts is set. Feed views and the lvk group
        // view then skip it until include_deleted=true is passed.
        assertEquals(1, resolver.update(NewsUris.getNewsUri(a1), values, null, null));
        assertEquals(setOf(a2), ids(NewsUris.getFeedNewsUriById(feedInGroup), null));
        assertEquals(setOf(a1, a2), ids(NewsUris.getFeedNewsUriById(feedInGroup).buildUpon()
                .appendQueryParameter("include_deleted", "true").build(), null));
        assertEquals(setOf(a2), ids(NewsUris.getGroupNewsUri(Long.toString(group)).buildUpon()
                .appendQueryParameter("view", "lvk").build(), null));
    }

    @Test
    public void tagsLinkedAndUnlinked() throws Exception {
        long n1 = insertNews(feedInGroup, "n1", 1000L);
        long n2 = insertNews(looseFeed, "n2", 2000L);

        // a new tag linked to n1, then n2 linked to it in a batch (NewsRepository.addTagToNews)
        ContentValues values = new ContentValues();
        values.put("tag_name", "Later");
        values.put("tag_order", 0);
        values.put("news_id", n1);
        // A tag inserted with a news_id creates the tag and its first link. The returned uri holds
        // the tag id, which getTagIdFromUri reads.
        long tag = Long.parseLong(NewsUris.getTagIdFromUri(resolver.insert(NewsUris.getTagsUri(), values)));
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // An insert that carries tag_id adds a link to the existing tag instead of creating a
        // second tag.
        batch.add(ContentProviderOperation.newInsert(NewsUris.getTagsUri()).withValue("news_id", n2).withValue("tag_id", tag).build());
        resolver.applyBatch(NewsUris.baseUri.getAuthority(), batch);

        assertEquals(setOf(n1, n2), ids(NewsUris.getTagNewsUriById(tag), null));
        assertEquals(setOf(n1, n2), ids(NewsUris.getTaggedUri(), null));
        // The tag-and-news uri reaches only the one news it names.
        assertEquals(setOf(n2), ids(NewsUris.getTagNewsUri(tag, n2), null));
        assertEquals(setOf(tag), ids(NewsUris.getNewsTagsUriById(n1), null));
        assertEquals(setOf(tag), ids(NewsUris.getTagsUriForNews(n2), null));

        // unlinking n1 keeps the tag, which n2 still uses
        new NewsRepository(RuntimeEnvironment.getApplication()).removeNewsTags(NewsUris.getNewsUri(n1));
        assertEquals(setOf(n2), ids(NewsUris.getTagNewsUriById(tag), null));
        assertEquals(setOf(tag), ids(NewsUris.getTagsUri(), null));
        // the last link goes (bulk untag of a selection), and the unused tag with it
        resolver.delete(NewsUris.getTagsUri().buildUpon().appendQueryParameter("linear_predicate", "true").build(),
                "news_id IN (" + n2 + ")", null);
        assertEquals(setOf(), ids(NewsUris.getTagsUri(), null));

        // the drawer deletes a tag by its uri; ViewModeCache hears action=3 for it
        values = new ContentValues();
        values.put("tag_name", "Empty");
        // A tag can be created with no news_id at all, so it has no links. The delete below still
        // returns one removed row.
        long empty = ContentUris.parseId(resolver.insert(NewsUris.getTagsUri(), values));
        assertEquals(1, resolver.delete(NewsUris.getTagUriById(Long.toString(empty)), null, null));
        assertEquals(setOf(), ids(NewsUris.getTagsUri(), null));
        // The notification is the tag's own uri with action=3 appended, not the plain tags uri.
        assertTrue(notified().contains(Uri.parse("content://com.mirero.news.provider/tags/" + empty + "?action=3")));
    }

    /** A version-1 store (feeds, filters and news without the later columns) upgrades to the current one. */
    @Test
    public void versionOneDatabaseUpgrades() {
        // create(null) opens an in-memory database, so the old schema is built from scratch for
        // each run.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE feed_table (_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, channel_title TEXT, channel_description TEXT, channel_link TEXT, channel_image TEXT, channel_update_date INTEGER, channel_order INTEGER, channel_error INTEGER NOT NULL, fulltext INTEGER(1) NOT NULL, channel_parent INTEGER REFERENCES feed_table(_id))");
        db.execSQL("CREATE TABLE filters_table (_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, pattern TEXT NOT NULL, is_regex INTEGER(1) NOT NULL, is_allow INTEGER(1) NOT NULL, is_applied_to_title INTEGER(1) NOT NULL, feed_id INTEGER REFERENCES feed_table(_id))");
        db.execSQL("CREATE TABLE news_table (_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, news_title TEXT NOT NULL, news_description TEXT, news_content TEXT, news_date INTEGER NOT NULL, news_link TEXT NOT NULL, news_image TEXT, news_read INTEGER(1) NOT NULL, news_favorite INTEGER(1) NOT NULL, news_author TEXT, news_enclosure TEXT, feed_id INTEGER REFERENCES feed_table(_id))");
        // The version-one trigger deletes a feed's news before the feed row itself is deleted.
        db.execSQL("CREATE TRIGGER feed_cleanup BEFORE DELETE ON feed_table FOR EACH ROW BEGIN DELETE FROM news_table WHERE feed_id=old._id; END;");
        // onUpgrade is called directly from version 1 to 9, with no helper-managed file involved.
        new NewsDatabaseHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 1, 9);
        // Each insert names columns that the version-one tables lack, such as auto_images,
        // filter_order and news_delete_ts. An insert would throw if the upgrade had not added
        // them, so the inserts themselves are the check.
        db.execSQL("INSERT INTO feed_table (channel_error, fulltext, auto_images, sync_error_message) VALUES (1, 0, 1, 'x')");
        db.execSQL("INSERT INTO filters_table (pattern, is_regex, is_allow, is_applied_to_title, filter_order) VALUES ('a', 0, 0, 0, 1)");
        db.execSQL("INSERT INTO news_table (news_title, news_date, news_link, news_read, news_favorite, news_discussion, news_delete_ts) VALUES ('t', 1, 'l', 0, 0, 'd', 2)");
        db.close();
    }

    @Test
    public void removedFeedTakesItsNewsAndFilters() {
        long kept = insertNews(looseFeed, "kept", 1000L);
        insertNews(feedInGroup, "gone", 1000L);
        ContentValues filter = new ContentValues();
        filter.put("pattern", "ads");
        filter.put("is_regex", 0);
        filter.put("is_allow", 0);
        filter.put("is_applied_to_title", 1);
        filter.put("feed_id", feedInGroup);
        // The filter is inserted through the feed's filters uri, and the feed-and-filter uri then
        // reaches it.
        long filterId = ContentUris.parseId(resolver.insert(NewsUris.getFeedFiltersUriById(feedInGroup), filter));
        assertEquals(setOf(filterId), ids(NewsUris.getFeedFilterUri(feedInGroup, filterId), null));

        // Deleting through the feed's uri removes exactly one row. The group and looseFeed are not
        // counted.
        assertEquals(1, resolver.delete(NewsUris.getFeedUriById(Long.toString(feedInGroup)), null, null));

        // The news of the removed feed is gone even when include_deleted=true is asked for, so it
        // is truly deleted rather than soft-deleted. looseFeed's news is kept.
        assertEquals(setOf(kept), ids(NewsUris.getNewsUri().buildUpon().appendQueryParameter("include_deleted", "true").build(), null));
        assertEquals(setOf(), ids(NewsUris.getFiltersUri(), null));
        assertEquals(setOf(group, looseFeed), ids(NewsUris.getGroupsUri(false), null));
        List<Uri> notified = notified();
        // The feed's uri is notified with action=3, and the plain news uri is notified as well.
        assertTrue(notified.contains(Uri.parse("content://com.mirero.news.provider/feeds/" + feedInGroup + "?action=3")));
        // the widget watches the news uri
        assertTrue(notified.contains(NewsUris.getNewsUri()));
    }

    @Test
    public void drawerCounts() throws Exception {
        long today = System.currentTimeMillis();
        long a1 = insertNews(feedInGroup, "a1", today);
        insertNews(feedInGroup, "a2", 1000L);
        // b1 is then made favourite and read. a1 is the only news dated today, and the tag is
        // linked to a1.
        long b1 = insertNews(looseFeed, "b1", 1000L);
        ContentValues values = new ContentValues();
        values.put("news_favorite", 1);
        values.put("news_read", 1);
        resolver.update(NewsUris.getNewsUri(b1), values, null, null);
        values = new ContentValues();
        values.put("tag_name", "T");
        values.put("news_id", a1);
        long tag = ContentUris.parseId(resolver.insert(NewsUris.getTagsUri(), values));

        // looseFeed is listed in the map, and its count comes out 0, which matches its only news,
        // b1, being read. feedInGroup counts a1 and a2, and the group's count of 2 equals its
        // feed's count.
        Map<Long, Integer> unreadOnly = new HashMap<Long, Integer>();
        unreadOnly.put(looseFeed, 2);
        Map<Long, Integer> counts = new HashMap<Long, Integer>();
        Cursor cursor = resolver.query(NewsUris.getGroupsUri(false), new String[]{"_id", FeedTable.feedNewsCountColumn(unreadOnly)},
                null, null, "channel_parent ASC , channel_order ASC");
        while (cursor.moveToNext()) {
            counts.put(cursor.getLong(0), cursor.getInt(1));
        }
        cursor.close();
        assertEquals(Integer.valueOf(2), counts.get(group));
        assertEquals(Integer.valueOf(2), counts.get(feedInGroup));
        assertEquals(Integer.valueOf(0), counts.get(looseFeed));

        // limit 1 is enough to read the three counts from a single row. Today is 1 (a1), favourite
        // is 1 (b1) and unread is 2 (a1 and a2).
        cursor = resolver.query(NewsUris.getNewsUri().buildUpon().appendQueryParameter("limit", "1").build(),
                new String[]{FeedTable.todayCountColumn(1), FeedTable.favoriteCountColumn(1), FeedTable.unreadNewsCountColumn(2)}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
        assertEquals(1, cursor.getInt(1));
        assertEquals(2, cursor.getInt(2));
        cursor.close();

        // The tag's count column is 1 because a1 is its only linked news.
        cursor = resolver.query(NewsUris.getTagsUri(), new String[]{"_id", TagTable.newsCountSql(null)}, null, null, "tag_order ASC");
        assertTrue(cursor.moveToFirst());
        assertEquals(tag, cursor.getLong(0));
        assertEquals(1, cursor.getInt(1));
        cursor.close();
    }

    @Test
    public void batchInsertReturnsIds() throws Exception {
        // as SyncService stores fetched news
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        batch.add(ContentProviderOperation.newInsert(NewsUris.getNewsUri()).withValues(news(looseFeed, "x", 1L)).build());
        batch.add(ContentProviderOperation.newInsert(NewsUris.getNewsUri()).withValues(news(looseFeed, "y", 2L)).build());
        // Each insert in the batch returns a result whose uri ends in the new row's id, in the
        // order the operations were added. The plain news uri is notified for the batch.
        ContentProviderResult[] results = resolver.applyBatch(NewsUris.baseUri.getAuthority(), batch);

        assertEquals(2, results.length);
        assertNotNull(results[0].uri);
        long x = Long.parseLong(results[0].uri.getLastPathSegment());
        long y = Long.parseLong(results[1].uri.getLastPathSegment());
        assertEquals(setOf(x, y), ids(NewsUris.getFeedNewsUriById(looseFeed), null));
        assertTrue(notified().contains(NewsUris.getNewsUri()));
    }
}
