/*
 * Base for one SQLite table: insert, update, delete and query go straight to the given database
 * with this table's name filled in. Subclasses must supply onCreate to build the schema, while the
 * upgrade, open and downgrade hooks do nothing unless overridden.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class DatabaseTable {
    protected final String tableName;
    protected final Context context;

    public DatabaseTable(String tableName, Context context) {
        // Name and context pass through the Preconditions checks here, at construction, before any
        // database call can use them.
        this.tableName = Preconditions.requireNonEmpty(tableName);
        this.context = Preconditions.requireNonNull(context);
    }

    public int update(Uri uri, SQLiteDatabase db, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(tableName, values, selection, selectionArgs);
    }

    public int delete(Uri uri, SQLiteDatabase db, String selection, String[] selectionArgs) {
        return db.delete(tableName, selection, selectionArgs);
    }

    public long insert(Uri uri, SQLiteDatabase db, String nullColumnHack, ContentValues values) {
        return db.insert(tableName, nullColumnHack, values);
    }

    public Cursor query(Uri uri, SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        return db.query(tableName, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Ties the cursor to the given Uri so that change notifications sent through the
     * ContentResolver for that Uri reach it; the caller chooses which Uri to watch.
     */
    public void setNotificationUri(ContentResolver contentResolver, Cursor cursor, Uri uri) {
        cursor.setNotificationUri(contentResolver, uri);
    }

    /**
     * Creating table in the database
     *
     * @param db database core
     */
    public abstract void onCreate(SQLiteDatabase db);

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void onOpen(SQLiteDatabase db) {
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
