package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The filter table.
 */
public class FilterTable extends DatabaseTable {

	/**
	 * Init table metadata.
	 * @param context the parent database context
	 */
	public FilterTable(Context context) {
		super("filters_table", context);
	}

	/**
	 * Creates the filter table and its feed index.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS 'filters_table' (_id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE, pattern TEXT NOT NULL, is_regex INTEGER(1) NOT NULL, is_allow INTEGER(1) NOT NULL, is_applied_to_title INTEGER(1) NOT NULL, filter_order INTEGER, feed_id INTEGER REFERENCES feed_table(_id))");
		// Indexes feed_id, the column used when filters are removed for a deleted feed.
		db.execSQL("CREATE INDEX IF NOT EXISTS filters_table_feed_id_index ON filters_table(feed_id)");

	}

	/**
	 * Upgrades the filter table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 2) {
			// Fresh installs already get filter_order from onCreate; this step adds it only for
			// version 1.
			db.execSQL("ALTER TABLE filters_table ADD COLUMN filter_order INTEGER;");
		}
	}
}
