/*
 * Serves news rows for a content provider on SQLite: it creates and upgrades news_table, and its
 * query reads either the base table or one of three read-only subqueries that join feed (and tag)
 * data, chosen by the URI's view parameter. On the base table, soft-deleted rows (news_delete_ts
 * set) are hidden unless the URI asks for them; the subqueries already leave them out. For the lvk
 * view the cursor is wrapped so that it also carries a total row count. titleFilter builds a
 * selection fragment that callers can pass into query.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Represents a table within the content provider.
 *
 */
public class NewsTable extends DatabaseTable {


    public NewsTable(Context context) {
        super("news_table", context);
    }

    /**
     * Returns null for a blank title, so callers get no filter; otherwise it returns a substring
     * LIKE clause, e.g. Bob's becomes news_title LIKE('%Bob''s%'), since %% in the format yields a
     * literal percent sign.
     */
    public static String titleFilter(final String title) {
        String filter = null;
        if (!StringUtils.isBlank(title)) {
            // single quotes are doubled so the title stays inside the SQL literal
            filter = String.format("news_title LIKE('%%%s%%')", title.replace("'", "''"));
        }
        return filter;
    }

    /**
     * Reads the include_deleted query parameter; a missing or blank value, or any error while
     * reading or parsing it (which is logged), means false.
     */
    private boolean includesDeleted(final Uri uri) {
        boolean include = false;
        try {
            String includeDeleted = uri.getQueryParameter("include_deleted");
            if (!StringUtils.isBlank(includeDeleted)) {
                include = BooleanUtils.parseBoolean(includeDeleted);
            }

        } catch (Throwable t) {
            Logger.error(t);
        }
        return include;
    }

    @Override
    public Cursor query(Uri uri, SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        // An unknown or blank view name leaves the base table in place.
        String view = uri.getQueryParameter("view");
        String tableName = this.tableName;

        if (!StringUtils.isBlank(view)) {
            // rvk and evk both carry the content, author and discussion columns; lvk and evk add a
            // semicolon-joined tag_name column via group_concat, which holds tag ids for lvk and
            // tag names for evk.
            if ("rvk".equals(view)) {
                tableName = "(select news_table._id , news_table.news_title , news_table.news_description , news_table.news_content , news_table.news_date , news_table.news_link , news_table.news_image , news_table.news_read , news_table.news_favorite , news_table.news_author , news_table.news_discussion , news_table.news_discussion_date , feed_table.channel_title , feed_table.channel_link from news_table, feed_table where news_table.feed_id = feed_table._id and news_table.news_delete_ts is null group by news_table._id )";
            } else if ("lvk".equals(view)) {
                tableName = "(select news_table._id , news_table.news_title , news_table.news_link, news_table.news_description , news_table.news_date , news_table.news_image , news_table.news_read , news_table.news_favorite , news_table.feed_id , feed_table.channel_link,feed_table.channel_title , feed_table.channel_image, group_concat(tag_table._id, ';') as tag_name from news_table, feed_table left join relation_tag_table on relation_tag_table.news_id = news_table._id left join tag_table on tag_table._id = relation_tag_table.tag_id where news_table.feed_id = feed_table._id and news_table.news_delete_ts is null group by news_table._id )";
            } else if ("evk".equals(view)) {
                tableName = "(select news_table._id , news_table.news_title , news_table.news_description , news_table.news_content , news_table.news_date , news_table.news_link , news_table.news_image , news_table.news_read , news_table.news_favorite , news_table.news_author , news_table.news_discussion , news_table.news_discussion_date , news_table.feed_id , feed_table.channel_link , group_concat(tag_table.tag_name, ';') as tag_name from news_table, feed_table left join relation_tag_table on relation_tag_table.news_id = news_table._id left join tag_table on tag_table._id = relation_tag_table.tag_id where news_table.feed_id = feed_table._id and news_table.news_delete_ts is null group by news_table._id )";
            }
        }

        // Only the base table gets the soft-delete filter, e.g. the selection news_read = 0
        // becomes news_read = 0 AND news_delete_ts IS NULL, and a blank selection becomes just
        // news_delete_ts IS NULL.
        if (this.tableName.equals(tableName) && !includesDeleted(uri)) {
            // is the "default" news table and the deleted items should not be included
            selection = (StringUtils.isBlank(selection) ? "" : (selection + " AND ")) + "news_delete_ts" + " IS NULL";
        }

        // When a view is chosen, the caller's selection, grouping and order apply to the
        // subquery's output columns.
        Cursor cursor = db.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);

        // Compares against the lvk subquery text, so the count is attached only for that view.
        if ("(select news_table._id , news_table.news_title , news_table.news_link, news_table.news_description , news_table.news_date , news_table.news_image , news_table.news_read , news_table.news_favorite , news_table.feed_id , feed_table.channel_link,feed_table.channel_title , feed_table.channel_image, group_concat(tag_table._id, ';') as tag_name from news_table, feed_table left join relation_tag_table on relation_tag_table.news_id = news_table._id left join tag_table on tag_table._id = relation_tag_table.tag_id where news_table.feed_id = feed_table._id and news_table.news_delete_ts is null group by news_table._id )".equals(tableName)) {
            selection = (StringUtils.isBlank(selection) ? "" : (selection + " AND ")) + "news_delete_ts" + " IS NULL";
            // The count runs against the base news_table rather than the view, using the caller's
            // selection and args plus the delete filter, and it ignores limit, so it can exceed
            // the rows in the cursor.
            long totalCount = DatabaseUtils.queryNumEntries(db, this.tableName, selection, selectionArgs);
            cursor = new TotalCountCursor(cursor, totalCount);
        }

        return cursor;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS 'news_table' (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                "news_title TEXT NOT NULL, " +
                "news_description TEXT, " +
                "news_content TEXT, " +
                "news_date INTEGER NOT NULL, " +
                "news_link TEXT NOT NULL, " +
                "news_image TEXT, " +
                "news_read INTEGER(1) NOT NULL, " +
                "news_favorite INTEGER(1) NOT NULL, " +
                "news_author TEXT, " +
                "news_enclosure TEXT, " +
                "news_discussion TEXT, " +
                "news_discussion_date INTEGER, " +
                "news_delete_ts INTEGER, " +
                "feed_id INTEGER REFERENCES feed_table(_id))");
        // Indexes feed_id, the column the views join on to feed_table.
        db.execSQL("CREATE INDEX IF NOT EXISTS news_table_feed_id_index ON news_table(feed_id)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // lower version 4 - add discussion columns
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE news_table ADD COLUMN news_discussion TEXT;");
            db.execSQL("ALTER TABLE news_table ADD COLUMN news_discussion_date INTEGER;");
        }

        // The version checks run in sequence, so a version 3 database gets both the discussion
        // columns and the delete timestamp.
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE news_table ADD COLUMN news_delete_ts INTEGER;");
        }
    }

    /**
     * Passes every cursor call to the wrapped cursor and only adds a fixed count computed before
     * wrapping.
     */
    public static class TotalCountCursor extends CursorWrapper {

        private final long totalCount;

        public TotalCountCursor(Cursor cursor, long totalCount) {
            super(cursor);

            this.totalCount = totalCount;
        }

        public long getTotalCount() {
            return totalCount;
        }
    }

}
