package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.mirero.news.NewsApplication;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The news model.
 */
public final class NewsRepository {

	/**
	 * The application context.
	 */
	protected Context context;

	/**
	 * The executor with one worker thread.
	 */
	private ExecutorService executor;

	/**
	 * Instantiates a new repository.
	 * @param ctx The context.
	 */
	public NewsRepository(final Context ctx) {
		// Only the application context is kept, so the repository never holds a shorter-lived
		// context.
		context = Preconditions.requireNonNull(ctx).getApplicationContext();
		// One worker runs the submitted tasks in submission order, so a later update of the same
		// news is stored last. Exceptions thrown inside a task are captured in the discarded Future
		// and never reported.
		executor = Executors.newFixedThreadPool(1);
	}

	/**
	 * Start clear news async.
	 * @param uri The uri.
	 */
	public void clearNewsAsync(final Uri uri) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				resetNews(uri);
			}
		});
	}

	/**
	 * Tries to reset news from database.
	 * @param uri The uri.
	 * @return true, if news was removed from database.
	 */
	private boolean resetNews(final Uri uri) {
		boolean result = true;

		// Tag links are removed before the row is blanked, while the news id is still taken from
		// the uri.
		removeNewsTags(uri);

		// A soft delete keeps the row but stamps a delete time, unflags it, marks it read and
		// drops its content.
		ContentValues params = new ContentValues();
		params.put("news_delete_ts", System.currentTimeMillis());
		params.put("news_favorite", 0);
		params.put("news_read", 1);
		params.putNull("news_description");
		params.putNull("news_content");
		params.putNull("news_image");
		params.putNull("news_author");
		params.putNull("news_discussion_date");
		params.putNull("news_discussion");

		// Image paths are read before the update sets news_image to null; after the update they
		// could no longer be found for cache removal.
		clearNewsImages(uri, null);

		// Returns false for a null uri or when the provider reports no row changed.
		if (uri == null || (context.getContentResolver().update(uri, params, null, null) <= 0)) {
			result = false;
		}
		return result;
	}

	/**
	 * Tries to remove news tags from uri.
	 * @param uri The uri.
	 */
	public void removeNewsTagsAsync(final Uri uri) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				removeNewsTags(uri);
			}
		});
	}

	/**
	 * Tries to remove news tags from uri.
	 * @param uri the news uri.
	 */
	public void removeNewsTags(final Uri uri) {
		if (uri != null) {
			// Removes the tag links of the one news id parsed from the uri, not the news row
			// itself.
			context.getContentResolver().delete(NewsUris.getNewsTagsUri(NewsUris.getNewsIdFromUri(uri)), null, null);
		}
	}

	/**
	 * Set favourite news async.
	 * @param uri The uri.
	 * @param value The value.
	 */
	public void setNewsFavoriteAsync(final Uri uri, final boolean value) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				setNewsFavorite(uri, value);
			}
		});
	}

	/**
	 * Set favourite news with selection async.
	 * @param uri The uri.
	 * @param value The value.
	 * @param selection The selection.
	 */
	public void setNewsFavoriteAsync(final Uri uri, final boolean value, final String selection) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				setNewsFavorite(uri, value, selection);
			}
		});
	}

	/**
	 * Change news favourite flag.
	 * @param uri item uri.
	 * @param value favourite flag.
	 * @return true, if operation succeeded.
	 */
	public boolean setNewsFavorite(final Uri uri, final boolean value) {
		boolean result = true;

		if (uri != null) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			boolean oldValue = false;

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Only a stored value of exactly 1 counts as set. A missing row leaves the old
					// value false.
					oldValue = cursor.getLong(cursor.getColumnIndex("news_favorite")) == 1;
				}

				cursor.close();
			}

			// An unchanged value skips the write and returns false, so false also means "nothing
			// to do".
			if (value != oldValue) {
				ContentValues params = new ContentValues();
				params.put("news_favorite", value ? 1 : 0);

				if (context.getContentResolver().update(uri, params, null, null) <= 0) {
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Change news favourite flag for the rows matching the selection.
	 * @param uri item uri.
	 * @param value favourite flag.
	 * @param selection The selection, or blank for all rows.
	 * @return true, if operation succeeded.
	 */
	public boolean setNewsFavorite(final Uri uri, final boolean value, final String selection) {
		boolean result = true;

		if (uri != null) {
			ContentValues params = new ContentValues();
			params.put("news_favorite", value ? 1 : 0);

			// A blank selection becomes null, which updates every row under the uri.
			if (context.getContentResolver().update(uri, params, StringUtils.isBlank(selection) ? null : selection, null) <= 0) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Set read news async.
	 * @param uri The uri.
	 * @param value The value.
	 */
	public void setNewsReadAsync(final Uri uri, final boolean value) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				setNewsRead(uri, value);
			}
		});
	}

	/**
	 * Set read news with selection async.
	 * @param uri The uri.
	 * @param value The value.
	 * @param selection The selection.
	 */
	public void setNewsReadAsync(final Uri uri, final boolean value, final String selection) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				setNewsRead(uri, value, selection);
			}
		});
	}

	/**
	 * Change news read flag.
	 * @param uri item uri.
	 * @param value read flag.
	 * @return true, if operation succeeded.
	 */
	public boolean setNewsRead(final Uri uri, final boolean value) {
		boolean result = true;

		if (uri != null) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			boolean oldValue = false;

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					oldValue = cursor.getLong(cursor.getColumnIndex("news_read")) == 1;
				}

				cursor.close();
			}

			// Same rule as the favorite flag: no write and false when the value is already as
			// requested.
			if (value != oldValue) {
				ContentValues params = new ContentValues();
				params.put("news_read", value ? 1 : 0);

				if (context.getContentResolver().update(uri, params, null, null) <= 0) {
					result = false;
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Change news read flag for the rows matching the selection.
	 * @param uri item uri.
	 * @param value read flag.
	 * @param selection The selection, or blank for all rows.
	 * @return true, if operation succeeded.
	 */
	public boolean setNewsRead(final Uri uri, final boolean value, final String selection) {
		boolean result = true;

		if (uri != null) {
			ContentValues params = new ContentValues();
			params.put("news_read", value ? 1 : 0);

			if (context.getContentResolver().update(uri, params, StringUtils.isBlank(selection) ? null : selection, null) <= 0) {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Change news discussion text.
	 * @param uri item uri.
	 * @param value discussion text.
	 * @return true, if operation succeeded.
	 */
	public boolean setNewsDiscussion(final Uri uri, final String value) {
		boolean result = false;

		if (uri != null) {
			ContentValues params = new ContentValues();
			// The text may be null; the discussion date is stamped on every call either way.
			params.put("news_discussion", value);
			params.put("news_discussion_date", System.currentTimeMillis());

			if (context.getContentResolver().update(uri, params, null, null) > 0) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Update filter order.
	 * @param filters The filters to update
	 */
	public void updateFilterOrderAsync(final Map<String, String> filters) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				updateFilterOrder(filters);
			}
		});
	}

	/**
	 * Update filter order.
	 * @param filters The filters to update
	 */
	public void updateFilterOrder(final Map<String, String> filters) {
		// The map must not be null, since entrySet is called before the empty check.
		if (!CollectionUtils.isEmpty(filters.entrySet())) {
			ArrayList<ContentProviderOperation> vCPO = new ArrayList<ContentProviderOperation>(filters.size());
			for (Map.Entry<String, String> entry : filters.entrySet()) {
				// Entries with a blank id or order are dropped; every other entry becomes one
				// update selected by _id.
				if (!StringUtils.isBlank(entry.getKey()) && !StringUtils.isBlank(entry.getValue())) {
					ContentValues params = new ContentValues();
					params.put("filter_order", entry.getValue());
					vCPO.add(ContentProviderOperation.newUpdate(NewsUris.getFiltersUri()).withSelection("_id = ?", new String[] { entry.getKey() }).withValues(params).build());
				}
			}

			try {
				// A failure in the batch is logged and swallowed, so callers get no signal.
				context.getContentResolver().applyBatch("com.mirero.news.provider", vCPO);
			} catch (Exception e) {
				Logger.error("On change filter order catch exception", e);
			}
		}
	}

	/**
	 * Update tag order.
	 * @param tags The tags to update
	 */
	public void updateTagOrderAsync(final Map<String, String> tags) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				updateTagOrder(tags);
			}
		});
	}

	/**
	 * Update tag order.
	 * @param tags The tags to update
	 */
	public void updateTagOrder(final Map<String, String> tags) {
		if (!CollectionUtils.isEmpty(tags.entrySet())) {
			ArrayList<ContentProviderOperation> vCPO = new ArrayList<ContentProviderOperation>(tags.size());
			for (Map.Entry<String, String> entry : tags.entrySet()) {
				if (!StringUtils.isBlank(entry.getKey()) && !StringUtils.isBlank(entry.getValue())) {
					ContentValues params = new ContentValues();
					params.put("tag_order", entry.getValue());
					vCPO.add(ContentProviderOperation.newUpdate(NewsUris.getTagsUri()).withSelection("_id = ?", new String[] { entry.getKey() }).withValues(params).build());
				}
			}

			try {
				context.getContentResolver().applyBatch("com.mirero.news.provider", vCPO);
			} catch (Exception e) {
				Logger.error("On change filter order catch exception", e);
			}
		}
	}

	/**
	 * Update channel order.
	 * @param groups the array of groups
	 */
	public void updateChannelOrderAsync(final Map<String, String[]> groups) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				updateChannelOrder(groups);
			}
		});
	}

	/**
	 * Update channel order and, when given, channel parent.
	 * @param groups the array of groups
	 */
	public void updateChannelOrder(final Map<String, String[]> groups) {
		if (!CollectionUtils.isEmpty(groups.entrySet())) {
			ArrayList<ContentProviderOperation> vCPO = new ArrayList<ContentProviderOperation>(groups.size());
			for (Map.Entry<String, String[]> entry : groups.entrySet()) {
				// The array is {order} or {order, parent}; a parent is written only when a second
				// element exists.
				if (!StringUtils.isBlank(entry.getKey()) && !CollectionUtils.isEmpty(entry.getValue())) {
					ContentValues params = new ContentValues();
					params.put("channel_order", entry.getValue()[0]);
					if (entry.getValue().length > 1) {
						params.put("channel_parent", entry.getValue()[1]);
					}
					vCPO.add(ContentProviderOperation.newUpdate(NewsUris.getGroupsUri(false)).withSelection("_id = ?", new String[] { entry.getKey() }).withValues(params).build());
				}
			}

			try {
				context.getContentResolver().applyBatch("com.mirero.news.provider", vCPO);
			} catch (Exception e) {
				Logger.error("On change feeds order catch exception", e);
			}
		}
	}

	/**
	 * Start delete newsAsync.
	 * @param uri The uri.
	 * @param selection The selection.
	 * @param whereNotFavorite The flag that indicates when it is necessary to delete only not favorite news
	 */
	public void softDeleteNewsAsync(final Uri uri, final String selection, final boolean whereNotFavorite) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				softDeleteNews(uri, selection, whereNotFavorite);
			}
		});
	}

	/**
	 * Tries to remove news from database.
	 * @param uri The uri.
	 * @param selection The selection.
	 * @param whereNotFavorite The flag that indicates when it is necessary to delete only not favorite news
	 * @return true, if news was removed from database.
	 */
	private boolean softDeleteNews(final Uri uri, final String selection, final boolean whereNotFavorite) {
		boolean result = false;

		if (uri != null) {
			// Tag links are removed only in the unconditional case. With whereNotFavorite, tagged
			// news is excluded by the predicate below and keeps its links.
			if (!whereNotFavorite) {
				removeNewsTags(uri, selection);
			}

			ContentValues params = new ContentValues();
			params.put("news_delete_ts", System.currentTimeMillis());
			params.put("news_favorite", 0);
			params.put("news_read", 1);
			params.putNull("news_description");
			params.putNull("news_content");
			params.putNull("news_image");
			params.putNull("news_author");
			params.putNull("news_discussion_date");
			params.putNull("news_discussion");

			String predicate = selection;
			if (whereNotFavorite) {
				// For selection "feed_id = 3" this gives "feed_id = 3 AND news_favorite = 0 AND
				// (SELECT COUNT(*) FROM relation_tag_table WHERE relation_tag_table.news_id =
				// news_table._id LIMIT 1) = 0", so only unfavorited news without tags is hit.
				predicate = (StringUtils.isBlank(selection) ? "" : selection + " AND ") + "news_favorite" + " = 0 AND" + " (SELECT COUNT(*) FROM " + "relation_tag_table" + " WHERE " + "relation_tag_table" + "." + "news_id" + " = " + "news_table" + "." + "_id" + " LIMIT 1) = 0";
			}

			// Runs before the update so the same predicate still sees the old news_favorite and
			// news_image values.
			clearNewsImages(uri, predicate);

			result = context.getContentResolver().update(uri, params, predicate, null) > 0;
		}

		return result;
	}

	/**
	 * Start delete read news.
	 * @param uri The uri.
	 * @param whereNotFavorite The flag that indicates when it is necessary to delete only not favorite news
	 */
	public void softDeleteReadNewsAsync(final Uri uri, final boolean whereNotFavorite) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				softDeleteReadNews(uri, whereNotFavorite);
			}
		});
	}

	/**
	 * Tries to remove news from database.
	 * @param uri The uri.
	 * @param whereNotFavorite The flag that indicates when it is necessary to delete only not favorite news
	 * @return true, if news was removed from database.
	 */
	private boolean softDeleteReadNews(final Uri uri, final boolean whereNotFavorite) {
		final String selection = "news_read = 1 ";

		if (!whereNotFavorite) {
			removeNewsTags(uri, selection);
		}

		String predicate = selection;
		if (whereNotFavorite) {
			// The added conditions match only news that is unfavorited and has no tags, as in
			// softDeleteNews.
			predicate = selection + " AND " + "news_favorite" + " = 0 " + "AND" + " (SELECT COUNT(*) FROM " + "relation_tag_table" + " WHERE " + "relation_tag_table" + "." + "news_id" + " = " + "news_table" + "." + "_id" + " LIMIT 1) = 0";
		}

		// Unlike softDeleteNews, the favorite and read flags are left as they are. Every matched
		// row is already read.
		ContentValues params = new ContentValues();
		params.put("news_delete_ts", System.currentTimeMillis());
		params.putNull("news_description");
		params.putNull("news_content");
		params.putNull("news_image");
		params.putNull("news_author");
		params.putNull("news_discussion_date");
		params.putNull("news_discussion");

		clearNewsImages(uri, predicate);

		return uri != null && context.getContentResolver().update(uri, params, predicate, null) > 0;
	}

	/**
	 * Start add tag to news.
	 * @param uri The uri.
	 * @param selection The selection.
	 * @param tag The tag.
	 * @param tagName The tag name.
	 */
	public void addTagToNewsAsync(final Uri uri, final String selection, final Tag tag, final String tagName) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				addTagToNews(uri, selection, tag, tagName);
			}
		});
	}

	/**
	 * Add tag to news, creating the tag first when it has no id.
	 * @param uri The uri.
	 * @param selection The selection.
	 * @param tag The tag.
	 * @param tagName The tag name.
	 */
	private void addTagToNews(final Uri uri, final String selection, final Tag tag, final String tagName) {
		ArrayList<Long> ids = null;

		// Collects the ids of all news matching the selection; ids stays null when nothing
		// matches.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" }, selection, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ids = new ArrayList<Long>(cursor.getCount());
				do {
					ids.add(cursor.getLong(0));
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		if (!CollectionUtils.isEmpty(ids)) {
			// For an existing tag, news that is already linked to it is dropped from the list to
			// avoid duplicate links.
			if (tag != null && tag.getId() != 0) {
				// skip news already having this tag
				cursor = context.getContentResolver().query(NewsUris.getTagNewsUriById(tag.getId()), new String[] { "_id" }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							// A long argument cannot widen to int, so this boxes and calls
							// remove(Object), removing the value rather than an index.
							ids.remove(cursor.getLong(0));
						} while (cursor.moveToNext());
					}

					cursor.close();
				}
			}

			if (!CollectionUtils.isEmpty(ids)) {
				Long tagId = tag == null ? null : tag.getId();
				// A null tag or a tag with id 0 creates a new tag with order 0. The name comes
				// from the tag, or from tagName when the tag is null.
				if (tagId == null || tagId == 0) {
					ContentValues params = new ContentValues();
					params.put("tag_name", tag != null ? tag.getName() : tagName);
					params.put("tag_order", 0);

					Uri insertUri = context.getContentResolver().insert(NewsUris.getTagsUri(), params);
					// The new id is the last path segment of the returned uri. A null uri or
					// unparsable segment yields 0.
					tagId = NumberUtils.parseLongOrDefault(insertUri != null ? insertUri.getLastPathSegment() : null, 0L);
				}

				// An id of 0 means tag creation failed, and no links are inserted.
				if (tagId != 0) {
					ArrayList<ContentProviderOperation> vCPO = new ArrayList<ContentProviderOperation>(ids.size());
					for (Long id : ids) {
						ContentValues params = new ContentValues();
						params.put("news_id", id);
						params.put("tag_id", tagId);
						// Each remaining news id gets one link row of news_id and tag_id, inserted
						// through the tags uri.
						vCPO.add(ContentProviderOperation.newInsert(NewsUris.getTagsUri()).withValues(params).build());
					}

					try {
						context.getContentResolver().applyBatch("com.mirero.news.provider", vCPO);
					} catch (Exception e) {
						Logger.error("On create batch tag for news failed", e);
					}
				}
			}
		}
	}

	/**
	 * Start remove news tags from uri with selection predicate.
	 * @param uri The uri.
	 * @param selection The selection.
	 */
	public void removeNewsTagsAsync(final Uri uri, final String selection) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				removeNewsTags(uri, selection);
			}
		});
	}

	/**
	 * Tries to remove news tags from uri with selection predicate.
	 * @param uri The uri.
	 * @param selection The selection.
	 */
	private void removeNewsTags(final Uri uri, final String selection) {
		ArrayList<Long> ids = null;

		Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" }, selection, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ids = new ArrayList<Long>(cursor.getCount());
				do {
					ids.add(cursor.getLong(0));
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		if (!CollectionUtils.isEmpty(ids)) {
			// Ids [4, 9] give "news_id IN (4,9)". The values are longs, so the inlined text is
			// only digits and commas.
			context.getContentResolver().delete(NewsUris.getTagsUri().buildUpon().appendQueryParameter("linear_predicate", Boolean.TRUE.toString()).build(), "news_id IN (" + CollectionUtils.join(ids, ",") + ")", null);
		}
	}

	/**
	 * Clear news images.
	 * @param uri The uri.
	 * @param selection The selection.
	 */
	private void clearNewsImages(final Uri uri, final String selection) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "news_image" }, selection, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				ImageLoader imageLoader = NewsApplication.getInstance(context).getCache();
				do {
					// Every row's value is passed to the cache delete, including null image
					// values.
					imageLoader.delete(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Set feed order.
	 * @param feeds The feeds to update
	 */
	public void updateFeedOrderAsync(final Map<String, String> feeds) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				updateFeedOrder(feeds);
			}
		});
	}

	/**
	 * Set feed order.
	 * @param feeds The feeds to update
	 */
	public void updateFeedOrder(final Map<String, String> feeds) {
		if (!CollectionUtils.isEmpty(feeds.entrySet())) {
			ArrayList<ContentProviderOperation> vCPO = new ArrayList<ContentProviderOperation>(feeds.size());
			for (Map.Entry<String, String> entry : feeds.entrySet()) {
				if (!StringUtils.isBlank(entry.getKey()) && !StringUtils.isBlank(entry.getValue())) {
					ContentValues params = new ContentValues();
					params.put("channel_order", entry.getValue());
					vCPO.add(ContentProviderOperation.newUpdate(NewsUris.getGroupsUri(true)).withSelection("_id = ?", new String[] { entry.getKey() }).withValues(params).build());
				}
			}

			try {
				context.getContentResolver().applyBatch("com.mirero.news.provider", vCPO);
			} catch (Exception e) {
				Logger.error("On change feeds order catch exception", e);
			}
		}
	}

	/**
	 * Start execute.
	 * @param r The r.
	 */
	public void executeAsync(final Runnable r) {
		// Runs on the same one-thread pool as the other async calls.
		executor.submit(r);
	}

	/**
	 * Tries to remove rows from uri.
	 * @param uri the uri.
	 * @return true, if rows were deleted.
	 */
	public boolean deleteUriRows(final Uri uri) {
		// A null uri returns false without touching the provider.
		return uri != null && context.getContentResolver().delete(uri, null, null) > 0;
	}

	/**
	 * Start delete uri rows.
	 * @param uri The uri.
	 */
	public void deleteUriRowsAsync(final Uri uri) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				deleteUriRows(uri);
			}
		});
	}

	/**
	 * Delete feed uri rows.
	 * @param uri The uri.
	 * @return true, if operation succeeded.
	 */
	private boolean deleteFeedRows(final Uri uri) {
		// Images of the feed's news are cleared first, because the feed_cleanup trigger deletes
		// those news rows along with the feed.
		clearNewsImages(NewsUris.getFeedNewsUri(NewsUris.getFeedIdFromUri(uri)), null);
		return uri != null && context.getContentResolver().delete(uri, null, null) > 0;
	}

	/**
	 * Delete feed rows async.
	 * @param uri The uri.
	 */
	public void deleteFeedRowsAsync(final Uri uri) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				deleteFeedRows(uri);
			}
		});
	}
}
