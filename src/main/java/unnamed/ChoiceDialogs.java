/*
 * Builds item-picker dialogs from compact int arrays and forwards each row click to a caller's
 * listener. createDialog fills in the default colour and row height, then defers to
 * createDialogWithColor. That method configures an ItemDialogBuilder, drops any dialog already
 * registered under ItemDialog.TAG, and wraps the listener so a click reports the position and the
 * row's id, then dismisses. createItems turns each array into a ListItem, and createItem applies
 * the shared colour and divider.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.mirero.news.R;

import java.util.ArrayList;
import java.util.List;

public final class ChoiceDialogs {
    /**
     * Receives the clicked row position and the id read back from that row view's Identifiable
     * tag, which createItems sets from the optional third array element.
     */
    public static interface ItemSelectListener {
        void onItemSelected(int position, long id);
    }

    public static ItemDialog createDialog(final BaseThemedActivity activity, List<int[]> items, final ItemSelectListener listener) {
        return createDialogWithColor(activity, items, listener, R.color.primary_color_light, 40);
    }

    public static ItemDialog createDialogWithColor(final BaseThemedActivity activity, List<int[]> items,
                                                   final ItemSelectListener listener, int colorRes, int rowHeight) {
        ItemDialogBuilder builder = new ItemDialogBuilder();

        // The action bar height places the list below the bar; 112 is the fixed fallback when no
        // activity is given.
        builder.setTopOffset(activity != null ? activity.getActionBarHeight() : 112);
        builder.setItems(createItems(activity, items, colorRes));
        builder.setCancelable(true);
        builder.setRowHeight(rowHeight);

        // get dialog instance
        final Fragment f = activity != null && activity.getSupportFragmentManager() != null ?
                activity.getSupportFragmentManager().findFragmentByTag(ItemDialog.TAG) : null;
        // Removes a dialog left from an earlier call so two pickers do not stack; commit() only
        // schedules the removal, so it completes after this method returns.
        if (f != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(f).commit();
        }

        final ItemDialog dialog = ItemDialog.newInstance(builder);
        // With a null listener the dialog gets no click handler, and rows do nothing when tapped.
        if (listener != null) {
            dialog.setOnItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Every row view must carry an Identifiable tag, or this cast fails on click;
                    // dismissal is skipped once the dialog is no longer attached to a fragment
                    // manager.
                    Identifiable tag = (Identifiable) view.getTag();
                    listener.onItemSelected(position, tag.getId());
                    if (dialog.getFragmentManager() != null) {
                        dialog.dismissAllowingStateLoss();
                    }
                }
            });
        }

        return dialog;
    }

    private static ListItem createItem(Context context, String title, int colorRes) {
        // A null title becomes an empty title.
        ListItem item = new ListItem(title == null ? "" : title);

        item.setColor(ThemeUtils.getColor(context, colorRes));
        item.setDividerColor(R.color.divider_color);

        return item;
    }

    /**
     * Each int[] must have at least two elements, {title string res, icon res, optional id}; for
     * example {title, icon} yields an item with id 0.
     */
    public static List<ListEntry> createItems(Context context, List<int[]> items, int color) {
        List<ListEntry> entries = new ArrayList<ListEntry>(items.size());

        for (int[] item : items) {
            String title = context.getResources().getString(item[0]);
            int iconRes = item[1];
            long id = item.length > 2 ? item[2] : 0;

            ListItem listItem = createItem(context, title, color);
            listItem.setIcon(iconRes);
            listItem.setTitle(title);
            listItem.setId(id);
            entries.add(listItem);
        }

        return entries;
    }
}
