/*
 * Shows the filters behind a feed or group URI. A CursorLoader with id 1 feeds FilterListAdapter,
 * which is wrapped for drag-and-drop. Tapping a row or the button opens an edit dialog that
 * inserts or updates through the ContentResolver, with an optional speech input for the pattern. A
 * removal takes the row out of the adapter at once and deletes it from the provider only when the
 * undo snackbar is dismissed without undo. New orders after a drag go to the repository.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.animator.BaseItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.mirero.news.R;

import java.util.Map;

/**
 * Lists the filters of a feed or a feed group and lets the user add, edit, reorder and remove them.
 */
public class FilterListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,
        FilterListAdapter.FilterListener,
        NavigatorProvider {
    /**
     * Recreated in each onCreateView, while the retained fragment keeps the other fields.
     */
    private FilterListViews views;

    private Uri feedUri;
    /**
     * The most recent undo snackbar. Dismissing it is what commits a pending removal.
     */
    private Snackbar undoSnackbar;
    /**
     * Set while an edit dialog is open, so a recreated view can register it with the host activity
     * again.
     */
    private BaseThemedActivity.SpeechResultListener speechCallback;

    /**
     * A null URI fails here, and onCreate checks again for arguments built elsewhere.
     */
    public static FilterListFragment newInstance(Uri feedUri) {
        FilterListFragment result = new FilterListFragment();
        if (feedUri == null) {
            throw new UnsupportedOperationException("Empty uri");
        }

        Bundle arguments = new Bundle();
        arguments.putParcelable("com.mirero.uri.feed.group", feedUri);
        result.setArguments(arguments);
        return result;
    }

    /**
     * Only loader 1 is handled; other ids are ignored.
     */
    public void deliverCursor(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1: {
                views.adapter.setCursor(cursor);
                views.hideLoading();
                break;
            }
        }
    }

    /**
     * A null filter opens the dialog for a new filter. A pending undo snackbar is dismissed first,
     * which commits its removal before another edit starts.
     */
    @Override
    public void onFilterSelected(final Filter filter) {
        if (undoSnackbar != null) {
            undoSnackbar.dismiss();
        }

        View customDialogView = getLayoutInflater().inflate(R.layout.dialog_filter_edit, null);
        final EditText filterPattern = customDialogView.findViewById(R.id.filter_text);
        final CheckBox isAllow = customDialogView.findViewById(R.id.is_allow);
        final CheckBox forTitle = customDialogView.findViewById(R.id.for_title);
        final CheckBox isRegular = customDialogView.findViewById(R.id.is_regular);
        final View imageContainer = customDialogView.findViewById(R.id.speech);

        final NewsRepository repository = getNewsRepository();
        final Context appContext = getContext().getApplicationContext();

        if (filter != null) {
            String pattern = filter.getPattern();
            filterPattern.setText(pattern);
            filterPattern.setSelection(StringUtils.isBlank(pattern) ? 0 : pattern.length());
            // The checkboxes map to isAllow, isForTitle and isRegex. They are saved as is_allow,
            // is_applied_to_title and is_regex.
            isAllow.setChecked(filter.isAllow());
            forTitle.setChecked(filter.isForTitle());
            isRegular.setChecked(filter.isRegex());
        }


        if (getHostActivity().isSpeechAvailable()) {
            speechCallback = new BaseThemedActivity.SpeechResultListener() {
                @Override
                public void onSpeechResult(String speech) {
                    filterPattern.setText(speech);
                    filterPattern.setSelection(StringUtils.isBlank(speech) ? 0 : speech.length());
                }
            };

            imageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHostActivity().startSpeechRecognition();
                }
            });

            getHostActivity().setSpeechResultListener(speechCallback);
            imageContainer.setVisibility(View.VISIBLE);
        } else {
            imageContainer.setVisibility(View.GONE);
        }

        // The buttons get null listeners here and real ones in onShow. That way a click does not
        // dismiss the dialog on its own, and an empty pattern can keep it open.
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity())
                .setView(customDialogView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        // Only an existing filter gets a remove button, which is why onShow checks that button for
        // null.
        if (filter != null) {
            builder.setNeutralButton(R.string.remove, null);
        }

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pattern = filterPattern.getText().toString();
                        if (!StringUtils.isBlank(pattern)) {
                            // feedUri carries either a feed id or a group id; a blank feed id
                            // means the group form. Either id must parse as a long.
                            String feedId = NewsUris.getFeedIdFromUri(feedUri);
                            boolean isGroup = StringUtils.isBlank(feedId);
                            long feedOrGroupId = NumberUtils.parseLongOrThrow(isGroup ? NewsUris.getGroupIdFromUri(feedUri) : feedId);
                            ContentValues values = new ContentValues();
                            values.put("pattern", pattern);
                            values.put("is_regex", isRegular.isChecked() ? 1 : 0);
                            values.put("is_applied_to_title", forTitle.isChecked() ? 1 : 0);
                            values.put("is_allow", isAllow.isChecked() ? 1 : 0);
                            values.put("feed_id", feedOrGroupId);

                            Uri uri = isGroup ? NewsUris.getGroupFiltersUri(feedOrGroupId) : NewsUris.getFeedFiltersUriById(feedOrGroupId);

                            // Only new filters get an order. Sorting descending with limit 1
                            // returns the highest current order: orders 0, 1 and 4 give 5 for the
                            // new filter. No rows give 0, and an unparsable value gives -1 + 1 =
                            // 0.
                            if (filter == null) {
                                Cursor cursor = appContext.getContentResolver().query(
                                        uri.buildUpon().appendQueryParameter("limit", "1").build(),
                                        new String[] {"filter_order"},
                                        null,
                                        null,
                                        "filter_order" + " DESC");

                                int maxOrder = 0;

                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        // a new filter goes after the current last one
                                        long order = NumberUtils.parseLongOrDefault(cursor.getString(cursor.getColumnIndex(("filter_order"))), -1L);
                                        maxOrder = (int) order + 1;
                                    }
                                    cursor.close();
                                }

                                values.put("filter_order", maxOrder);
                            }

                            // A filter with id 0 is inserted too, but without filter_order, which
                            // is set only when filter is null. Other filters update their own row
                            // URI.
                            if (filter == null || filter.getId() == 0) {
                                appContext.getContentResolver().insert(uri, values);
                            } else {
                                long filterId = filter.getId();
                                uri = isGroup ? NewsUris.getGroupFilterUri(feedOrGroupId, filterId) : NewsUris.getFeedFilterUri(feedOrGroupId, filterId);
                                appContext.getContentResolver().update(uri, values, null, null);
                            }
                            // The dialog closes only after a save; a blank pattern leaves it open
                            // with a toast.
                            dialog.dismiss();
                        } else {
                            DialogUtils.showShortToast(appContext, R.string.filter_pattern_empty);
                        }
                    }
                });

                Button removeButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (removeButton != null) {
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (views.adapter != null && filter != null) {
                                // The position is found through indexOf and kept so undo can
                                // reinsert the filter at the same place.
                                final int position = views.adapter.getItems().indexOf(filter);
                                if (position != -1) {
                                    // Only the adapter's list changes here; the provider row stays
                                    // until the snackbar is dismissed.
                                    views.adapter.getItems().remove(position);
                                    views.adapter.swapSelected(filter);
                                    views.adapter.notifyItemRemoved(position);

                                    undoSnackbar = Snackbar.make(views.coordinator, R.string.filter_was_removed, Snackbar.LENGTH_LONG)
                                            .addCallback(new Snackbar.Callback() {
                                                @Override
                                                public void onDismissed(Snackbar snackbar, int event) {
                                                    // The snackbar is dismissed by timeout, by undo, by
                                                    // a new edit or by onPause. After undo the filter is
                                                    // back in the list, so nothing is deleted. Otherwise
                                                    // the row is deleted off the main thread through the
                                                    // repository.
                                                    if (!views.adapter.getItems().contains(filter)) {
                                                        views.adapter.swapSelected(null);

                                                        repository.executeAsync(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                String feedId = NewsUris.getFeedIdFromUri(feedUri);
                                                                boolean isGroup = StringUtils.isBlank(feedId);
                                                                long feedOrGroupId = NumberUtils.parseLongOrThrow(isGroup ? NewsUris.getGroupIdFromUri(feedUri) : feedId);
                                                                long filterId = filter.getId();
                                                                Uri deleteUri = isGroup ? NewsUris.getGroupFilterUri(feedOrGroupId, filterId) : NewsUris.getFeedFilterUri(feedOrGroupId, filterId);
                                                                appContext.getContentResolver().delete(deleteUri, null, null);
                                                            }
                                                        });
                                                    }
                                                }
                                            }).setAction(R.string.undo, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Reinserts at the remembered position and animates
                                                    // it back in.
                                                    views.adapter.getItems().add(position, filter);
                                                    views.adapter.swapSelected(null);
                                                    views.adapter.notifyItemInserted(position);
                                                }
                                            });

                                    TextView textView = undoSnackbar.getView()
                                            .findViewById(R.id.snackbar_text);
                                    textView.setTextColor(Color.WHITE);
                                    undoSnackbar.show();
                                }
                            }
                        }
                    });
                }
            }
        });

        // Clearing the callback keeps a recreated view from registering a listener for a dialog
        // that has closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                speechCallback = null;
            }
        });

        dialog.show();
        DialogUtils.cancelOnTouchOutside(dialog);
    }

    /**
     * The order map goes straight to the repository, which stores it asynchronously.
     */
    @Override
    public void onOrderChanged(Map<String, String> order) {
        getNewsRepository().updateFilterOrderAsync(order);
    }

    @Override
    public Message getTitleMessage() {
        return new Message(R.string.feed_filters);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        feedUri = getArguments() == null ? null : (Uri) getArguments().getParcelable("com.mirero.uri.feed.group");
        if (feedUri == null) {
            throw new UnsupportedOperationException("Empty uri");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Queries feedUri itself with no projection, selection or sort. Any other id gets no
        // loader.
        return loaderId == 1 ? new CursorLoader(getContext(), feedUri, null, null, null, null) :  null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        views = new FilterListViews(inflater.inflate(R.layout.fragment_filters_control, container, false));
        if (speechCallback != null) {
            getHostActivity().setSpeechResultListener(speechCallback);
        }
        // After recreation initLoader reconnects to the existing loader. Loading stays shown until
        // deliverCursor hides it.
        this.getLoaderManager().initLoader(1, getArguments(), this);
        views.showLoading();
        return views.root;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        deliverCursor(loader, (Cursor) data);
    }

    /**
     * Drops the cursor so the adapter no longer reads from it after the loader releases it.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case 1: {
                views.adapter.setCursor(null);
                break;
            }
        }
    }

    /**
     * Dismissing here triggers the deferred delete, so a removal is not left pending while the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (undoSnackbar != null) {
            undoSnackbar.dismiss();
        }
    }

    /**
     * Builds the list with drag-and-drop reordering and the add button, and toggles the loading
     * state.
     */
    final class FilterListViews {
        private View root;
        private CoordinatorLayout coordinator;
        private FloatingActionButton fab;
        private RecyclerView list;
        private ProgressBar progressBar;
        private FilterListAdapter adapter;

        private FilterListViews(View root) {
            coordinator = root.findViewById(R.id.filters_coordinator);
            fab = root.findViewById(R.id.filter_fab);
            list = root.findViewById(R.id.filter_list);
            progressBar = root.findViewById(R.id.progressBar);

            // The manager wraps the adapter, and the list must get that wrapped adapter. It is
            // attached to the list only after the adapter and the touch guard are in place.
            RecyclerViewDragDropManager dragDropManager = new RecyclerViewDragDropManager();

            adapter = new FilterListAdapter(root.getContext());
            adapter.setListener(FilterListFragment.this);
            adapter.setEmptyView(root.findViewById(android.R.id.empty));

            RecyclerView.Adapter wrap = dragDropManager.createWrappedAdapter(adapter);
            BaseItemAnimator animator = new DraggableItemAnimator();
            // Change animations are off so item changes during drags are not animated.
            animator.setSupportsChangeAnimations(false);

            list.setLayoutManager(new LinearLayoutManager(root.getContext()));
            list.setAdapter(wrap);
            list.setItemAnimator(animator);
            list.setHasFixedSize(true);

            // Blocks vertical scrolling while item animations run, so touches do not interfere
            // with a drag or removal animation.
            RecyclerViewTouchActionGuardManager touchActionGuardManager = new RecyclerViewTouchActionGuardManager();
            touchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
            touchActionGuardManager.setEnabled(true);
            touchActionGuardManager.attachRecyclerView(list);
            dragDropManager.attachRecyclerView(list);

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFilterSelected(null);
                }
            });

            // Hidden at first; onCreateView calls showLoading right after building these views.
            progressBar.setVisibility(View.GONE);
            this.root = root;
        }

        /**
         * Disables the list and the add button while loading so no edit starts before the cursor
         * arrives.
         */
        private void setControlsEnabled(boolean enabled) {
            list.setEnabled(enabled);
            fab.setEnabled(enabled);
        }

        public void showLoading() {
            progressBar.setVisibility(View.VISIBLE);
            setControlsEnabled(false);
        }

        public void hideLoading() {
            progressBar.setVisibility(View.GONE);
            setControlsEnabled(true);
        }
    }
}
