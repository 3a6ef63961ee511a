/*
 * Copies tags, news items, groups with their feeds, and filters between the app's content provider
 * and lists of DTOs, as a shared base for concrete stores. Load methods query provider URIs, turn
 * each cursor row into a DTO, and run extra queries to fetch the filters of each group and feed.
 * Save methods look up an existing row by a natural key (tag name, news link, group title, feed
 * link, or filter pattern plus owner id), update it if found and insert it otherwise. Every loop
 * polls the Callback so a caller can stop early, and the top-level save methods report progress
 * through onUpdate. Groups and feeds share one channel table and are told apart by the
 * channel_error state code.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;

import com.mirero.news.domain.export.item.FeedDTO;
import com.mirero.news.domain.export.item.FilterDTO;
import com.mirero.news.domain.export.item.GroupDTO;
import com.mirero.news.domain.export.item.NewsDTO;
import com.mirero.news.domain.export.item.TagDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Its only state is the application context, and every provider call goes through resolver(), so
 * subclasses inherit no other shared fields.
 */
public abstract class AbstractContentStore<T, V> implements Outcome<T, V> {
    /**
     * Holds the application context, which lives as long as the process, so the store does not
     * depend on the lifetime of the context handed to the constructor.
     */
    protected final Context appContext;

    public AbstractContentStore(Context context) {
        // A null context fails here, at construction, either in the check or in the
        // getApplicationContext call that follows it.
        appContext = Preconditions.requireNonNull(context).getApplicationContext();
    }

    @Override
    public boolean accepts(boolean export, T value) {
        // Any non-null value is accepted in both directions; the export flag is ignored.
        return value != null;
    }

