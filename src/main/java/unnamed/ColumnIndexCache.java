/*
 * Remembers Cursor column indexes by column name.
 */
package unnamed;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * Кеширует идентификаторы колонок в выборке.
 */
public class ColumnIndexCache {

	private Map<String, Integer> columnIndexes = new HashMap<>();

	public int getColumnIndex(Cursor cursor, String key) {
		// The cache is keyed by name alone, so every cursor passed in must share one column
		// layout; a missing column's -1 is cached too.
		Integer columnIndex = columnIndexes.get(key);
		if(columnIndex == null) {
			columnIndex = cursor.getColumnIndex(key);
			columnIndexes.put(key, columnIndex);
		}
		return columnIndex;
	}
}
