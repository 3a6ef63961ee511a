package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The database helper managing the news tables.
 */
public class NewsDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The cached tables
	 */
	private final Map<String, DatabaseTable> tablesByName;

	/**
	 * The context
	 */
	protected final Context context;

	/**
	 * Create a helper object to create, open, and/or manage a database.
	 * @param context to use to open or create the database
	 */
	public NewsDatabaseHelper(Context context) {
		// Version 9. Raising it makes SQLiteOpenHelper call onUpgrade with the stored version.
		super(context, "gnews.db", null, 9);

		// LinkedHashMap keeps insertion order, so tables are created and upgraded in the order
		// listed here.
		this.tablesByName = new LinkedHashMap<String, DatabaseTable>();

		// put every table in this model
		tablesByName.put("feed_table", new FeedTable(context));
		tablesByName.put("filters_table", new FilterTable(context));
		tablesByName.put("news_table", new NewsTable(context));
		tablesByName.put("tag_table", new TagTable(context));
		this.context = context;
	}

	/**
	 * Get the table instance.
	 * @param name the table name
	 * @return table instance
	 */
	public DatabaseTable getTable(String name) {
		return tablesByName.get(name);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Table creation is followed by onOpen in one transaction, so every table exists before
		// any onOpen runs. A failure leaves no partial schema.
		database.beginTransactionNonExclusive();
		try {
			for (DatabaseTable table : tablesByName.values()) {
				table.onCreate(database);
			}

			for (DatabaseTable table : tablesByName.values()) {
				table.onOpen(database);
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {
			// All tables upgrade in one transaction, so a failing step rolls back every table's
			// changes.
			database.beginTransactionNonExclusive();
			try {
				for (DatabaseTable table : tablesByName.values()) {
					table.onUpgrade(database, oldVersion, newVersion);
				}

				for (DatabaseTable table : tablesByName.values()) {
					table.onDowngrade(database, oldVersion, newVersion);
				}

				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}
}
