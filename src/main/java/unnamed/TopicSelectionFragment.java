/*
 * Shows a grid of predefined topics for the user to subscribe to and saves the chosen ones as
 * feeds. On creation the adapter is filled from TopicsProvider and loader 1 queries existing feeds
 * whose link matches a topic; matches are marked disabled, since they are already subscribed. Done
 * starts a SaveTopicsTask that batch-inserts the selection in the background. On completion the
 * fragment either returns the new feed ids as the activity result or triggers a sync refresh, and
 * then finishes the activity. progressController represents the busy state: while enabled,
 * TopicsView locks the list, shows the spinner and disables Done. The fragment is retained, and
 * the task is detached in onPause and reattached in onResume, so its result is delivered only
 * while the fragment is resumed.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mirero.news.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TopicSelectionFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        NavigatorProvider {
    /**
     * The running save, or null. Set only by saveTopics and cleared only by cancelPendingSave;
     * restoreSelection checks it to keep the spinner while a save is running.
     */
    private SaveTopicsTask saveTask;

    private TopicsView topicsView;
    /**
     * Enabled while loading or saving. Its listener is the TopicsView only between onResume and
     * onPause.
     */
    private ToggleController progressController;
    private TopicFeedAdapter selectionModel;

    /**
     * Cancels any earlier task first so only one batch runs. A negative group id is clamped to 0,
     * which the task stores as a null parent.
     */
    private void saveTopics(List<NewsTopic> topics) {
        cancelPendingSave();

        final long parentId = getArguments() != null ? getArguments().getLong("TOPIC_GROUP", 0) :
                0;
        saveTask = new SaveTopicsTask(getContext(), topics, parentId < 0 ? 0 : parentId,
                getArguments() != null && getArguments().getBoolean("TOPIC_FULL", false),
                getArguments() != null && getArguments().getBoolean("TOPIC_RETURN", false));
        // Progress stays on until onSaved, so Done is disabled while the batch runs.
        progressController.enable();
        // Attaching before execute delivers nothing yet, because the task has no stored result.
        saveTask.attachFragment(this).execute();
    }

    private void onSaved(List<Long> topicIds) {
        progressController.disable();
        returnResult(topicIds);
    }

    /**
     * Does nothing once detached from the activity. In result mode the ids are joined with ";", so
     * [4, 9] becomes "4;9"; otherwise a sync refresh is started before finishing.
     */
    private void returnResult(List<Long> topicIds) {
        if (getActivity() == null) {
            return;
        }

        if (getArguments() != null && getArguments().getBoolean("TOPIC_RETURN", false)) {
            getActivity().setResult(Activity.RESULT_OK, new Intent()
                    .putExtra("TOPICS_IDS", CollectionUtils.join(topicIds, ";")));
        } else {
            getSync().refresh();
        }

        getActivity().finish();
    }

    public static TopicSelectionFragment newInstance(long topicGroupId, boolean fullText, boolean forResult) {
        TopicSelectionFragment f = new TopicSelectionFragment();
        Bundle args = new Bundle();
        args.putLong("TOPIC_GROUP", topicGroupId);
        args.putBoolean("TOPIC_FULL", fullText);
        args.putBoolean("TOPIC_RETURN", forResult);
        f.setArguments(args);
        return f;
    }

    public static TopicSelectionFragment create() {
        return newInstance(0, false, false);
    }

    /**
     * Returns true, letting navigation proceed, when nothing is selected. Otherwise it shows a
     * warning and returns false to block the press; confirming leaves with no ids.
     */
    private boolean confirmLeave() {
        List<NewsTopic> list = selectionModel.getSelectedItems();
        FragmentActivity activity = getActivity();
        if (activity != null && !CollectionUtils.isEmpty(list)) {
            DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    returnResult(Collections.<Long>emptyList());
                }
            };
            DialogUtils.cancelOnTouchOutside(DialogUtils.createAlertDialog(activity, R.string.your_choice_will_be_lost,
                    R.string.ok, positiveClick, R.string.cancel, null, null));
            return false;
        }
        return true;
    }

    /**
     * Detaches the task before cancel(false), so a batch that is still running cannot report back.
     * The task's own per-topic isCancelled check stops it before applyBatch.
     */
    private boolean cancelPendingSave() {
        boolean canceled = saveTask != null;
        if (canceled) {
            progressController.disable();
            saveTask.attachFragment(null).cancel(false);
            saveTask = null;
        }
        return canceled;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        // For topics with URLs a and b the selection is "channel_link IN ('a','b')"; with no
        // topics it falls back to a condition on a null link.
        if (id == 1) {
            List<NewsTopic> topics = selectionModel.getItems();
            final String selection;
            if (CollectionUtils.isEmpty(topics)) {
                selection = "channel_link IS NULL";
            } else {
                selection = "channel_link IN (" +
                        CollectionUtils.join(topics, ",", new CollectionUtils.Converter<NewsTopic>() {
                            @Override
                            public String convert(NewsTopic topic) {
                                return "'" + topic.getUrl() + "'";
                            }
                        }) + ")";
            }

            loader = new CursorLoader(getContext(), NewsUris.getFeedsUri(),
                    new String[]{"channel_link"}, selection, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        restoreSelection(loader, data);
    }

    /**
     * Each cursor row marks the first topic whose URL equals the row's link. The set removes
     * duplicate rows, and an empty or null cursor leaves nothing disabled. The spinner is hidden
     * only when no save is pending, because the save shares the same controller.
     */
    public void restoreSelection(Loader<Cursor> loader, final Cursor data) {
        if (loader.getId() == 1) {
            final List<NewsTopic> disabledSelection;

            if (data == null || !data.moveToFirst()) {
                disabledSelection = Collections.emptyList();
            } else {
                List<NewsTopic> topics = selectionModel.getItems();
                Set<NewsTopic> subscribed = new HashSet<NewsTopic>(data.getCount());

                do {
                    String channelLink = data.getString(0);
                    for (NewsTopic topic : topics) {
                        if (ObjectUtils.equal(topic.getUrl(), channelLink)) {
                            subscribed.add(topic);
                            break;
                        }
                    }
                } while (data.moveToNext());

                disabledSelection = new ArrayList<NewsTopic>(subscribed);
            }

            selectionModel.setDisabledItems(disabledSelection);

            if (saveTask == null) {
                progressController.disable();
            }
        }
    }

    @Override
    public boolean onUpPressed() {
        // The call order matters: the first up or back press cancels a pending save, and
        // confirmLeave is skipped in that case.
        return cancelPendingSave() || !confirmLeave();
    }

    /**
     * Same rule as onUpPressed: a first press cancels a pending save, and later presses ask for
     * confirmation if there is a selection.
     */
    @Override
    public boolean onBackPressed() {
        return cancelPendingSave() || !confirmLeave();
    }

    @Override
    public Message getTitleMessage() {
        return new Message(R.string.select_topics);
    }

    /**
     * Queried once, from onCreate; the retained instance keeps the resulting adapter afterwards.
     */
    protected List<NewsTopic> loadTopics() {
        TopicsProvider provider = new TopicsProvider(getContext());
        return provider.getTopics();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The spinner shows before the loader starts, so topics stay unselectable until the
        // subscribed ones are known; restoreSelection hides it.
        progressController.enable();
        getLoaderManager().initLoader(1, getArguments(), this);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Retaining the instance keeps saveTask, the adapter and the controller across
        // configuration changes, so this setup runs once.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        progressController = new ToggleController();
        selectionModel = new TopicFeedAdapter(getContext(), loadTopics());
    }

    /**
     * Rebuilt on each invalidateOptionsMenu call. Done is enabled only with a non-empty selection
     * and no busy state, and its icon is dimmed to alpha 60 otherwise.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();
        inflater.inflate(R.menu.topic_menu, menu);

        MenuItem select = menu.findItem(R.id.action_done);
        final boolean shouldEnableSave = !CollectionUtils.isEmpty(selectionModel.getSelectedItems())
                && !progressController.isEnabled();
        select.setEnabled(shouldEnableSave);
        select.getIcon().setAlpha(shouldEnableSave ? 255 : 60);
        select.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                List<NewsTopic> selected = selectionModel.getSelectedItems();

                // If the selection emptied after the menu was built, the screen just closes
                // without saving.
                if (!CollectionUtils.isEmpty(selected)) {
                    saveTopics(selected);
                } else {
                    returnResult(Collections.<Long>emptyList());
                }
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh view wrapper each time the view is created; it becomes the controller's listener
        // in onResume.
        topicsView = new TopicsView(inflater, container);
        return topicsView.getView();
    }

    /**
     * Without the loader's data, no topic is shown as already subscribed.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 1) {
            selectionModel.setDisabledItems(Collections.<NewsTopic>emptyList());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused, busy-state changes do not touch the view, and the task holds its result
        // until onResume reattaches the fragment.
        progressController.setListener(null);

        if (saveTask != null) {
            saveTask.attachFragment(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        progressController.setListener(topicsView);

        if (saveTask != null) {
            saveTask.attachFragment(this);
        }
    }

    /**
     * Owns the inflated grid and loading view. It reacts to selection changes by refreshing the
     * menu and to controller toggles by locking or unlocking the grid.
     */
    final class TopicsView implements TopicFeedAdapter.SelectionListener, ToggleListener {
        private final View rootView;
        private final RecyclerView recyclerView;
        private final View loadingView;
        private boolean hasTopics;

        public TopicsView(LayoutInflater inflater, ViewGroup container) {
            this.rootView = inflater.inflate(R.layout.fragment_topic_feeds, container, false);
            this.recyclerView = rootView.findViewById(R.id.recycler_view);
            this.loadingView = rootView.findViewById(R.id.loading);

            setupRecycler();
        }

        /**
         * On a tablet at least 700dp wide, 290dp is subtracted from the width. For example, 1000dp
         * gives 710dp, 3 columns of 180dp and an image height of 236dp. A 360dp phone gets 2
         * columns and an image height of 180dp. The layout manager refuses scrolling while the
         * recycler is disabled.
         */
        private void setupRecycler() {
            int screenWidth = ScreenUtils.getScreenSizeDp(getContext()).getFirst();
            if (ScreenUtils.isTablet(getContext()) && screenWidth >= 700) {
                screenWidth -= 290;
            }
            int maxItemWidth = 180;
            int columnCount = screenWidth / maxItemWidth;
            if (columnCount <= 0) {
                columnCount = 1;
            }
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(
                    columnCount, StaggeredGridLayoutManager.VERTICAL) {
                @Override
                public boolean canScrollHorizontally() {
                    return recyclerView.isEnabled() && super.canScrollHorizontally();
                }

                @Override
                public boolean canScrollVertically() {
                    return recyclerView.isEnabled() && super.canScrollVertically();
                }
            };
            selectionModel.setImageHeight(DimenUtils.dpToPx(screenWidth / columnCount));
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(selectionModel);

            // Seeds the empty/non-empty flag so the first onSelectionChanged compares against the
            // real starting state.
            hasTopics = !CollectionUtils.isEmpty(selectionModel.getSelectedItems());
            selectionModel.setSelectionListener(this);
        }

        public View getView() {
            return rootView;
        }

        @Override
        public void onSelectionChanged(List<NewsTopic> selected) {
            // refresh the menu only when the selection switches between empty and non-empty
            if (hasTopics != !CollectionUtils.isEmpty(selected)) {
                hasTopics = !hasTopics;
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        }

        @Override
        public void onEnabled() {
            rootView.setEnabled(false);
            recyclerView.setEnabled(false);
            selectionModel.setSelectable(false);
            loadingView.setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        public void onDisabled() {
            rootView.setEnabled(true);
            recyclerView.setEnabled(true);
            selectionModel.setSelectable(true);
            loadingView.setVisibility(View.GONE);
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Static, so it reaches the fragment only through the attached field and uses the application
     * context for database work.
     */
    static final class SaveTopicsTask extends AsyncTask<Void, Void, List<Long>> {
        private final Context appContext;
        private final List<NewsTopic> topics;
        private final long parentGroupId;
        private final boolean fullText;
        private final boolean plainUri;

        /**
         * Null until onPostExecute stores the outcome; volatile because both fields are shared
         * between the UI and background threads.
         */
        private volatile List<Long> savedIds = null;
        private volatile TopicSelectionFragment fragment;

        public SaveTopicsTask(Context context, List<NewsTopic> channels, long group,
                              boolean fullText, boolean plainUri) {
            this.appContext = context.getApplicationContext();
            this.topics = channels;
            this.parentGroupId = group;
            this.fullText = fullText;
            this.plainUri = plainUri;
        }

        /**
         * Called both from attachFragment and from storeResult, so the result reaches the fragment
         * when whichever of the two comes second happens.
         */
        private void deliverResult() {
            if (fragment != null && !isCancelled() && savedIds != null) {
                fragment.onSaved(savedIds);
            }
        }

        public SaveTopicsTask attachFragment(TopicSelectionFragment fragment) {
            this.fragment = fragment;
            deliverResult();
            return this;
        }

        @Override
        protected List<Long> doInBackground(Void... params) {
            List<Long> ids = Collections.emptyList();

            if (!CollectionUtils.isEmpty(topics)) {
                try {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(topics.size());
                    final Uri uri = plainUri ? NewsUris.getFeedsUri() :
                            NewsUris.appendQueryParam(NewsUris.getFeedsUri(),
                                    "auto_synchronize",
                                    Boolean.toString(Boolean.FALSE));

                    for (NewsTopic topic : topics) {
                        // fail fast
                        if (isCancelled()) {
                            return null;
                        }

                        ContentValues values = new ContentValues();
                        values.put("channel_title", appContext.getResources().getString(topic.getTitleRes()));
                        values.put("channel_link", topic.getUrl());
                        // New feeds start in the pending state.
                        values.put("channel_error", Entry.EntryState.PENDING.getCode());
                        values.put("fulltext", fullText ? 1 : 0);
                        values.put("channel_order", 0);
                        // A group id of 0 means no parent, stored as SQL NULL.
                        if (parentGroupId != 0) {
                            values.put("channel_parent", parentGroupId);
                        } else {
                            values.putNull("channel_parent");
                        }
                        operations.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
                    }
                    ContentProviderResult[] results = appContext.getContentResolver()
                            .applyBatch("com.mirero.news.provider", operations);

                    // Each insert result URI is parsed into a feed id; ids that do not parse, or
                    // that are 0, are skipped.
                    if (results != null && results.length > 0) {
                        ids = new ArrayList<Long>(results.length);
                        for (ContentProviderResult r : results) {
                            long id = NumberUtils.parseLongOrDefault(NewsUris.getFeedIdFromUri(r.uri), 0);
                            if (id != 0) {
                                ids.add(id);
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.error("Failed to create some topics", e);
                }
            }

            return ids;
        }

        @Override
        protected void onPostExecute(List<Long> result) {
            storeResult(result);
        }

        /**
         * AsyncTask skips onPostExecute for a cancelled task, so this runs only for finished
         * batches; a null result is stored as an empty list.
         */
        protected void storeResult(List<Long> result) {
            savedIds = result == null ? Collections.<Long>emptyList() : result;
            deliverResult();
        }
    }
}