    /**
     * Returns every tag sorted by ascending order, an empty list when the cursor is null or has no
     * rows, and null when the callback reports done partway through. Any exception is logged and
     * rethrown wrapped in a RuntimeException.
     */
    protected List<TagDTO> loadTags(Callback callback) {
        List<TagDTO> result = Collections.emptyList();
        try {
            Cursor cursor = resolver().query(NewsUris.getTagsUri(), null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // 创建用于优化串行化的缓存索引数据
                        ColumnIndexCache columnIndexCache = new ColumnIndexCache();
                        // The capacity is sized from the row count, so the adds below never resize
                        // the list.
                        result = new ArrayList<>(cursor.getCount());

                        // 遍历所有tag的生成DTO方便后续操作
                        do {
                            TagDTO tag = new TagDTO();
                            tag.setId(cursor.getLong(columnIndexCache.getColumnIndex(cursor, "_id")));
                            tag.setTitle(cursor.getString(columnIndexCache.getColumnIndex(cursor, "tag_name")));
                            // Order text that fails NumberUtils.isDigitsOnly is read as 0, so such
                            // tags sort with the lowest orders.
                            tag.setOrder(parseOrder(cursor.getString(columnIndexCache.getColumnIndex(cursor, "tag_order"))));

                            result.add(tag);

                            // The check runs after the row is added. Returning null instead of the
                            // partial list tells the caller that the load was abandoned; the
                            // finally block still closes the cursor.
                            if (callback.isDone()) {
                                return null;
                            }
                        } while (cursor.moveToNext());
                        // The comparison uses explicit branches instead of subtraction, so it
                        // cannot overflow. For example, orders 5, 0, 2 sort to 0, 2, 5.
                        // Collections.sort is stable, so tags with equal order keep the cursor's
                        // row order.
                        Collections.sort(result, new Comparator<Ordered>() {
                            @Override
                            public int compare(Ordered lhs, Ordered rhs) {
                                return lhs.getOrder() < rhs.getOrder() ? -1 : (lhs.getOrder() == rhs.getOrder() ? 0 : 1);
                            }
                        });
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // The early null return inside the try block is a normal return and never reaches this
            // handler. Only query or read failures end up here.
            Logger.error("Error while loading data", e);
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Writes each tag that has a non-blank title. findTagId matches the title ignoring case, then
     * the row is updated or inserted. Progress is reported as (total, processed).
     */
    protected void saveTags(List<TagDTO> tags, Callback callback) {
        if (CollectionUtils.isEmpty(tags)) {
            return;
        }
        // The first update reports 0 of n before any work starts.
        callback.onUpdate(tags.size(), 0);
        int idx = 0;
        for (TagDTO tag : tags) {
            if (callback.isDone()) {
                return;
            }

            if (tag != null && !StringUtils.isBlank(tag.getTitle())) {
                long existingId = findTagId(tag);
                // findTagId returns 0 when no row matched, so 0 is the marker for a new tag.
                boolean isNew = existingId == 0;

                ContentValues values = new ContentValues();
                values.put("tag_name", tag.getTitle());
                values.put("tag_order", tag.getOrder());

                if (isNew) {
                    resolver().insert(NewsUris.getTagsUri(), values);
                } else {
                    // An update rewrites the stored title with the incoming spelling. For example,
                    // an existing "News" matched by "news" becomes "news".
                    resolver().update(NewsUris.getTagUriById(Long.toString(existingId)), values, null, null);
                }
            }
            // Null and blank-titled entries are counted as well, so a run that is not cancelled
            // ends at (n, n).
            callback.onUpdate(tags.size(), ++idx);
        }
    }

    /**
     * Runs two queries: favorites first, then tagged news with the favorite ids excluded, so a
     * news that is both favorite and tagged appears once. Returns an empty list when neither query
     * yields rows, and null on cancel. Failures are logged and rethrown as RuntimeException.
     */
    protected List<NewsDTO> loadNews(Callback callback) {
        try {
            ArrayList<NewsDTO> result = null;
            // Stays null when there are no favorites, and then the tagged query runs without a
            // where clause.
            String favoriteNewsIds = null;
            // 将favorite的news加载为list
            Cursor cursor = resolver().query(NewsUris.getFavoritesUri().buildUpon()
                    .appendQueryParameter("view", "evk").build(), null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // 创建用于优化串行化的缓存索引数据
                        ColumnIndexCache columnIndexCache = new ColumnIndexCache();
                        result = new ArrayList<>(cursor.getCount());

                        // 遍历所有favorite的news生成DTO放入list中
                        do {
                            // readNews returns null when the callback is done. The isDone check
                            // right after returns before that null entry can reach the caller.
                            NewsDTO news = readNews(cursor, columnIndexCache, callback);
                            result.add(news);
                            if (callback.isDone()) {
                                return null;
                            }
                        } while (cursor.moveToNext());
                        // 将favorite的news id转换为字符串用逗号分隔
                        favoriteNewsIds = CollectionUtils.join(result, ",", new CollectionUtils.Converter<NewsDTO>() {
                            @Override
                            public String convert(NewsDTO from) {
                                // Ids are numeric, so they join without quoting. For example,
                                // favorites 3 and 17 give "3,17", which becomes the selection "_id
                                // NOT IN (3,17)".
                                return Long.toString(from.getId());
                            }
                        });
                        // 在where NOT IN后面的括号中用逗号分隔要剔除的id
                    }
                } finally {
                    cursor.close();
                }
            }
            // Checked between the two queries, so a cancel during the favorites pass skips the
            // tagged query entirely.
            if (callback.isDone()) {
                return null;
            }

            // 加载所有被tag的news
            cursor = resolver().query(NewsUris.getTaggedUri().buildUpon()
                    .appendQueryParameter("view", "evk").build(), null, StringUtils.isBlank(favoriteNewsIds) ? null : ("_id NOT IN (" + favoriteNewsIds + ")"), null, null);
            // The selection passed above is null when no favorite ids were collected.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // 创建用于优化串行化的缓存索引数据
                        ColumnIndexCache columnIndexCache = new ColumnIndexCache();
                        // result is still null here when the favorites query returned no rows.
                        if (result == null) {
                            result = new ArrayList<>(cursor.getCount());
                        }
                        // Grows the list once for the incoming rows instead of resizing during the
                        // loop.
                        result.ensureCapacity(result.size() + cursor.getCount());
                        do {
                            NewsDTO news = readNews(cursor, columnIndexCache, callback);
                            result.add(news);
                            if (callback.isDone()) {
                                return null;
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            // The empty fallback is Collections.emptyList(), which cannot be modified.
            return result != null ? result : Collections.<NewsDTO>emptyList();
        } catch (Exception e) {
            Logger.error("Error while loading data", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * For each news item with a link and a feed link, it finds the feed row, upserts the news by
     * link, and then links the news to tags that already exist. Items whose feed is not stored are
     * skipped, so news only attach to existing feeds.
     */
    protected void saveNews(List<NewsDTO> newsList, Callback callback) {
        if (CollectionUtils.isEmpty(newsList)) {
            return;
        }
        // key为feedLink或tag名, value为已存在的feed或tag的id；查不到的放入Set
        Map<String, Long> knownFeedLinks = new HashMap<>();
        // These maps and sets cache lookups for this call only. A feed link or tag name seen
        // before costs no further query, whether it was found or not.
        Set<String> unknownFeedLinks = new HashSet<>();
        Map<String, Long> knownTags = new HashMap<>();
        Set<String> unknownTags = new HashSet<>();
        callback.onUpdate(newsList.size(), 0);
        int idx = 0;

        for (NewsDTO news : newsList) {
            if (callback.isDone()) {
                return;
            }
            if (news == null || StringUtils.isBlank(news.getLink())
                    || StringUtils.isBlank(news.getFeedLink())) {
                // This path skips onUpdate, so such entries are not counted. For example, 10 items
                // with 2 lacking a link end at (10, 8).
                continue;
            }

            Long feedIdObj = knownFeedLinks.get(news.getFeedLink());
            if (feedIdObj == null) {
                String normalizedFeedLink = news.getFeedLink();
                // A feed link already known to be missing is skipped without a new query, but it
                // is still counted in progress.
                if (unknownFeedLinks.contains(normalizedFeedLink)) {
                    callback.onUpdate(newsList.size(), ++idx);
                    continue;
                }
                // Looks up the feed by an exact channel_link match, passing a limit query
                // parameter of 1.
                Cursor cursor = resolver().query(NewsUris.getFeedsUri().buildUpon()
                        .appendQueryParameter("limit", "1").build(), new String[]{"_id"}, "channel_link = ?", new
                        String[]{normalizedFeedLink}, null);
                long feedId = 0;
                boolean idInitialized = false;
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            // The id is read as a string and parsed. An unparsable value gives 0,
                            // which leaves idInitialized false, so the feed is treated as missing.
                            feedId = NumberUtils.parseLongOrDefault(cursor.getString(cursor
                                    .getColumnIndex("_id")), feedId);
                            idInitialized = feedId != 0;
                        }
                    } finally {
                        cursor.close();
                    }
                }
                if (idInitialized) {
                    knownFeedLinks.put(normalizedFeedLink, feedId);
                } else {
                    unknownFeedLinks.add(normalizedFeedLink);
                }
                if (!idInitialized) {
                    callback.onUpdate(newsList.size(), ++idx);
                    continue;
                }
                feedIdObj = feedId;
            }

            // The news is matched by link, ignoring case, through findNewsId.
            long newsId = findNewsId(news);
            boolean isNew = newsId == 0;

            ContentValues values = new ContentValues();
            // Blank optional fields are not put, so an update keeps the stored column values. For
            // example, an incoming news without a title leaves the stored title unchanged.
            if (!StringUtils.isBlank(news.getTitle())) {
                values.put("news_title", news.getTitle());
            }
            if (!StringUtils.isBlank(news.getDescription())) {
                values.put("news_description", news.getDescription());
            }
            if (!StringUtils.isBlank(news.getContent())) {
                values.put("news_content", news.getContent());
            }
            // The link is written only on insert, because an existing row was already matched by
            // it.
            if (isNew) {
                values.put("news_link", news.getLink());
            }
            if (!StringUtils.isBlank(news.getImage())) {
                values.put("news_image", news.getImage());
            }
            if (news.getDate() != null) {
                values.put("news_date", news.getDate().getTime());
            }
            if (!StringUtils.isBlank(news.getAuthor())) {
                values.put("news_author", news.getAuthor());
            }
            if (!StringUtils.isBlank(news.getDiscussion())) {
                values.put("news_discussion", news.getDiscussion());
            }
            if (news.getDiscussionDate() != null) {
                values.put("news_discussion_date", news.getDiscussionDate().getTime());
            }
            // The read and favorite flags are always written, so an incoming false clears them on
            // an existing row.
            values.put("news_read", news.isRead() ? 1 : 0);
            values.put("news_favorite", news.isFavorite() ? 1 : 0);
            // feed_id is set only on insert, so an existing news keeps its feed even if the
            // incoming feed link differs.
            if (isNew) {
                values.put("feed_id", feedIdObj);
            }

            if (isNew) {
                // The new id is the last path segment of the returned URI. If it cannot be parsed,
                // newsId stays 0 and the tag step below is skipped.
                newsId = NumberUtils.parseLongOrDefault(resolver().insert(NewsUris.getNewsUri(), values).getLastPathSegment(), 0);
            } else {
                resolver().update(NewsUris.getNewsUri(newsId), values, null, null);
            }

            // write news tags
            List<String> tags = news.getTags();
            if (!CollectionUtils.isEmpty(tags) && newsId != 0) {
                for (String tag : tags) {
                    if (callback.isDone()) {
                        return;
                    }
                    // Tags use the same cache scheme as feeds. Tags are never created here; only
                    // names already in the tags table get linked.
                    Long tagIdObj = knownTags.get(tag);
                    if (tagIdObj == null) {
                        // The tag loop makes no progress updates; only the outer loop counts.
                        if (unknownTags.contains(tag)) {
                            continue;
                        }
                        // Exact tag_name match, whereas findTagId compares while ignoring case.
                        Cursor cursor = resolver().query(NewsUris.getTagsUri(), new String[]{"_id"}, "tag_name = ?",
                                new String[]{tag}, null);
                        long tagId = 0;
                        boolean idInitialized = false;
                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    tagId = NumberUtils.parseLongOrDefault(cursor.getString(cursor
                                            .getColumnIndex("_id")), tagId);
                                    idInitialized = tagId != 0;
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                        if (idInitialized) {
                            knownTags.put(tag, tagId);
                        } else {
                            unknownTags.add(tag);
                        }
                        if (!idInitialized) {
                            continue;
                        }
                        tagIdObj = tagId;
                    }
                    // Asks for an existing link row for this tag and news pair.
                    Cursor cursor = resolver().query(NewsUris.getTagNewsUri(tagIdObj, newsId),
                            new String[]{"_id"}, null, null, null);
                    // Starts as true, so a null cursor or an empty result leads to an insert. Only
                    // a cursor with rows prevents a duplicate link.
                    boolean noTagNewsFound = true;
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                noTagNewsFound = cursor.getCount() == 0;
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    if (noTagNewsFound) {
                        ContentValues tagNewsValues = new ContentValues();
                        tagNewsValues.put("tag_id", tagIdObj);
                        tagNewsValues.put("news_id", newsId);

                        resolver().insert(NewsUris.getTagsUri(), tagNewsValues);
                    }
                }
            }
            // Counted only after the news and its tags are written.
            callback.onUpdate(newsList.size(), ++idx);
        }
    }

    /**
     * Reads channel rows that hold both groups and feeds. Rows with the ACTIVE state code become
     * groups, and all others become feeds bucketed by channel_parent. Each group then gets its
     * feeds sorted by order, and the groups themselves are sorted. Returns an empty list when
     * there are no rows or on cancel.
     */
    protected List<GroupDTO> loadGroups(Callback callback) {
        try {
            List<GroupDTO> result = Collections.emptyList();
            Cursor cursor = resolver().query(NewsUris.getGroupsUri(false), null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // This placeholder collects the feeds whose parent id equals the id a
                        // freshly built GroupDTO reports.
                        GroupDTO uncategorized = new GroupDTO(); // Uncategorized组
                        result = new ArrayList<>();
                        result.add(uncategorized);

                        // 按照parent id储存feeds
                        LongSparseArray<List<FeedDTO>> parentFeeds = new LongSparseArray<>();
                        // 创建用于优化串行化的缓存索引数据
                        ColumnIndexCache columnIndexCache = new ColumnIndexCache();

                        // 遍历所有group并将group和feed转换为dto
                        do {
                            // 根据channel_error属性判断是group还是feed，分别调用readGroup和readFeed
                            Entry.EntryState entryState = Entry.EntryState.fromCode(cursor.getInt(columnIndexCache.getColumnIndex(cursor, "channel_error")));
                            // The same code is written by saveGroups, so groups saved here read
                            // back as groups.
                            if (Entry.EntryState.ACTIVE.equals(entryState)) {
                                GroupDTO group = readGroup(cursor, columnIndexCache, callback);
                                result.add(group);
                            } else {
                                FeedDTO feed = readFeed(cursor, columnIndexCache, callback);

                                // A null or unparsable parent becomes 0, which is the key for
                                // feeds with no group.
                                long parentId = NumberUtils.parseLongOrDefault(cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_parent")), 0);
                                List<FeedDTO> feedList = parentFeeds.get(parentId);
                                if (feedList == null) {
                                    feedList = new ArrayList<>();
                                    parentFeeds.put(parentId, feedList);
                                }
                                feedList.add(feed);
                            }
                            // readGroup and readFeed return null on cancel, and that null may
                            // already be in a list. Returning an empty list keeps it from reaching
                            // the caller.
                            if (callback.isDone()) {
                                return Collections.emptyList();
                            }
                        } while (cursor.moveToNext());

                        // Sorts ascending by order with overflow-free branches, shared by feeds
                        // and groups.
                        Comparator<Ordered> comparator = new Comparator<Ordered>() {
                            @Override
                            public int compare(Ordered lhs, Ordered rhs) {
                                return lhs.getOrder() < rhs.getOrder() ? -1 : (lhs.getOrder() == rhs.getOrder() ? 0 : 1);
                            }
                        };

                        // 遍历所有dto并按照其id将feed分类到group
                        for (GroupDTO group : result) {
                            // Feeds whose parent id matches no group are left out of the result.
                            List<FeedDTO> feeds = parentFeeds.get(group.getId());
                            if (!CollectionUtils.isEmpty(feeds)) {
                                Collections.sort(feeds, comparator);
                                group.setFeeds(feeds);
                            } else {
                                // A group without feeds gets null, not an empty list.
                                group.setFeeds(null);
                            }
                        }
                        // Sorting happens after feeds are assigned. The placeholder's order takes
                        // part too, so it may not stay first.
                        Collections.sort(result, comparator);
                    }
                } finally {
                    cursor.close();
                }
            }
            return result;
        } catch (Exception e) {
            Logger.error("Error while loading data", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A group titled "Uncategorized" in any letter case gets no row; its feeds are saved with no
     * parent. Other groups are upserted by title, ignoring case, then their feeds and filters are
     * saved under the group's id. Progress counts groups, not feeds.
     */
    protected void saveGroups(List<GroupDTO> groups, Callback callback) {
        if (CollectionUtils.isEmpty(groups)) {
            return;
        }
        callback.onUpdate(groups.size(), 0);
        int idx = 0;
        for (GroupDTO group : groups) {
            if (callback.isDone()) {
                return;
            }

            if (group != null) {
                if ("Uncategorized".equalsIgnoreCase(group.getTitle())) {
                    saveFeeds(0, group.getFeeds(), callback);
                } else {
                    long existingId = findGroupId(group);
                    boolean isNew = existingId == 0;

                    ContentValues values = new ContentValues();
                    if (!StringUtils.isBlank(group.getTitle())) {
                        values.put("channel_title", group.getTitle());
                    }
                    values.put("auto_images", group.isAutoImages() ? 1 : 0);
                    values.put("channel_order", group.getOrder());
                    // The ACTIVE code marks this channel row as a group for loadGroups.
                    values.put("channel_error", Entry.EntryState.ACTIVE.getCode());
                    values.put("fulltext", 1);

                    if (isNew) {
                        // If the returned id cannot be parsed, it stays 0. saveFeeds then stores
                        // the feeds with a null parent, and saveFilters returns at once.
                        existingId = NumberUtils.parseLongOrDefault(resolver().insert(NewsUris.getGroupsUri(true), values).getLastPathSegment(), 0);
                    } else {
                        resolver().update(NewsUris.getGroupUri(existingId), values, null, null);
                    }

                    // Feeds are saved after the group row exists, so they can reference its id.
                    saveFeeds(existingId, group.getFeeds(), callback);
                    saveFilters(true, existingId, group.getFilters(), callback);
                }
            }
            callback.onUpdate(groups.size(), ++idx);
        }
    }

    /**
     * Reads the group at the cursor's current row. Its filters come from a separate query whose
     * cursor readFilters closes. Returns null when the callback is done.
     */
    private GroupDTO readGroup(Cursor cursor, ColumnIndexCache columnIndexCache, Callback callback) {
        GroupDTO group = new GroupDTO();
        group.setId(cursor.getLong(columnIndexCache.getColumnIndex(cursor, "_id")));
        group.setTitle(cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_title")));
        // Defaults to 1, so a missing or unparsable value means auto images on. For example, "0"
        // gives false and null gives true.
        group.setAutoImages(NumberUtils.parseLongOrDefault(cursor.getString(columnIndexCache.getColumnIndex(cursor, "auto_images")), 1) == 1);
        group.setOrder(parseOrder(cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_order"))));

        // load filters
        Cursor filtersCursor = resolver().query(NewsUris.getGroupFiltersUri(group.getId()), null, null, null, null);
        group.setFilters(readFilters(filtersCursor, callback));

        if (callback.isDone()) {
            return null;
        }
        return group;
    }

    /**
     * Upserts each feed that has a non-blank link, matched by link while ignoring case, then saves
     * its filters. It makes no progress updates; those belong to the caller.
     */
    private void saveFeeds(long groupId, List<FeedDTO> feeds, Callback callback) {
        if (CollectionUtils.isEmpty(feeds)) {
            return;
        }

        for (FeedDTO feed : feeds) {
            if (callback.isDone()) {
                return;
            }
            if (feed != null && !StringUtils.isBlank(feed.getLink())) {
                long existingId = findFeedId(feed);
                boolean isNew = existingId == 0;

                ContentValues values = new ContentValues();
                if (!StringUtils.isBlank(feed.getTitle())) {
                    values.put("channel_title", feed.getTitle());
                }
                if (!StringUtils.isBlank(feed.getDescription())) {
                    values.put("channel_description", feed.getDescription());
                }
                // The link is written only on insert, because an existing row was matched by it.
                if (isNew) {
                    values.put("channel_link", feed.getLink());
                }
                if (!StringUtils.isBlank(feed.getImage())) {
                    values.put("channel_image", feed.getImage());
                }
                if (feed.getDate() != null) {
                    values.put("channel_update_date", feed.getDate().getTime());
                }
                // New feeds get the PENDING code and existing ones the FAILED code. Neither is
                // ACTIVE, so loadGroups reads them back as feeds.
                if (isNew) {
                    values.put("channel_error", Entry.EntryState.PENDING.getCode());
                } else {
                    values.put("channel_error", Entry.EntryState.FAILED.getCode());
                }
                values.put("fulltext", feed.isFullText() ? 1 : 0);
                values.put("channel_order", feed.getOrder());
                // Group id 0 stores a NULL parent, which loadGroups reads back as parent 0.
                if (groupId == 0) {
                    values.putNull("channel_parent");
                } else {
                    values.put("channel_parent", groupId);
                }

                if (isNew) {
                    // New feeds are inserted through a URI that carries auto_synchronize=false.
                    Uri uri = NewsUris.getFeedsUri().buildUpon().appendQueryParameter("auto_synchronize", "false").build();
                    existingId =
                            NumberUtils.parseLongOrDefault(resolver().insert(uri, values).getLastPathSegment(), 0);
                } else {
                    resolver().update(NewsUris.getFeedUri(existingId), values, null, null);
                }

                // Filters go under the feed's id; saveFilters returns at once when that id is 0.
                saveFilters(false, existingId, feed.getFilters(), callback);
            }
        }
    }

    /**
     * Reads the feed at the cursor's current row. The cancel check comes before the filter query,
     * so no extra query runs after a cancel.
     */
    private FeedDTO readFeed(Cursor cursor, ColumnIndexCache columnIndexCache, Callback callback) {
        FeedDTO feed = new FeedDTO();
        feed.setId(cursor.getLong(columnIndexCache.getColumnIndex(cursor, "_id")));
        feed.setTitle(cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_title")));
        feed.setDescription(cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_description")));
        feed.setLink(cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_link")));
        feed.setImage(cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_image")));
        // A timestamp that is not digits only becomes a null date.
        feed.setDate(parseDate(cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_update_date"))));
        feed.setOrder(parseOrder(cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_order"))));
        feed.setFullText(cursor.getInt(columnIndexCache.getColumnIndex(cursor, "fulltext")) == 1);

        if (callback.isDone()) {
            return null;
        }

        // load filters
        Cursor filtersCursor = resolver().query(NewsUris.getFeedFiltersUriById(feed.getId()), null, null, null, null);
        feed.setFilters(readFilters(filtersCursor, callback));
        return feed;
    }

    /**
     * Expects a cursor from loadNews' view queries, which carry channel_link and tag_name
     * alongside the news columns. Returns null when the callback is done.
     */
    private NewsDTO readNews(Cursor cursor, ColumnIndexCache columnIndexCache, Callback callback) {
        NewsDTO news = new NewsDTO();
        news.setId(cursor.getLong(columnIndexCache.getColumnIndex(cursor, "_id")));
        news.setTitle(cursor.getString(columnIndexCache.getColumnIndex(cursor, "news_title")));
        news.setDescription(cursor.getString(columnIndexCache.getColumnIndex(cursor, "news_description")));
        news.setContent(cursor.getString(columnIndexCache.getColumnIndex(cursor, "news_content")));
        news.setLink(cursor.getString(columnIndexCache.getColumnIndex(cursor, "news_link")));
        news.setImage(cursor.getString(columnIndexCache.getColumnIndex(cursor, "news_image")));
        news.setDate(parseDate(cursor.getString(columnIndexCache.getColumnIndex(cursor, "news_date"))));
        news.setAuthor(cursor.getString(columnIndexCache.getColumnIndex(cursor, "news_author")));
        news.setDiscussion(cursor.getString(columnIndexCache.getColumnIndex(cursor, "news_discussion")));
        news.setDiscussionDate(parseDate(cursor.getString(columnIndexCache.getColumnIndex(cursor, "news_discussion_date"))));
        news.setRead(cursor.getInt(columnIndexCache.getColumnIndex(cursor, "news_read")) == 1);
        news.setFavorite(cursor.getInt(columnIndexCache.getColumnIndex(cursor, "news_favorite")) == 1);
        // The feed link is kept so saveNews can find the feed again on import.
        news.setFeedLink(cursor.getString(columnIndexCache.getColumnIndex(cursor, "channel_link")));

        // Checked before the tag column is split, so a cancelled read does no further work.
        if (callback.isDone()) {
            return null;
        }

        // load tags
        // 拆分标签块，放到list
        news.setTags(splitTags(cursor.getString(columnIndexCache.getColumnIndex(cursor, "tag_name"))));
        return news;
    }

    /**
     * Upserts each filter with non-blank text, matched by exact pattern and owner id. The owner is
     * a group or a feed; both are channel rows, so feed_id holds the owner for either. An owner id
     * of 0 means no owner row, so nothing is written.
     */
    private void saveFilters(boolean forGroup, long ownerId, List<FilterDTO> filters, Callback callback) {
        if (CollectionUtils.isEmpty(filters) || ownerId == 0) {
            return;
        }
        for (FilterDTO filter : filters) {
            if (callback.isDone()) {
                return;
            }
            if (filter != null && !StringUtils.isBlank(filter.getText())) {
                long existingId = findFilterId(filter, ownerId);
                boolean isNew = existingId == 0;

                ContentValues values = new ContentValues();
                values.put("pattern", filter.getText());
                values.put("is_allow", filter.isAllow() ? 1 : 0);
                values.put("is_applied_to_title", filter.isForTitle() ? 1 : 0);
                values.put("is_regex", filter.isRegular() ? 1 : 0);
                values.put("filter_order", filter.getOrder());
                // Written on updates too, though a match already implies the same owner.
                values.put("feed_id", ownerId);

                if (isNew) {
                    // Only the URI depends on the owner kind; the values are the same.
                    Uri uri = forGroup ? NewsUris.getGroupFiltersUri(ownerId) : NewsUris.getFeedFiltersUriById(ownerId);
                    resolver().insert(uri, values);
                } else {
                    Uri uri = forGroup ? NewsUris.getGroupFilterUri(ownerId, existingId) : NewsUris.getFeedFilterUri(ownerId, existingId);
                    resolver().update(uri, values, null, null);
                }
            }
        }
    }

    /**
     * Closes the given cursor. A null cursor gives an empty list, and a cancel gives null.
     */
    private List<FilterDTO> readFilters(Cursor cursor, Callback callback) {
        List<FilterDTO> filters = Collections.emptyList();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ColumnIndexCache columnIndexCache = new ColumnIndexCache();
                    filters = new ArrayList<>(cursor.getCount());

                    do {
                        FilterDTO filter = new FilterDTO();
                        filter.setId(cursor.getLong(columnIndexCache.getColumnIndex(cursor, "_id")));
                        filter.setAllow(cursor.getInt(columnIndexCache.getColumnIndex(cursor, "is_allow")) == 1);
                        filter.setForTitle(cursor.getInt(columnIndexCache.getColumnIndex(cursor, "is_applied_to_title")) == 1);
                        filter.setText(cursor.getString(columnIndexCache.getColumnIndex(cursor, "pattern")));
                        filter.setRegular(cursor.getInt(columnIndexCache.getColumnIndex(cursor, "is_regex")) == 1);
                        filter.setOrder(parseOrder(cursor.getString(columnIndexCache.getColumnIndex(cursor, "filter_order"))));

                        filters.add(filter);

                        if (callback.isDone()) {
                            return null;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return filters;
    }

    /**
     * Text that fails the digits-only check is read as 0. For example, "12" gives 12 and "x" gives
     * 0.
     */
    private int parseOrder(String order) {
        return !NumberUtils.isDigitsOnly(order) ? 0 : NumberUtils.parseIntOrDefault(order, 0);
    }

    /**
     * Digit-only text is read as epoch milliseconds. For example, "1000" is one second after the
     * epoch. Other text gives null.
     */
    private Date parseDate(String timestamp) {
        return !NumberUtils.isDigitsOnly(timestamp) ? null : new Date(NumberUtils.parseLongOrThrow(timestamp));
    }

    /**
     * Splits on semicolons; String.split drops trailing empty parts. For example, "a;b;" gives [a,
     * b], while ";" splits to an empty array and gives null. Arrays.asList returns a fixed-size
     * list.
     */
    private List<String> splitTags(String tagsStr){
        if (!StringUtils.isBlank(tagsStr)) {
            String[] tags = tagsStr.split(";");
            if (tags.length > 0) {
                return Arrays.asList(tags);
            }
        }
        return null;
    }

    /**
     * Returns the first matching id, or 0 when no row's link equals the news link ignoring case.
     */
    private long findNewsId(NewsDTO news) {
        long result = 0;
        Cursor cursor = resolver().query(NewsUris.getNewsUri(), new String[]{"_id"}, "news_link = ? COLLATE NOCASE",
                new String[]{news.getLink()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the first id whose tag name matches ignoring case, or 0 when none match.
     */
    private long findTagId(TagDTO tag) {
        long result = 0;
        Cursor cursor = resolver().query(NewsUris.getTagsUri(), new String[]{"_id"}, "tag_name = ? COLLATE NOCASE", new String[]{tag.getTitle()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Groups are matched by title, ignoring case. With duplicate titles, the first row wins, and 0
     * means none.
     */
    private long findGroupId(GroupDTO group) {
        long result = 0;
        Cursor cursor = resolver().query(NewsUris.getGroupsUri(true), new String[]{"_id"}, "channel_title = ? COLLATE NOCASE",
                new String[]{group.getTitle()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the first feed id whose link matches ignoring case, or 0 when none match.
     */
    private long findFeedId(FeedDTO feed) {
        long result = 0;
        Cursor cursor = resolver().query(NewsUris.getFeedsUri(), new String[]{"_id"}, "channel_link = ? COLLATE NOCASE",
                new String[]{feed.getLink()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Matches the exact pattern under the same owner id, or returns 0. The same pattern under
     * another owner does not count as a match.
     */
    private long findFilterId(FilterDTO filter, long ownerId) {
        long result = 0;
        Cursor cursor = resolver().query(NewsUris.getFiltersUri(), new String[]{"_id"}, "pattern = ? and feed_id = ?",
                new String[]{filter.getText(), Long.toString(ownerId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Fetched from the application context on every call rather than cached.
     */
    private ContentResolver resolver() {
        return appContext.getContentResolver();
    }
}
