/*
 * Backs a list or auto-complete field with a list of items, showing each one through toText, which
 * uses the converter when there is one and String.valueOf otherwise. Two lists are involved: items
 * keeps the caller's full list, while the adapter's own list, a copy made in the constructor,
 * holds what the rows show. The filter scans items off the main thread, and publishResults then
 * replaces the shown copy with the matches, so getItem and getView follow the last filter result.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An ArrayAdapter whose rows show each item's text as given by an {@link ItemConverter} (or its
 * toString), and whose filter, used by auto-complete fields, matches typed text against the start
 * of that text or of one of its words.
 */
public class FilterableArrayAdapter<T> extends ArrayAdapter<T> {

    public interface ItemConverter<T> {
        String convert(T item);
    }

    /**
     * The caller's list, held by reference; each filtering scans it again, so later changes to it
     * show up on the next filtering.
     */
    private final List<T> items;
    private final ItemConverter<T> converter;
    private Filter filter;

    public FilterableArrayAdapter(Context context, List<T> items) {
        this(context, items, null);
    }

    public FilterableArrayAdapter(Context context, List<T> items, ItemConverter<T> converter) {
        this(context, android.R.layout.simple_list_item_1, items, converter);
    }

    public FilterableArrayAdapter(Context context, int layout, List<T> items, ItemConverter<T> converter) {
        // The shown list is a copy, so filtering never changes the caller's list.
        super(context, layout, new ArrayList<T>(items));
        this.items = items;
        this.converter = converter;
    }

    /**
     * All items, whatever the filter currently shows.
     */
    public List<T> getItems() {
        return items;
    }

    private String toText(T item) {
        // Without a converter, a null item shows as "null".
        return converter != null ? converter.convert(item) : String.valueOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the row layout's root to be a TextView, as simple_list_item_1 is; the
        // text is replaced so rows show the same text the filter searches.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(toText(getItem(position)));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(toText(getItem(position)));
        return view;
    }

    @Override
    public Filter getFilter() {
        // Built once, so every call returns the same filter.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<T> found = new ArrayList<>();
                    String prefix = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                    for (T item : items) {
                        String text = String.valueOf(toText(item)).toLowerCase(Locale.getDefault());
                        // Case-insensitive match at the start of the text or of any word after a
                        // space: "yo" matches "New York" through " yo", but "ork" does not; a null
                        // or empty constraint keeps every item.
                        if (prefix.length() == 0 || text.startsWith(prefix) || text.contains(" " + prefix)) {
                            found.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // With notify off, clear and addAll don't each send a change, so the single
                    // notifyDataSetChanged redraws once with the whole new list.
                    setNotifyOnChange(false);
                    clear();
                    addAll((List<T>) results.values);
                    notifyDataSetChanged();
                }

                @Override
                @SuppressWarnings("unchecked")
                public CharSequence convertResultToString(Object resultValue) {
                    // The text put into the auto-complete field when a suggestion is picked, the
                    // same text its row showed.
                    return toText((T) resultValue);
                }
            };
        }
        return filter;
    }
}
