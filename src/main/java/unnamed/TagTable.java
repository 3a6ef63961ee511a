/*
 * Manages tags on SQLite: tag_table holds names and order, and relation_tag_table links news rows
 * to tags. newsCountSql builds the per-tag news_count column for tag queries. Deletes remove only
 * link rows; a trigger installed in onOpen then removes any tag left with no links. An insert can
 * create a new tag and link it to a news row in one call.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.mirero.news.data.provider.NewsContentProvider;

import java.util.Iterator;
import java.util.Map;

public class TagTable extends DatabaseTable {
    public TagTable(Context context) {
        super("tag_table", context);
    }

    /**
     * Yields a correlated subquery that counts non-deleted news linked to the current tag_table
     * row, counting only unread news for tags whose state value is 2. E.g. {5=2, 7=1} adds and
     * case when tag_table._id = 5 then news_read = 0 else 1 = 1 end, where the else branch leaves
     * every other tag unfiltered.
     */
    public static String newsCountSql(final Map<Long, Integer> states) {
        String caseThen = "";
        if (states != null && states.size() > 0) {
            boolean empty = true;
            StringBuilder builder = new StringBuilder(" and case");

            Iterator<Map.Entry<Long, Integer>> iter = states.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, Integer> entry = iter.next();
                boolean unread = entry.getValue() != null && entry.getValue() == 2;
                // Null keys become 0 and are skipped, as are values other than 2, so a map with no
                // qualifying entry yields no case clause at all.
                long tagId = entry.getKey() == null ? 0 : entry.getKey();

                if (unread && tagId != 0) {
                    if (empty) {
                        empty = false;
                    }
                    builder.append(" when ").append("tag_table._id").append(" = ").append(entry.getKey()).append(" then ").append("news_read").append(" = 0");
                }
            }
            if (empty) {
                caseThen = "";
            } else {
                caseThen = builder.append(" else 1 = 1 end").toString();
            }
        }
        String sql = "(SELECT COUNT(*) FROM news_table LEFT JOIN relation_tag_table ON relation_tag_table.news_id = news_table._id WHERE relation_tag_table.tag_id = tag_table._id" + caseThen + " AND news_table.news_delete_ts IS NULL) as news_count";
        return sql;
    }

    /**
     * Reads linear_predicate; blank, missing or unparsable values give false, and errors are
     * dropped without logging.
     */
    private boolean hasLinearPredicate(final Uri uri) {
        boolean predicate = false;
        try {
            final String stringPred = uri.getQueryParameter("linear_predicate");
            if (!StringUtils.isBlank(stringPred)) {
                predicate = BooleanUtils.parseBoolean(stringPred);
            }
        } catch (Throwable t) {
            // ignore this error
        }
        return predicate;
    }

    @Override
    public int delete(Uri uri, SQLiteDatabase db, String selection, String[] selectionArgs) {
        int count = 0;
        // Each branch removes link rows only and returns how many; the trigger then removes tags
        // that lose their last link.
        switch (NewsContentProvider.URI_MATCHER.match(uri)) {
            case 26:
                count = db.delete("relation_tag_table", "news_id = " + NewsUris.getNewsIdFromUri(uri), selectionArgs);
                break;
            case 27:
                // Here the caller's selection is applied to tag_table, narrowing which of the news
                // row's links are removed.
                count = db.delete("relation_tag_table", "news_id = " + NewsUris.getNewsIdFromUri(uri) + " AND tag_id IN (SELECT _id FROM tag_table WHERE " + selection + ")", selectionArgs);
                break;
            default:
                // A blank selection, or linear_predicate=true, applies the selection straight to
                // relation_tag_table columns; otherwise the selection picks tags, and all links to
                // those tags are removed.
                if (StringUtils.isBlank(selection) || hasLinearPredicate(uri)) {
                    count = db.delete("relation_tag_table", selection, selectionArgs);
                } else {
                    count = db.delete("relation_tag_table", "tag_id IN (SELECT _id FROM tag_table WHERE " + selection + ")", selectionArgs);
                }
                break;
        }
        return count;
    }

    @Override
    public long insert(Uri uri, SQLiteDatabase db, String nullColumnHack, ContentValues values) {

        long tagId = 0;

        //creating new tag
        if (values.containsKey("tag_name")) {
            ContentValues tagValues = new ContentValues();
            tagValues.put("tag_name", values.getAsString("tag_name"));
            values.remove("tag_name");
            tagValues.put("tag_order", values.getAsString("tag_order"));
            values.remove("tag_order");
            tagId = db.insert("tag_table", null, tagValues);
            values.put("tag_id", tagId);
        }

        //using existing tag
        if (tagId == 0) {
            tagId = values.getAsLong("tag_id");
        }

        // Without news_id only the tag is created, and its id is still returned.
        if (values.containsKey("news_id")) {
            db.insert("relation_tag_table", nullColumnHack, values);
        }

        return tagId;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS 'tag_table' (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                "tag_name TEXT NOT NULL, " +
                "tag_order INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS 'relation_tag_table' (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                "news_id INTEGER REFERENCES news_table(_id), " +
                "tag_id INTEGER REFERENCES tag_table(_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Below version 3 the tag tables and the trigger are created from scratch.
        if (oldVersion < 3) {
            onCreate(db);
            onOpen(db);
        }

        // lower version 9 - drop the relation table indices
        if (oldVersion < 9) {
            db.execSQL("DROP INDEX IF EXISTS relation_tag_table_news_id_index");
            db.execSQL("DROP INDEX IF EXISTS relation_tag_table_tag_id_index");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on every open with IF NOT EXISTS, so the trigger exists however the database was
        // created; after a link row is deleted, it drops that tag once no link still points to it.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS unused_tags_remove_trigger " +
                "AFTER DELETE ON relation_tag_table " +
                "FOR EACH ROW  WHEN ((SELECT COUNT(*) " +
                                     "FROM relation_tag_table a WHERE a.tag_id = old.tag_id LIMIT 1) < 1) " +
                "BEGIN " +
                " DELETE FROM tag_table WHERE _id=old.tag_id;" +
                " END;");
    }
}
