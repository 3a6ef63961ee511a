package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.mirero.news.NewsApplication;

import java.util.Map;

/**
 * The feed table.
 */
public class FeedTable extends DatabaseTable {

	/**
	 * Init table metadata.
	 * @param context the parent database context
	 */
	public FeedTable(Context context) {
		super("feed_table", context);
	}

	/**
	 * News count sql for select; filter 2 counts only unread news.
	 * @param filter The news filter
	 * @return sql string.
	 */
	public static String unreadNewsCountColumn(final int filter) {
		StringBuilder sb = new StringBuilder();
		sb.append("(SELECT COUNT(*) FROM news_table WHERE ");
		// Filter 2 gives "(SELECT COUNT(*) FROM news_table WHERE news_read = 0 and news_delete_ts
		// IS NULL) as feed_news_number".
		sb.append(filter == 2 ? "news_read = 0 and " : "");
		sb.append("news_delete_ts").append(" IS NULL) as ").append("feed_news_number");
		return sb.toString();
	}

	/**
	 * Feed news count for get the news count column for feed in select
	 * @param filters The news filters by feed id; filter 2 counts only unread news
	 * @return sql string
	 */
	public static String feedNewsCountColumn(final Map<Long, Integer> filters) {
		// A row whose channel_error equals the ACTIVE code counts news of feeds whose
		// channel_parent is that row. Any other row counts its own news.
		String predicate = "case when channel_error=" + Entry.EntryState.ACTIVE.getCode() + " then feed_id in (select _id from feed_table sx where sx.channel_parent=feed_table._id) else feed_id=feed_table._id end";

		if (filters != null && filters.size() > 0) {
			StringBuilder sb = new StringBuilder("case");
			boolean clear = true;
			for (Map.Entry<Long, Integer> entry : filters.entrySet()) {
				// Only entries with a non-zero feed id and filter 2 add a branch; all others fall
				// through to the else.
				boolean isUnread = entry.getValue() != null && entry.getValue() == 2;
				long feedId = entry.getKey() == null ? 0 : entry.getKey();

				if (isUnread && feedId != 0) {
					if (clear) {
						clear = false;
					}

					sb.append(" when feed_table._id").append("=").append(entry.getKey()).append(" then ").append(predicate).append(" and ").append("news_read").append(" = 0");
				}
			}

			// With {5→2} this becomes "case when feed_table._id=5 then <predicate> and news_read =
			// 0 else <predicate> end". If no entry qualified, the bare predicate is kept.
			predicate = clear ? predicate : sb.append(" else ").append(predicate).append(" end").toString();
		}

		// Rows with news_delete_ts set are soft-deleted and are never counted.
		return "(SELECT COUNT(*) FROM news_table WHERE " + predicate + " and news_delete_ts IS NULL) as feed_news_number";
	}

	/**
	 * Favorite news count sql for select.
	 * @param filter The news filter
	 * @return sql string.
	 */
	public static String favoriteCountColumn(final int filter) {
		StringBuilder sb = new StringBuilder();
		sb.append("(SELECT COUNT(*) FROM news_table WHERE news_favorite = 1");
		sb.append(filter == 2 ? " and news_read = 0 " : "");
		sb.append(" and ").append("news_delete_ts").append(" IS NULL) as ").append("favorite_number");
		return sb.toString();
	}

	/**
	 * Today news count sql for select.
	 * @param filter The news filter
	 * @return sql string.
	 */
	public static String todayCountColumn(final int filter) {
		StringBuilder sb = new StringBuilder();
		// The start of today is inlined as a number when the string is built, so a string reused
		// past midnight counts from the previous day.
		sb.append("(SELECT COUNT(*) FROM news_table WHERE news_date >= ").append(TimeUtils.getStartOfToday());
		sb.append(filter == 2 ? " and news_read = 0 " : "");
		sb.append(" and ").append("news_delete_ts").append(" IS NULL) as ").append("today_number");
		return sb.toString();
	}

	/**
	 * Inserts a feed and starts its synchronization.
	 * @param uri The uri to table
	 * @param db The database
	 * @param nullColumnHack The null column hack passed to the base insert
	 * @param params The params
	 * @return The inserted row id
	 */
	@Override
	public long insert(Uri uri, SQLiteDatabase db, String nullColumnHack, ContentValues params) {
		long result = super.insert(uri, db, nullColumnHack, params);

		boolean autoUpdate = true;
		try {
			// Synchronization defaults to on. A missing or blank auto_synchronize parameter keeps
			// it on, and a parse error is logged and also keeps it on.
			String strAutoUpdate = uri.getQueryParameter("auto_synchronize");
			if (!StringUtils.isBlank(strAutoUpdate)) {
				autoUpdate = BooleanUtils.parseBoolean(strAutoUpdate);
			}
		} catch (Exception e) {
			Logger.error(e);
		}

		// immediately after create feed start feed synchronization
		if (autoUpdate && result > 0 && Entry.EntryState.ACTIVE.getCode() != NumberUtils.parseLongOrDefault(params.getAsString("channel_error"), Entry.EntryState.INACTIVE.getCode())) {
			NewsApplication.getInstance(context).getSync().syncFeed(result);
		}

		return result;
	}

	/**
	 * Creates the feed table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS 'feed_table' (_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, channel_title TEXT, channel_description TEXT, channel_link TEXT, channel_image TEXT, channel_update_date INTEGER, channel_order INTEGER, channel_error INTEGER NOT NULL, fulltext INTEGER(1) NOT NULL, auto_images INTEGER(1), sync_error_message TEXT, channel_parent INTEGER REFERENCES feed_table(_id))");
	}

	/**
	 * Creates the cleanup trigger for deleted feeds.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		// Before a feed row is deleted, its news and filters are removed and any child feeds are
		// detached, so no rows keep a stale feed id.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS feed_cleanup BEFORE DELETE ON feed_table FOR EACH ROW  BEGIN  DELETE FROM news_table WHERE feed_id=old._id; DELETE FROM filters_table WHERE feed_id=old._id; UPDATE feed_table SET channel_parent = null WHERE channel_parent = old._id; END;");
	}

	/**
	 * Upgrades the feed table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 2) {
			// Stored versions below 2 rebuild the table from scratch, and every feed is lost.
			db.execSQL("DELETE from feed_table;");
			db.execSQL("DROP TRIGGER feed_cleanup;");
			db.execSQL("DROP TABLE feed_table;");
			onCreate(db);
			onOpen(db);
			// The new table already has the columns that the steps below add.
			return;
		}
		if (oldVersion < 7) {
			db.execSQL("ALTER TABLE feed_table ADD COLUMN auto_images INTEGER(1);");
		}
		if (oldVersion < 8) {
			db.execSQL("ALTER TABLE feed_table ADD COLUMN sync_error_message TEXT;");
		}
	}
}
