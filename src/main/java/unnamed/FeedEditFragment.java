/*
 * Drives a screen that adds a news feed, or edits one when a feed URI is passed, and hands the
 * saved feed id back to the calling activity. onCreate builds FeedLoaderCallbacks. onCreateView
 * builds FeedEditView and starts the loaders: the edited feed row first, then the list of groups,
 * and these fill the form. The done menu item runs AddFeedTask in the background. The task saves
 * through the content resolver, or turns a plain phrase into a remote search that returns
 * candidate feeds. Its result comes back through handleTaskResult, which shows candidates, shows
 * an error toast, or finishes the activity. The loadingState toggle is enabled while loaders or
 * the task are busy, and its listener, the view, locks the inputs. The fragment is retained, so
 * the task lives through configuration changes; it is detached in onPause and reattached in
 * onResume.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;
import com.mirero.news.presentation.activity.impl.SingleFragmentActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedEditFragment extends BaseFragment implements NavigatorProvider {

    /**
     * Created once in onCreate and kept by the retained fragment, so the loaded channel, groups
     * and search candidates outlive each recreated view.
     */
    private FeedLoaderCallbacks feedLoader;
    /**
     * Enabled by loadData and startAddTask. Disabled by cancelTask, or when the groups have loaded
     * and no task is running. Its listener is set only between onResume and onPause.
     */
    private ToggleController loadingState;
    /**
     * Null until onCreateView, so the menu handlers and loader callbacks check it before use.
     */
    private FeedEditView editView;
    /**
     * Non-null from startAddTask until cancelTask clears it; onCursorLoaded and the lifecycle
     * methods test it to see whether a task owns the loading state.
     */
    private AddFeedTask addTask;

    /**
     * A null URI means adding a new feed: no arguments bundle is set, and loadData then goes
     * straight to the groups loader.
     */
    public static FeedEditFragment newInstance(final Uri feedUri) {
        FeedEditFragment fragment = new FeedEditFragment();
        if (feedUri != null) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("feed_uri", feedUri);
            fragment.setArguments(arguments);
        }
        return fragment;
    }

    /**
     * Runs from AddFeedTask.notifyOwner. cancelTask runs first so the result is handled once, and
     * the controls are unlocked before any toast or finish.
     */
    private void handleTaskResult(final LoadResult result) {
        cancelTask();
        if (LoadResult.CODE_ERROR_FEED_EXISTS == result.getState()) {
            DialogUtils.showShortToast(getContext(), R.string.channel_address_is_exist);
        } else if (LoadResult.CODE_ERROR_ALL_FEEDS_EXISTS == result.getState()) {
            DialogUtils.showShortToast(getContext(), R.string.channels_address_are_exist);
        } else if (LoadResult.CODE_ERROR_NET_UNAVAILABLE == result.getState()) {
            DialogUtils.showShortToast(getContext(), R.string.network_is_not_available);
        } else if (LoadResult.CODE_ERROR_FEED_UNDEFINED == result.getState()) {
            DialogUtils.showShortToast(getContext(), R.string.load_feeds_error);
        } else if (LoadResult.CODE_SUCCESS == result.getState()) {
            // Success with no candidates and id 0 means saveChannel failed: the insert gave no
            // URI, or the update touched no row.
            if (result.getFeeds() == null && result.getFeedId() == 0L) {
                DialogUtils.showShortToast(getContext(), R.string.load_feeds_error);
            } else if (result.getFeeds() != null) {
                if (result.getFeeds().getSecond().isEmpty()) {
                    DialogUtils.showShortToast(getContext(), R.string.feed_is_not_found);
                }
                feedLoader.setPossibleFeeds(result.getFeeds());
                editView.showPossibleFeeds(feedLoader.getChannel(), feedLoader.getPossibleFeeds());
            } else {
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("CREATED_FEED_ID", result.getFeedId()));
                getActivity().finish();
            }
        }
    }

    /**
     * The menu handler passes exactly one of address or feeds. The edited channel, or null when
     * adding, is the single execute parameter and becomes params[0] in addFeed.
     */
    private void startAddTask(String address, List<Entry> feeds, String title, long groupId, boolean fullText) {
        cancelTask();

        loadingState.enable();
        addTask = new AddFeedTask(getContext(), address, feeds, title, groupId, fullText);
        addTask.attach(this).execute(new Entry[]{feedLoader.getChannel()});
    }

    /**
     * Returns whether a task was running, so the back and up handlers consume the press only then.
     * attach(null) comes before cancel so no result can reach this fragment afterwards.
     */
    private boolean cancelTask() {
        boolean result = addTask != null;
        if (result) {
            loadingState.disable();
            addTask.attach(null).cancel(false);
            addTask = null;
        }
        return result;
    }

    /**
     * A press while a task runs only cancels it; the next press goes through because cancelTask
     * then returns false.
     */
    @Override
    public boolean onUpPressed() {
        return cancelTask();
    }

    @Override
    public boolean onBackPressed() {
        return cancelTask();
    }

    @Override
    public Message getTitleMessage() {
        return new Message(R.string.feed_edition);
    }

    /**
     * Request code 300 matches the topic selection started from the topics menu item. TOPICS_IDS
     * holds ids separated by semicolons, and the first one that parses to non-zero is returned.
     * For example, "x;42;17" returns 42 and finishes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            String feedIds = data == null ? null : data.getStringExtra("TOPICS_IDS");
            if (!StringUtils.isBlank(feedIds) && getActivity() != null) {
                for (String idString : feedIds.split(";")) {
                    final long feedId = NumberUtils.parseLongOrDefault(idString, 0L);
                    if (feedId != 0L) {
                        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("CREATED_FEED_ID", feedId));
                        getActivity().finish();
                        break;
                    }
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps feedLoader, loadingState and addTask across configuration
        // changes; only FeedEditView is rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        loadingState = new ToggleController();
        feedLoader = new FeedLoaderCallbacks(getArguments() == null ? null : (Uri) getArguments().getParcelable("feed_uri"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Rebuilt on every invalidateOptionsMenu, which setLoading triggers, so enabled state and
        // icon alpha track loading: 60 of 255 dims the icon while busy.
        menu.clear();
        inflater.inflate(R.menu.feed_edit_menu, menu);

        final MenuItem doneItem = menu.findItem(R.id.action_done);
        final MenuItem topicsItem = menu.findItem(R.id.action_topics);

        boolean loading = loadingState.isEnabled();

        doneItem.getIcon().setAlpha(loading ? 60 : 255);
        doneItem.setEnabled(!loading);
        doneItem.setVisible(editView != null);

        topicsItem.getIcon().setAlpha(loading ? 60 : 255);
        topicsItem.setEnabled(!loading);
        // Topic selection is offered only when adding a feed (no loaded channel) and once the view
        // exists.
        topicsItem.setVisible(editView != null && feedLoader.getChannel() == null);

        doneItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Context context = getContext();
                if (editView != null && context != null) {
                    Pair<String, List<Entry>> possibleFeeds = feedLoader.getPossibleFeeds();
                    String address = editView.getAddress();

                    // If the address still equals the query that produced the shown candidates,
                    // the selected candidates are saved. Otherwise the typed text is sent as a new
                    // address or search. For example, after a search for "android", editing the
                    // text to "androids" makes the next tap search again.
                    if (possibleFeeds != null && ObjectUtils.equal(possibleFeeds.getFirst(), editView.getAddress())) {
                        List<Entry> feeds = editView.getFeeds();
                        if (!CollectionUtils.isEmpty(feeds)) {
                            startAddTask(null, feeds, editView.getTitle(), editView.getGroupId(), editView.isFullText());
                        } else {
                            DialogUtils.showShortToast(context, R.string.feeds_search);
                        }
                    } else if (StringUtils.isBlank(address)) {
                        DialogUtils.showShortToast(getContext(), R.string.feed_address_is_empty);
                    } else {
                        startAddTask(address, null, editView.getTitle(), editView.getGroupId(), editView.isFullText());
                    }
                }

                return true;
            }
        });

        topicsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (editView != null && getActivity() != null) {
                    // Passes the current group and full-text choice; the outcome returns to
                    // onActivityResult under request code 300.
                    Fragment fragment = TopicSelectionFragment.newInstance(editView.getGroupId(), editView.isFullText(), true);
                    SingleFragmentActivity.startFragmentForResult(FeedEditFragment.this, fragment, 300);
                }

                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is restored before loadData. After a rotation, restoreState brings back
        // loadComplete = true, so the redelivered channel row does not overwrite restored text in
        // fillFields.
        editView = new FeedEditView(inflater, container);
        editView.restoreState(savedInstanceState);
        // initLoader reuses existing loaders, so after recreation the cached cursors are delivered
        // again instead of being queried afresh.
        feedLoader.loadData();

        return editView.getRootView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cast selects the ToggleListener overload for the null argument. While paused,
        // toggles do not touch the view, and the task keeps any result instead of delivering it.
        loadingState.setListener((ToggleListener) null);
        if (addTask != null) {
            addTask.attach(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadingState.setListener(editView);
        if (addTask != null) {
            // attach calls notifyOwner, so a result that arrived while paused is handled here.
            addTask.attach(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (editView != null) {
            editView.saveState(outState);
        }
    }

    /**
     * Wraps the form widgets and keeps pending state (restored selections, scroll position, group
     * id) until the loaded data arrives. It is the loadingState listener and the speech result
     * target.
     */
    final class FeedEditView implements BaseThemedActivity.SpeechResultListener, ToggleListener {

        private CheckBox fullTextBox;
        private ImageView speechButton;
        private AutoCompleteTextView addressView;
        private EditText titleView;
        private Spinner groupSpinner;
        private ListView feedsList;
        private View rootView;
        private View listDivider;
        private View loadingView;

        private SearchFeedAdapter feedAdapter;
        private FilterableArrayAdapter<Entry> groupAdapter;

        /**
         * Set once fillFields has run, and saved in the bundle, so loaded channel values fill the
         * form at most once.
         */
        private boolean loadComplete = false;
        /**
         * Used as the current group only until groupAdapter exists; after that the spinner
         * selection is used.
         */
        private long groupId = 0L;
        /**
         * Links of selected candidates restored from the bundle; used to reselect items when the
         * candidate adapter is first built.
         */
        private String[] possibleFeeds = null;
        /**
         * Restored first visible candidate position; set to -1 once applied so later rebuilds keep
         * the list where it is.
         */
        private int possibleFeedsPosition = 0;

        public FeedEditView(LayoutInflater inflater, ViewGroup container) {
            rootView = inflater.inflate(R.layout.fragment_feed_edit, container, false);
            addressView = rootView.findViewById(R.id.address);
            speechButton = rootView.findViewById(R.id.speech);
            titleView = rootView.findViewById(R.id.title);
            groupSpinner = rootView.findViewById(R.id.groups_spinner);
            fullTextBox = rootView.findViewById(R.id.fulltext);
            listDivider = rootView.findViewById(R.id.list_br);
            feedsList = rootView.findViewById(R.id.feeds_list);
            loadingView = rootView.findViewById(R.id.loading);

            addressView.setAdapter(new FilterableArrayAdapter<>(rootView.getContext(),
                    Arrays.asList(FeedEditFragment.this.getResources().getStringArray(R.array.news_topics))));

            // The speech button is hidden when the host activity reports no speech support.
            // Otherwise a tap registers this view for the result and starts recognition.
            if (!getHostActivity().isSpeechAvailable()) {
                speechButton.setVisibility(View.GONE);
            } else {
                speechButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getHostActivity() != null) {
                            getHostActivity().setSpeechResultListener(FeedEditView.this);
                            getHostActivity().startSpeechRecognition();
                        }
                    }
                });
            }
        }

        /**
         * Invalidates the options menu so onCreateOptionsMenu re-reads loadingState, then shows
         * the progress view and locks every input.
         */
        private void setLoading(boolean enabled) {
            if (FeedEditFragment.this.getActivity() != null) {
                FeedEditFragment.this.getActivity().invalidateOptionsMenu();
            }
            loadingView.setVisibility(enabled ? View.VISIBLE : View.GONE);
            rootView.setEnabled(!enabled);
            addressView.setEnabled(!enabled);
            speechButton.setEnabled(!enabled);
            titleView.setEnabled(!enabled);
            groupSpinner.setEnabled(!enabled);
            fullTextBox.setEnabled(!enabled);
            feedsList.setEnabled(!enabled);
        }

        /**
         * Returns the links of the selected candidates from the adapter, or the restored array if
         * no adapter exists yet. It gives null when nothing is selected. saveState and
         * showPossibleFeeds both use it.
         */
        private String[] getPossibleFeedAddresses() {
            String[] result;
            if (feedAdapter == null) {
                result = possibleFeeds;
            } else {
                List<Entry> feeds = feedAdapter.getSelectedFeeds();
                if (CollectionUtils.isEmpty(feeds)) {
                    result = null;
                } else {
                    result = new String[feeds.size()];
                    for (int i = 0; i < feeds.size(); i++) {
                        result[i] = feeds.get(i).getLink();
                    }
                }
            }
            return result;
        }

        public View getRootView() {
            return rootView;
        }

        /**
         * Keys mirror saveState. A null bundle (first creation) leaves the defaults, so fillFields
         * will still run.
         */
        public void restoreState(Bundle bundle) {
            if (bundle != null) {
                titleView.setText(bundle.getString("STATE_FEED_TITLE"));
                addressView.setText(bundle.getString("STATE_FEED_ADDRESS"));
                groupId = bundle.getLong("GROUP_ID", 0L);
                fullTextBox.setChecked(bundle.getBoolean("STATE_FEED_FULL"));
                possibleFeeds = bundle.getStringArray("POSSIBLE_FEEDS");
                possibleFeedsPosition = bundle.getInt("POSSIBLE_FEEDS_POSITION", 0);
                loadComplete = bundle.getBoolean("LOAD_COMPLETE", false);
            }
        }

        /**
         * Runs at most once, including across restored state. The entry's url holds the title.
         */
        public void fillFields(final Entry channel) {
            if (!loadComplete) {
                loadComplete = true;
                if (channel != null) {
                    addressView.setText(channel.getLink());
                    titleView.setText(channel.getUrl());
                    fullTextBox.setChecked(channel.isFullText());
                    groupId = channel.getParentId();
                    addressView.post(new Runnable() {
                        @Override
                        public void run() {
                            addressView.setSelection(addressView.length());
                        }
                    });
                }
            }
        }

        /**
         * Rebuilds the adapter only when the candidate list changed, so unchanged results keep
         * their selection. Multi-select is allowed only when adding. Selected links are read
         * before the adapter is replaced, then matched by link in the new list.
         */
        public void showPossibleFeeds(Entry channel, Pair<String, List<Entry>> result) {
            List<Entry> feeds = result != null && result.getSecond() != null
                    ? result.getSecond() : Collections.<Entry>emptyList();

            if (feedAdapter == null || !ObjectUtils.sameElements(feedAdapter.getFeeds(), feeds)) {
                final String[] possibleFeeds = getPossibleFeedAddresses();
                feedAdapter = new SearchFeedAdapter(rootView.getContext(), feeds);
                feedAdapter.setMultiSelect(channel == null);
                if (possibleFeeds != null && possibleFeeds.length > 0) {
                    List<Entry> selectedFeeds = null;
                    List<String> possibleFeedsList = Arrays.asList(possibleFeeds);
                    for (Entry feed : feeds) {
                        if (possibleFeedsList.contains(feed.getLink())) {
                            if (selectedFeeds == null) {
                                selectedFeeds = new ArrayList<>();
                            }
                            selectedFeeds.add(feed);
                        }
                    }
                    feedAdapter.setSelectedFeeds(selectedFeeds);
                }
                feedsList.setAdapter(feedAdapter);

                // Clamps the restored position to the list. For example, position 7 with 5 feeds
                // gives 4, and an empty list gives -1, so no selection is made.
                final int feedsPosition = possibleFeedsPosition < feeds.size()
                        ? possibleFeedsPosition : feeds.size() - 1;

                if (feedsPosition > -1) {
                    feedsList.setSelection(feedsPosition);
                    possibleFeedsPosition = -1;
                }

                listDivider.setVisibility(CollectionUtils.isEmpty(feeds) ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void onSpeechResult(String phrase) {
            // Focus is turned off while the spoken phrase replaces the text and the cursor moves
            // to its end, then turned back on.
            addressView.setFocusable(false);
            addressView.setFocusableInTouchMode(false);

            addressView.setText(phrase);
            addressView.setSelection(phrase.length());

            addressView.setFocusable(true);
            addressView.setFocusableInTouchMode(true);
        }

        /**
         * Rebuilds the adapter only when the groups changed. The current group id is read first,
         * from the spinner or the stored value. If no entry matches, index 0 is selected, which is
         * the uncategorized entry with id 0 that readGroups puts first.
         */
        public void showGroups(List<Entry> groups) {
            if (groupAdapter == null || !ObjectUtils.sameElements(groupAdapter.getItems(), groups)) {
                final long groupId = getGroupId();
                groupAdapter = new FilterableArrayAdapter<>(rootView.getContext(), android.R.layout.simple_spinner_item, groups,
                        new FilterableArrayAdapter.ItemConverter<Entry>() {
                            @Override
                            public String convert(Entry item) {
                                return item.getUrl();
                            }
                        });
                groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                groupSpinner.setAdapter(groupAdapter);

                int selectedGroup = 0;
                for (int i = 0; i < groups.size(); i++) {
                    if (groupId == groups.get(i).getId()) {
                        selectedGroup = i;
                        break;
                    }
                }

                groupSpinner.setSelection(selectedGroup);
            }
        }


        public String getAddress() {
            // getText is passed through StringUtils.toStringSafe, and the same helper is used for
            // the title.
            return StringUtils.toStringSafe(addressView.getText());
        }

        public void saveState(Bundle bundle) {
            if (bundle != null) {
                bundle.putString("STATE_FEED_TITLE", getTitle());
                bundle.putString("STATE_FEED_ADDRESS", getAddress());
                bundle.putLong("GROUP_ID", getGroupId());
                bundle.putBoolean("STATE_FEED_FULL", isFullText());
                bundle.putStringArray("POSSIBLE_FEEDS", getPossibleFeedAddresses());
                bundle.putInt("POSSIBLE_FEEDS_POSITION", feedsList.getFirstVisiblePosition());
                bundle.putBoolean("LOAD_COMPLETE", loadComplete);
            }
        }

        public String getTitle() {
            return StringUtils.toStringSafe(titleView.getText());
        }

        public boolean isFullText() {
            return fullTextBox.isChecked();
        }

        public long getGroupId() {
            // Before groups load, this returns the restored or channel group id; afterwards, the
            // id of the spinner's selected entry.
            return groupAdapter == null ? groupId : groupAdapter.getItems().get(groupSpinner.getSelectedItemPosition()).getId();
        }

        public List<Entry> getFeeds() {
            // Empty when no candidate list has been shown yet.
            return feedAdapter == null
                    ? Collections.<Entry>emptyList() : feedAdapter.getSelectedFeeds();
        }

        @Override
        public void onEnabled() {
            setLoading(true);
        }

        @Override
        public void onDisabled() {
            setLoading(false);
        }

    }

    /**
     * Chains two loaders. Id 1 reads the edited feed from feedUri, and its completion starts id 2,
     * which reads the groups. Results are cached in fields for the view to read.
     */
    final class FeedLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        private final Uri feedUri;

        private Entry channel;
        private List<Entry> groups;
        private Pair<String, List<Entry>> possibleFeeds;

        public FeedLoaderCallbacks(final Uri feedUri) {
            this.feedUri = feedUri;
        }

        private void readChannel(Cursor cursor) {
            if (cursor != null && cursor.moveToFirst()) {
                // The title column goes into the entry's url and channel_link into its link.
                // fulltext 1 means true. channel_parent is parsed from a string, and null or
                // non-numeric gives 0, meaning no group.
                channel = (Entry) getModelBuilders().createEntryBuilder()
                        .withId(cursor.getLong(cursor.getColumnIndex("_id")))
                        .withUrl(cursor.getString(cursor.getColumnIndex("channel_title")))
                        .withLink(cursor.getString(cursor.getColumnIndex("channel_link")))
                        .withFullText(cursor.getInt(cursor.getColumnIndex("fulltext")) == 1)
                        .withParentId(NumberUtils.parseLongOrDefault(cursor.getString(cursor.getColumnIndex("channel_parent")), 0L))
                        .get();
            } else {
                // A null or empty cursor leaves no channel, and the form behaves as for adding.
                channel = null;
            }
        }

        private void readGroups(Cursor cursor) {
            Entry.EntryBuilder entryBuilder = getModelBuilders().createEntryBuilder();
            ArrayList<Entry> groups = new ArrayList<>();
            // The uncategorized entry with id 0 always comes first, so the list is never empty and
            // group 0 maps to spinner position 0.
            groups.add((Entry) entryBuilder.withId(0L).withUrl(getContext().getString(R.string.uncategorized)).get());

            if (cursor != null && cursor.moveToFirst()) {
                // Capacity is rows + 1 for the uncategorized entry. The builder is reset before
                // each row so no field leaks from the previous one.
                groups.ensureCapacity(cursor.getCount() + 1);
                do {
                    entryBuilder.reset();

                    groups.add((Entry) entryBuilder
                            .withId(cursor.getLong(cursor.getColumnIndex("_id")))
                            .withUrl(cursor.getString(cursor.getColumnIndex("channel_title")))
                            .get()
                    );
                } while (cursor.moveToNext());
            }
            this.groups = groups;
        }

        public void loadData() {
            loadingState.enable();

            // Load the edited feed first when there is one, otherwise go straight to the groups
            getLoaderManager().initLoader(feedUri != null ? 1 : 2,
                    FeedEditFragment.this.getArguments(), this);
        }

        public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
            if (loader.getId() == 1) {
                readChannel(cursor);
                if (editView != null) {
                    editView.fillFields(getChannel());
                }
                // Only after the channel is read are the groups loaded, so showPossibleFeeds in
                // the id 2 branch sees the final channel.
                getLoaderManager().initLoader(2, getArguments(), this);
            } else if (loader.getId() == 2) {
                feedLoader.readGroups(cursor);
                if (editView != null) {
                    editView.showGroups(getGroups());
                    editView.showPossibleFeeds(getChannel(), getPossibleFeeds());
                }
                // A running task owns the loading state, so the groups finishing does not unlock
                // the form while a save or search is in flight.
                if (addTask == null) {
                    loadingState.disable();
                }
            }
        }

        public void setPossibleFeeds(Pair<String, List<Entry>> possibleFeeds) {
            this.possibleFeeds = possibleFeeds;
        }

        public Entry getChannel() {
            return channel;
        }

        public List<Entry> getGroups() {
            return groups == null ? Collections.<Entry>emptyList() : groups;
        }

        public Pair<String, List<Entry>> getPossibleFeeds() {
            return possibleFeeds;
        }

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // Id 1 queries feedUri for all columns. Id 2 queries the groups URI ordered by
            // channel_order ascending. Any other id yields null.
            return id == 1 ? new CursorLoader(getContext(), feedUri,
                        null, null, null, null)
                    : (id == 2
                        ? new CursorLoader(getContext(), NewsUris.getGroupsUri(true),  null, null, null, "channel_order ASC")
                        : null);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            onCursorLoaded((Loader<Cursor>) loader, (Cursor) data);
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Drops cached data from the released cursors: readChannel with null sets channel to
            // null, and readGroups with null leaves only the uncategorized entry.
            if(loader.getId() == 1) {
                feedLoader.readChannel((Cursor) null);
            } else if(loader.getId() == 2) {
                feedLoader.readGroups(null);
            }
        }
    }

    /**
     * A static class holding the application context, so it keeps no hidden reference to the
     * fragment or activity; the owner is set only through attach. A result that arrives with no
     * owner is stored until one attaches.
     */
    static final class AddFeedTask extends AsyncTask {

        private volatile FeedEditFragment owner;
        private volatile LoadResult result = null;

        private String address;
        private List<Entry> feeds;
        private String title;
        private long parentId;
        private boolean fullText;
        private Context context;

        public AddFeedTask(Context context, String address, List<Entry> feeds, String title, long parentId, boolean fullText) {
            this.context = context.getApplicationContext();
            this.address = address;
            this.feeds = feeds;
            this.title = title;
            this.parentId = parentId;
            this.fullText = fullText;
        }

        /**
         * The title is written only when non-blank. channel_error is set to pending for a new feed
         * or a changed link. Order is written only for a new feed or a group change, and a
         * negative order means the next free one. Group 0 is stored as NULL.
         */
        private long saveChannel(Entry oldFeed, final String address, final String image, long order) {
            ContentValues values = new ContentValues();
            if (!StringUtils.isBlank(title)) {
                values.put("channel_title", title);
            }
            values.put("channel_link", address);
            if (oldFeed == null || !oldFeed.getLink().equals(address)) {
                values.put("channel_error", Entry.EntryState.PENDING.getCode());
            }
            values.put("fulltext", fullText ? 1 : 0);
            if (oldFeed == null || (oldFeed.getParentId() != this.parentId)) {
                values.put("channel_order", order < 0 ? nextChannelOrder() : order);
            }
            if (this.parentId == 0L) {
                values.putNull("channel_parent");
            } else {
                values.put("channel_parent", this.parentId);
            }
            if (!StringUtils.isBlank(image)) {
                values.put("channel_image", image);
            }

            long id;
            if (oldFeed == null) {
                Uri uri = context.getContentResolver().insert(NewsUris.getFeedsUri(), values);
                // For an insert, the new id is the last path segment of the returned URI; a null
                // URI gives 0, read as a failed save.
                id = uri == null ? 0L : Long.parseLong(uri.getLastPathSegment());
            } else {
                // An update gives a row count, so the edited feed's own id is returned; no row
                // updated gives 0, a failed save.
                id = context.getContentResolver()
                        .update(NewsUris.getFeedUri(oldFeed.getId()), values, null, null) > 0 ? oldFeed.getId() : 0L;
            }
            return id;
        }

        /**
         * Returns the highest channel_order within the same parent plus one, or 0 when that parent
         * has no feeds.
         */
        private Long nextChannelOrder() {
            // The query gets a limit of 1 and sorts descending by order, so the first row holds
            // the current maximum within this feed's parent.
            Cursor cursor = context.getContentResolver().query(NewsUris.getFeedsUri().buildUpon().appendQueryParameter("limit", "1").build(), new String[]{"channel_order"},
                    parentId == 0L
                            ? "channel_parent is NULL" : "channel_parent = " + parentId, null, "channel_order DESC");

            long result = 0L;

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(cursor.getColumnIndex("channel_order")) + 1L;
                }
                cursor.close();
            }

            return result;
        }

        /**
         * Lowercases the whole id and strips a leading "feed/", so "feed/abc" becomes "abc".
         */
        private String normalizeAddress(final String address) {
            String result = address.toLowerCase();
            if (result.startsWith("feed/")) {
                result = result.substring("feed/".length());
            }
            return result;
        }

        /**
         * getString throws for a missing key; any exception gives null. HTML values are reduced to
         * plain text.
         */
        private String readJsonString(final JSONObject item, final String key, final boolean isHTML) {
            String result;
            try {
                result = item.getString(key);
                if (!StringUtils.isBlank(result) && isHTML) {
                    result = Html.fromHtml(result).toString();
                }
            } catch (Exception e) {
                result = null;
            }
            return result;
        }

        /**
         * Drops feeds whose link already exists, compared without case. Links go into a map, so
         * duplicates make one placeholder each. For example, three distinct links give "?,?,?". If
         * no row matches, the original list is returned unchanged.
         */
        private List<Entry> filterNewChannels(List<Entry> feeds) {
            Map<String, Entry> feedsMap = new HashMap<>();
            for (Entry item : feeds) {
                feedsMap.put(item.getLink(), item);
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < feedsMap.keySet().size(); i++) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("?");
            }

            Cursor cursor = context.getContentResolver().query(NewsUris.getFeedsUri(),
                    new String[]{"channel_link"},
                    "channel_link IN (" + sb + ") COLLATE NOCASE",
                    feedsMap.keySet().toArray(new String[feedsMap.keySet().size()]),
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    List<Entry> existElements = new ArrayList<>(cursor.getCount());
                    final int linkIndex = cursor.getColumnIndex("channel_link");
                    do {
                        // Each returned link is mapped back to its entry, and removeAll then drops
                        // those entries from a copy of the list.
                        existElements.add(feedsMap.get(cursor.getString(linkIndex)));
                    } while (cursor.moveToNext());

                    List<Entry> newFeeds = new ArrayList<>(feeds);
                    newFeeds.removeAll(existElements);
                    feeds = newFeeds;
                }
                cursor.close();
            }
            return feeds;
        }

        /**
         * Available when no feed has this link (ignoring case), or when the first match is the
         * channel being edited. For example, editing feed 5 and keeping its own link is allowed. A
         * null cursor counts as available.
         */
        private boolean isAddressAvailable(final Entry channel, final String address) {
            Cursor cursor = context.getContentResolver().query(NewsUris.getFeedsUri(),
                    new String[]{"_id"},
                    "channel_link = ? COLLATE NOCASE",
                    new String[]{address}, null);

            if (cursor != null) {
                boolean result = true;
                if (cursor.moveToFirst()) {
                    result = channel != null && channel.getId() == cursor.getLong(cursor.getColumnIndex("_id"));
                }
                cursor.close();
                return result;
            }
            return true;
        }

        /**
         * Handles three cases. When editing with chosen feeds, the first feed replaces the
         * channel's link and image. When adding chosen feeds, it inserts those not yet stored.
         * When only an address is given, it saves the address or searches remotely for it.
         */
        protected LoadResult addFeed(Entry... params) {
            LoadResult oldResult = null;
            Entry channel = params == null || params.length <= 0 ? null : params[0];

            if (!CollectionUtils.isEmpty(feeds)) {
                if (channel != null) {
                    Entry feed = CollectionUtils.first(feeds);
                    oldResult = feed != null && isAddressAvailable(channel, feed.getLink())
                            ? new LoadResult().withState(LoadResult.CODE_SUCCESS).withFeedId(saveChannel(channel, feed.getLink(), feed.getImage(), -1L))
                            : new LoadResult().withState(LoadResult.CODE_ERROR_FEED_EXISTS);
                } else {
                    List<Entry> newFeeds = filterNewChannels(feeds);
                    if (CollectionUtils.isEmpty(newFeeds)) {
                        oldResult = new LoadResult().withState(LoadResult.CODE_ERROR_ALL_FEEDS_EXISTS);
                    } else {
                        // New feeds get consecutive orders from the next free one. For example, a
                        // next order of 4 and three new feeds gives 4, 5 and 6. The id of the last
                        // insert is reported.
                        long order = nextChannelOrder();
                        long id = 0L;
                        for (Entry feed : newFeeds) {
                            id = saveChannel(null, feed.getLink(), feed.getImage(), order++);
                        }
                        oldResult = new LoadResult().withState(LoadResult.CODE_SUCCESS).withFeedId(id);
                    }
                }
            } else {
                boolean isCloudSearch = NewsApplication.getInstance(context).getBilling().isCloudSearchEnabled();
                String normalAddress = HttpUtils.normalizeUrl(address);
                // isNormal means normalizeUrl left the text unchanged.
                boolean isNormal = ObjectUtils.equal(normalAddress, address);
                if (isNormal || !isCloudSearch) {
                    // A URL is saved after the availability check. Text that is not a URL, with
                    // cloud search off, ends with the network-unavailable code.
                    oldResult = isNormal || HttpUtils.isUrl(address)
                            ? (isAddressAvailable(channel, normalAddress) ? new LoadResult().withState(LoadResult.CODE_SUCCESS).withFeedId(saveChannel(channel, normalAddress, null, -1L))
                            : new LoadResult().withState(LoadResult.CODE_ERROR_FEED_EXISTS))
                            : new LoadResult().withState(LoadResult.CODE_ERROR_NET_UNAVAILABLE);
                } else {
                    try {
                        String encodedAddress = URLEncoder.encode(address, "UTF-8");
                        // Asks the remote search for up to 20 feeds matching the encoded phrase.
                        String response = HttpUtils.fetchString("http://cloud.feedly.com" + "/v3/search/feeds?n=20&q=" + encodedAddress);
                        // After cancellation this returns with oldResult still null; notifyOwner
                        // also refuses cancelled tasks, so nothing is delivered.
                        if (!isCancelled()) {
                            JSONArray cloudFeedsArray = new JSONObject(response).getJSONArray("results");
                            List<Entry> cloudFeeds = new ArrayList<>(cloudFeedsArray.length());
                            Entry.EntryBuilder entryBuilder = NewsApplication.getInstance(context).getModelBuilders().createEntryBuilder();

                            for (int i = 0; i < cloudFeedsArray.length(); i++) {
                                if (isCancelled()) {
                                    return oldResult;
                                }
                                JSONObject item = (JSONObject) cloudFeedsArray.get(i);
                                String feedId = item.get("feedId").toString();
                                if (!StringUtils.isBlank(feedId)) {
                                    // Entries with a blank feedId are skipped, and the builder is
                                    // reset only after an entry is built.
                                    cloudFeeds.add((Entry) entryBuilder
                                            .withLink(normalizeAddress(feedId))
                                            .withUrl(readJsonString(item, "title", true))
                                            .withImage(readJsonString(item, "iconUrl", false))
                                            .get());

                                    entryBuilder.reset();
                                }
                            }
                            // Always appends one extra candidate built from the phrase itself: a
                            // news-search RSS query in the device language, labelled with the
                            // general news hint.
                            cloudFeeds.add((Entry) entryBuilder
                                    .withUrl(address)
                                    .withLink("http://news.google.com/news?hl=" + Locale.getDefault().getLanguage() + "&output=rss&q=" +
                                            encodedAddress + "&cf=all&num=30")
                                    .withTitle(context.getResources().getString(R.string.general_news_hint))
                                    .withImage("https://www.google.ru/favicon.ico")
                                    .get());

                            ((ArrayList) cloudFeeds).trimToSize();
                            // Candidates are keyed by the raw typed address, which the done
                            // handler compares with the current text to decide between saving and
                            // searching again.
                            oldResult = new LoadResult().withState(LoadResult.CODE_SUCCESS).withFeeds(new Pair<>(address, cloudFeeds));
                        }
                    } catch (Exception e) {
                        // Any failure in encoding, fetching or JSON parsing ends as the
                        // undefined-feed code.
                        oldResult = new LoadResult().withState(LoadResult.CODE_ERROR_FEED_UNDEFINED);
                    }
                }
            }
            return oldResult;
        }

        /**
         * Returns this for chaining, and delivers a stored result at once when the new owner is
         * non-null.
         */
        public AddFeedTask attach(final FeedEditFragment owner) {
            this.owner = owner;
            notifyOwner();
            return this;
        }

        /**
         * Runs on the main thread via onPostExecute. The result is kept so a later attach can
         * still deliver it.
         */
        protected void setTaskResult(LoadResult result) {
            this.result = result;
            notifyOwner();
        }

        private void notifyOwner() {
            // Delivers only with an owner, a result and no cancellation; cancelTask detaches and
            // cancels, so a handled task never reports twice.
            if (owner != null && result != null && !isCancelled()) {
                owner.handleTaskResult(result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return addFeed((Entry[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            setTaskResult((LoadResult) o);
        }
    }

    /**
     * Carries a state code plus, on success, either search candidates or a saved feed id;
     * handleTaskResult tells them apart by which one is set.
     */
    static final class LoadResult {

        public static final int CODE_SUCCESS = 1;
        public static final int CODE_ERROR_FEED_EXISTS = 2;
        public static final int CODE_ERROR_NET_UNAVAILABLE = 3;
        public static final int CODE_ERROR_FEED_UNDEFINED = 4;
        public static final int CODE_ERROR_ALL_FEEDS_EXISTS = 5;

        private int state;
        private Pair<String, List<Entry>> feeds = null;
        private long feedId = 0L;

        private LoadResult() {
            // Defaults to success; callers always set the state through withState.
            state = CODE_SUCCESS;
        }

        public int getState() {
            return state;
        }

        public LoadResult withState(int state) {
            this.state = state;
            return this;
        }

        public LoadResult withFeedId(long feedId) {
            this.feedId = feedId;
            return this;
        }

        public LoadResult withFeeds(Pair<String, List<Entry>> feeds) {
            this.feeds = feeds;
            return this;
        }

        public Pair<String, List<Entry>> getFeeds() {
            return feeds;
        }

        public long getFeedId() {
            return feedId;
        }
    }
}
