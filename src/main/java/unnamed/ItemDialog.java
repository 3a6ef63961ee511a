/*
 * Builds a dialog in code from an ItemDialogBuilder. newInstance stores the builder, and
 * onCreateDialog turns each ListEntry into a row of a vertical list inside a ScrollView. It then
 * places the window at the top end, topOffset pixels down and 280 dp wide. A tap on a row reports
 * the row view and its position to whichever ItemClickListener is set at that moment. The builder
 * and listener live only in fields, which is why onCreate closes an instance that the system
 * restores without them.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * A pop-up list of rows (icon and title) shown at the top end of the screen, below the action bar.
 * Each row view carries its {@link ListEntry} as its tag.
 */
public class ItemDialog extends DialogFragment {
    public static final String TAG = "unnamed.ItemDialog";

    private ItemDialogBuilder builder;
    private ItemClickListener listener;

    public static ItemDialog newInstance(ItemDialogBuilder builder) {
        ItemDialog dialog = new ItemDialog();
        dialog.builder = builder;
        dialog.setCancelable(builder.isCancelable());
        return dialog;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rows and listener are not saved, so a dialog the system brings back closes.
        if (builder == null) {
            // Turning off showsDialog keeps onCreateDialog from running with the missing builder
            // before the dismiss takes effect.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);

        // Sizes are converted from dp to pixels once; the default row height of 48 dp is 96 px at
        // density 2.
        final int rowHeight = dp(builder.getRowHeight());
        final int padding = dp(16);
        List<ListEntry> items = builder.getItems();
        for (int i = 0; i < items.size(); i++) {
            // Copied into a final local so each row's click listener reports its own index.
            final int position = i;
            final ListEntry entry = items.get(i);

            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(rowHeight);
            row.setPadding(padding, 0, padding, 0);
            row.setTag(entry);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so one set after the dialog is shown still
                    // receives taps.
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            // Only ListItem entries get a colour, icon and title; any other ListEntry leaves an
            // empty row of minimum height that can still be tapped.
            if (entry instanceof ListItem) {
                ListItem item = (ListItem) entry;
                row.setBackgroundColor(item.getColor());
                if (item.getIcon() != 0) {
                    ImageView icon = new ImageView(context);
                    icon.setImageResource(item.getIcon());
                    row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
                }
                TextView title = new TextView(context);
                title.setText(item.getTitle());
                title.setTextColor(Color.WHITE);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setPadding(padding, 0, 0, 0);
                row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Dividers go between rows only, never after the last one, so three items with divider
            // colours give two lines. The line is 1 pixel high, not 1 dp, and its colour is looked
            // up as a resource.
            if (entry instanceof ListItem && ((ListItem) entry).getDividerColor() != 0 && i < items.size() - 1) {
                View divider = new View(context);
                divider.setBackgroundColor(ThemeUtils.getColor(context, ((ListItem) entry).getDividerColor()));
                list.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }

        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        dialog.setContentView(scroll);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the rows' own colours visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.END;
            params.y = builder.getTopOffset();
            params.width = dp(280);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
        return dialog;
    }

    private int dp(int value) {
        // Scales by the screen density and truncates: 24 dp at density 1.33 gives 31.92, so 31 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
