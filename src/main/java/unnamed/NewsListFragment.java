/*
 * Shows a paged, searchable list of news for one content URI, with pull-to-refresh, per-item
 * context actions, a multi-select mode for bulk actions, and a toolbar spinner that switches
 * between unread-only and all news. The tags loader starts in onCreate. Each time it delivers, it
 * hands the tags to the adapter and restarts the news loader, whose URI limit is page ×
 * itemsPerPage. NewsListViews holds the scroll and paging state and takes each news cursor. Sync,
 * preference and cache listeners are attached in onResume and detached in onPause.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirero.news.R;
import com.mirero.news.presentation.activity.impl.HomeActivity;
import com.mirero.news.presentation.activity.impl.IntroActivity;
import com.mirero.utils.presentation.adapter.CursorMultiChoiceAdapter;
import com.mirero.utils.presentation.gesture.SwipeRefreshLayoutWithEmpty;
import com.mirero.utils.presentation.view.ContextMenuRecyclerView;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NewsListFragment extends NetworkAwareFragment implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener, ArticleController.Listener {

    /**
     * Holds the views inflated by one onCreateView call, plus the list's scroll and paging state.
     * The fragment replaces this object on every onCreateView. Its loadingMore, savedTop and
     * scrollPosition fields link the scroll listener built in bindAdapter to the cursor updates
     * that arrive through onCursorUpdated.
     */
    class NewsListViews {
        public final View rootView;

        public final SwipeRefreshLayoutWithEmpty refreshLayout;

        public final ContextMenuRecyclerView recyclerView;
        public final View emptyView;

        public final FloatingActionButton fab;

        /**
         * Made visible in onResume only on a first open while the first_instruction preference is
         * still true. It is hidden again as soon as choice mode starts.
         */
        private final View instructionView;

        /**
         * Created once per NewsListViews and reused by every bindAdapter call, so rebinding after
         * a view-mode change keeps the same animator on the list.
         */
        private SwipeDismissItemAnimator itemAnimator;

        /**
         * The current listener and managers are kept so that the next bindAdapter call can remove
         * or release them before attaching new ones. Without that, each view-mode change would
         * stack another scroll listener and swipe handler on the same RecyclerView.
         */
        private RecyclerView.OnScrollListener scrollListener;
        private RecyclerViewSwipeManager swipeManager;
        private RecyclerViewTouchActionGuardManager touchActionGuardManager;

        /**
         * True from the moment onScrolled requests the next page until onCursorUpdated receives
         * the next news cursor. It prevents a second page request, and a FAB refresh, while a page
         * is still loading.
         */
        private boolean loadingMore = false;
        /**
         * False until the first non-null news cursor arrives. That first cursor restores
         * scrollPosition; later cursors use savedTop instead.
         */
        private boolean firstLoadDone = false;
        /**
         * The adapter position of the first visible row, updated on every scroll. It is written to
         * the saved state and read back by the constructor, so the list reopens at the same row.
         */
        private int scrollPosition = 0;
        /**
         * -1 means no offset is pending. Any other value is a pixel top that the next non-null
         * cursor applies to position 0 once, and then resets to -1.
         */
        private int savedTop = -1;

        public NewsListViews(View view, Bundle savedState) {
            rootView = view;

            refreshLayout = view.findViewById(R.id.refresh);
            recyclerView = view.findViewById(R.id.channel_news);
            emptyView = view.findViewById(android.R.id.empty);
            fab = view.findViewById(R.id.fab_delete);
            instructionView = view.findViewById(R.id.instruction);

            // The delete FAB hands the current list URI to the host's onRemoveRead. dataUri is
            // read at click time, so the URI in use when tapped is the one sent, not the one at
            // construction.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRemoveRead(dataUri);
                }
            });

            // Long presses on the list then go through onCreateContextMenu. That method reacts
            // only when the view id is R.id.channel_news and no selection is active.
            registerForContextMenu(recyclerView);

            // On recreation the first visible position comes back from the key written by
            // saveState. Without saved state the list starts at position 0.
            if (savedState != null) {
                scrollPosition = savedState.getInt(STATE_ITEM_VIEW_POSITION, scrollPosition);
            }

            itemAnimator = new SwipeDismissItemAnimator();
            // Turns off change animations, so an item whose data changes, for example one just
            // marked read, is rebound in place rather than cross-faded.
            itemAnimator.setSupportsChangeAnimations(false);

            // Nothing is attached yet. bindAdapter creates these on its first call and replaces
            // them on later calls.
            scrollListener = null;
            swipeManager = null;
            touchActionGuardManager = null;
        }

        /**
         * Can be called again on the same views, as setViewMode does when the view mode changes.
         * Each call builds a new layout manager, replaces the scroll listener and FAB behaviour,
         * and scrolls back to the last recorded first visible position.
         */
        public NewsListViews bindAdapter(final NewsListAdapter adapter) {
            RecyclerView.LayoutManager layoutManager;

            int imageHeight = -1;

            StaggeredGridLayoutManager staggered = null;
            LinearLayoutManager linear = null;

            // Card mode picks a column count from the device class and orientation. Large tablet:
            // 3 columns in landscape, 2 in portrait. Tablet: 2 in landscape, 1 in portrait. Any
            // other device: 1 column.
            if (ViewModePreference.ViewMode.CARD.equals(adapter.getViewMode())) {
                boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

                int colNumber;
                if (ScreenUtils.isLargeTablet(getContext())) {
                    colNumber = (landscape ? 3 : 2);
                } else if (ScreenUtils.isTablet(getContext())) {
                    colNumber = (landscape ? 2 : 1);
                } else {
                    colNumber = 1;
                }

                layoutManager = staggered = new StaggeredGridLayoutManager(colNumber, StaggeredGridLayoutManager.VERTICAL);
            } else if (ViewModePreference.ViewMode.GRID.equals(adapter.getViewMode())) {
                // Grid mode derives its span count from the screen width in dp. On a tablet at 800
                // dp, 800 - 290 = 510, and 510 / 180 = 2 spans, each 255 dp wide. On a phone at
                // 360 dp, 360 / 180 = 2 spans of 180 dp.
                int screenWidth = ScreenUtils.getScreenSizeDp(getContext()).getFirst();

                if (ScreenUtils.isTablet(getContext()) && screenWidth >= 700) {
                    screenWidth -= 290;
                }

                int spanCount = screenWidth / 180;
                // Any width below 180 dp gives 0 spans from the integer division, so the count is
                // raised to 1 to keep the layout manager valid.
                if (spanCount <= 0) {
                    spanCount = 1;
                }

                // The image height is fixed from the width of one span. Card and list modes leave
                // it at -1.
                imageHeight = DimenUtils.computeImageHeight(screenWidth / spanCount);

                layoutManager = staggered = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
            } else {
                layoutManager = linear = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            }

            // The height computed above, or -1 for card and list modes, is passed to the adapter
            // on every bind. This clears any grid height left over from an earlier mode.
            newsAdapter.setFixedImageHeight(imageHeight);

            // The previous swipe manager is released before a new one is made, so a rebind does
            // not leave two managers attached to the same RecyclerView.
            if (swipeManager != null) {
                swipeManager.release();
            }

            swipeManager = new RecyclerViewSwipeManager();

            recyclerView.setLayoutManager(layoutManager);
            // The RecyclerView receives the swipe manager's wrapper around the adapter. The
            // manager is attached only after the layout manager and the wrapped adapter are in
            // place.
            recyclerView.setAdapter(swipeManager.createWrappedAdapter(adapter));

            swipeManager.attachRecyclerView(recyclerView);

            recyclerView.setItemAnimator(itemAnimator);

            // Like the swipe manager, the old touch guard is released first so that only one guard
            // is ever attached.
            if (touchActionGuardManager != null) {
                touchActionGuardManager.release();
            }

            touchActionGuardManager = new RecyclerViewTouchActionGuardManager();
            // While an item animation is running, vertical scroll gestures are intercepted, so the
            // list does not scroll in the middle of an animation.
            touchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
            touchActionGuardManager.setEnabled(true);
            touchActionGuardManager.attachRecyclerView(recyclerView);

            // The FAB appears only when the adapter reports a tag hint and no selection is active.
            // Otherwise it is hidden from the start of the bind.
            if (adapter.shouldShowTagHint() && !choiceCallback.isSelectionActive()) {
                fab.show();
            } else {
                fab.hide();
            }

            final StaggeredGridLayoutManager staggeredLayoutManager = staggered;
            final LinearLayoutManager linearLayoutManager = linear;

            // The refresh layout consults this callback. It answers true whenever a selection is
            // active, true when the first attached child's top is not 0, and false when there is
            // no child at all.
            refreshLayout.setOnChildScrollUpListener(new SwipeRefreshLayoutWithEmpty.OnChildScrollUpListener() {
                @Override
                public boolean canChildScrollUp() {
                    View view = null;

                    if (staggeredLayoutManager != null) {
                        view = staggeredLayoutManager.getChildAt(0);
                    } else {
                        view = linearLayoutManager.getChildAt(0);
                    }

                    return (view != null && view.getTop() != 0) || choiceCallback.isSelectionActive();
                }
            });

            // Only one scroll listener is active at a time: the one from the previous bind is
            // removed before the new one is added.
            if (scrollListener != null) {
                recyclerView.removeOnScrollListener(scrollListener);
            }

            scrollListener = new RecyclerView.OnScrollListener() {
                // With a staggered grid, each span reports its own first visible position, and the
                // smallest is taken. Spans reporting [4, 3] give 3. With a linear layout the value
                // comes straight from the manager. -1 means nothing is visible.
                private int firstVisiblePosition() {
                    int firstVisibleItemPosition = -1;

                    if (staggeredLayoutManager != null) {
                        int[] items = staggeredLayoutManager.findFirstVisibleItemPositions(null);

                        firstVisibleItemPosition = items[0];
                        for (int item : items) {
                            if (item < firstVisibleItemPosition) {
                                firstVisibleItemPosition = item;
                            }
                        }
                    } else {
                        firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    }

                    return firstVisibleItemPosition;
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // Scroll-read runs only when the preference is on, no selection is active, and
                    // scrolling has just settled. Every row above the first visible one counts as
                    // read.
                    if (scrollingRead && !choiceCallback.isSelectionActive() && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        Set<String> readId = new HashSet<String>();

                        int firstVisibleItemPosition = firstVisiblePosition();

                        long id = 0;
                        // Collects the ids of positions 0 to first - 1 and skips id 0. With the
                        // first visible row at 5, the ids of rows 0 to 4 go into one update that
                        // only touches rows where news_read is still 0.
                        for (int i = 0; i < firstVisibleItemPosition; i++) {
                            id = newsAdapter.getItemId(i);

                            if (id != 0) {
                                readId.add(Long.toString(id));
                            }
                        }

                        if (!CollectionUtils.isEmpty(readId)) {
                            NewsRepository dataManager = getNewsRepository();

                            if (dataManager != null) {
                                dataManager.setNewsReadAsync(dataUri, true, "news_read = 0 AND _id IN (" + CollectionUtils.join(readId, ",") + ")");

                                // Remember the offset of the first visible item in unread-only mode
                                if (unreadOnly) {
                                    // In unread-only mode the rows just marked read drop out of
                                    // the next cursor. Keeping the current top of the first
                                    // visible view lets onCursorUpdated place the list at the same
                                    // pixel offset when the shorter list arrives.
                                    View firstVisibleView = (staggeredLayoutManager != null ? staggeredLayoutManager : linearLayoutManager).findViewByPosition(firstVisibleItemPosition);

                                    if (firstVisibleView != null) {
                                        savedTop = firstVisibleView.getTop();
                                    } else {
                                        savedTop = -1;
                                    }
                                } else {
                                    savedTop = -1;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // -1 means no row is visible, for example when the list is empty. In that case
                    // neither the saved position nor the paging check is touched.
                    int firstVisiblePosition = firstVisiblePosition();
                    if (firstVisiblePosition != -1) {
                        scrollPosition = firstVisiblePosition;
                        int lastVisibleItemPosition = -1;
                        int totalItemCount = 0;

                        if (staggeredLayoutManager != null) {
                            int[] items = staggeredLayoutManager.findLastVisibleItemPositions(null);
                            // For a staggered grid, the first span's last visible position stands
                            // in for the whole grid. The item count comes from the layout manager,
                            // so it includes every loaded row.
                            lastVisibleItemPosition = items[0];
                            totalItemCount = staggeredLayoutManager.getItemCount();
                        } else {
                            lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                            totalItemCount = linearLayoutManager.getItemCount();
                        }

                        // Loads the next page once the last visible row is within a quarter page
                        // of the end. Example with 25 per page and 25 rows loaded: 25 - 25/4 = 19,
                        // so reaching position 19 moves to page 2 and restarts the loader with
                        // limit 50. loadingMore blocks further requests until onCursorUpdated
                        // clears it. No request is made while getTotalNewsCount() equals the item count.
                        if (!loadingMore &&
                                lastVisibleItemPosition != -1 &&
                                newsAdapter.getTotalNewsCount() != totalItemCount &&
                                lastVisibleItemPosition >= totalItemCount - itemsPerPage / 4) {
                            loadingMore = true;
                            page++;
                            getLoaderManager().restartLoader(NEWS_ITEMS_LOADER_ID, null, NewsListFragment.this);
                        }
                    }
                }
            };

            recyclerView.addOnScrollListener(scrollListener);

            // The FAB's CoordinatorLayout behaviour is replaced on each bind. It hides the button
            // when the list scrolls down and shows it again when the list scrolls up.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();

            layoutParams.setBehavior(new FloatingActionButton.Behavior() {
                @Override
                public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
                    super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

                    // A positive dyConsumed means the content moved down the list, so a visible
                    // FAB is hidden.
                    if (dyConsumed > 0) {
                        if (child.getVisibility() == View.VISIBLE) {
                            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                                @Override
                                public void onHidden(FloatingActionButton fab) {
                                    // CoordinatorLayout skips the behaviours of GONE children when
                                    // it dispatches nested scrolls. Marking the FAB INVISIBLE once
                                    // hidden keeps this behaviour receiving scroll events, so the
                                    // show branch below stays reachable.
                                    super.onHidden(NewsListViews.this.fab);

                                    NewsListViews.this.fab.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    } else if (dyConsumed < 0) {
                        // Scrolling back up shows the FAB again only under the same conditions
                        // bindAdapter uses: no active selection, and the adapter still reports a
                        // tag hint.
                        if (child.getVisibility() != View.VISIBLE &&
                                !choiceCallback.isSelectionActive() &&
                                newsAdapter.shouldShowTagHint()) {
                            NewsListViews.this.fab.show();
                        }
                    }
                }

                @Override
                public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
                    // Only vertical nested scrolls are tracked. Horizontal gestures, such as item
                    // swipes, never reach onNestedScroll.
                    return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
                }
            });

            // After a rebind, the list returns to the last recorded first visible row. This keeps
            // the place in the list when the view mode changes.
            recyclerView.scrollToPosition(scrollPosition);
            fab.requestLayout();

            return this;
        }

        /**
         * Setting 0 makes the next non-null cursor put position 0 flush at the top. up_as_read
         * calls this in unread-only mode, where the rows it marks read vanish from the list.
         */
        public void resetScroll() {
            savedTop = 0;
        }

        /**
         * Receives every news cursor, and the null on loader reset. The flag is read before it is
         * cleared, so this cursor still counts as a page load for the FAB step while any new
         * scroll can request the next page.
         */
        public void onCursorUpdated(Cursor cursor, NewsListAdapter newsAdapter) {
            boolean isLoadingMore = loadingMore;
            loadingMore = false;

            newsAdapter.swapCursor(cursor);

            // The FAB visibility is recomputed only for loads that are not paging loads. Loading
            // more rows while the user scrolls down therefore never brings a hidden FAB back.
            if (!isLoadingMore) {
                if (!choiceCallback.isSelectionActive() && newsAdapter.shouldShowTagHint()) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }

            if (cursor != null) {
                // The first non-null cursor restores the position read in the constructor. A later
                // cursor applies savedTop once when it is not -1, then resets it, so following
                // cursors leave the scroll alone until scroll-read or resetScroll sets it again.
                if (!firstLoadDone) {
                    recyclerView.scrollToPosition(scrollPosition);
                    firstLoadDone = true;
                } else if (savedTop != -1) { // Apply offset
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                    if (layoutManager instanceof StaggeredGridLayoutManager) {
                        ((StaggeredGridLayoutManager) layoutManager).scrollToPositionWithOffset(0, savedTop);
                    } else {
                        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(0, savedTop);
                    }
                    savedTop = -1;
                }
            }
        }

        /**
         * Only the first visible position is saved here. The fragment saves page, URI and sort
         * order itself.
         */
        public void saveState(Bundle outState) {
            outState.putInt(STATE_ITEM_VIEW_POSITION, scrollPosition);
        }

        /**
         * Called from onResume; detachAdapter is called from onPause. Between the two, the adapter
         * reports actions to the host listener and controls this layout's empty view.
         */
        public void attachAdapter(NewsListAdapter newsAdapter) {
            newsAdapter.setActionListener(listener).setEmptyView(emptyView);
        }

        public void detachAdapter(NewsListAdapter newsAdapter) {
            newsAdapter.setActionListener((TopicActionListener) null).setEmptyView((View) null);
        }
    }

    /**
     * Connects the adapter's multi-select mode to the fragment. It turns the checked rows into an
     * SQL selection for bulk repository calls, builds the selection-mode options menu, and
     * restyles the toolbar when the mode starts and ends.
     */
    class MultiChoiceCallback implements CursorMultiChoiceAdapter.SelectionListener {

        /**
         * Reads allChecked and the checked ids before ending the choice mode. Example with ids {3,
         * 7}: if all are checked, the ids are exclusions, giving "_id NOT IN (3,7) AND
         * news_delete_ts is null"; otherwise "_id IN (3,7)". All checked with no ids matches every
         * row not deleted. No ids and not all checked gives null.
         */
        private String buildSelectionQuery() {
            boolean allChecked = newsAdapter.isAllChecked();
            Set<Long> checkedIds = newsAdapter.getCheckedIds();

            // Each call ends the selection, so every bulk action leaves choice mode whether or not
            // it produces a selection.
            newsAdapter.endChoiceMode();

            String selection = null;

            if (CollectionUtils.isEmpty(checkedIds)) {
                if (allChecked) {
                    selection = "news_delete_ts is null";
                }
            } else {
                if (allChecked) {
                    selection = "_id NOT IN (" + CollectionUtils.join(checkedIds, ",") + ") AND news_delete_ts is null";
                } else {
                    selection = "_id IN (" + CollectionUtils.join(checkedIds, ",") + ")";
                }
            }

            return selection;
        }

        /**
         * Ends choice mode once the adapter reports that the selection is inactive and no ids
         * remain, for example after the last checked row is unchecked.
         */
        @Override
        public void onSelectionChanged(boolean selectionActive, Set<Long> newsIds) {
            if (!selectionActive && CollectionUtils.isEmpty(newsIds)) {
                newsAdapter.endChoiceMode();
            }
        }

        public boolean isSelectionActive() {
            return newsAdapter.isChoiceMode();
        }

        /**
         * Returns true only when a choice mode was actually ended. The fragment's onUpPressed,
         * onBackPressed and clearSelection rely on this, ending the selection as they
         * answer.
         */
        public boolean clearSelection() {
            boolean cleared = false;

            if (newsAdapter.isChoiceMode()) {
                newsAdapter.endChoiceMode();

                cleared = true;
            }

            return cleared;
        }

        /**
         * Called from onCreateOptionsMenu while a selection is active. A new action dialog is
         * built on every menu creation. Its listeners read newsAdapter and dataUri when an item is
         * tapped, not when the menu is built.
         */
        public void inflateMenu(final Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.news_multichoice, menu);

            // The third number in each entry is the menu id that onItemSelected switches on. Ids 1
            // and 2 change the selection; ids 3 to 8 act on it.
            final ItemDialog itemDialog = ChoiceDialogs.createDialogWithColor(getHostActivity(), Arrays.asList(
                    new int[]{R.string.select_all, R.drawable.ic_done_all, 1},
                    new int[]{R.string.invert_selection, R.drawable.ic_replay_white_24dp, 2},
                    new int[]{R.string.action_read, R.drawable.ic_unread_white_24dp, 3},
                    new int[]{R.string.action_unread, R.drawable.ic_read_white_24dp, 4},
                    new int[]{R.string.action_favorite, R.drawable.ic_star_white_24dp, 5},
                    new int[]{R.string.action_unfavorite, R.drawable.ic_star_border_white_24dp, 6},
                    new int[]{R.string.action_add_tag, R.drawable.ic_bookmark_white_24dp, 7},
                    new int[]{R.string.action_clear_tag, R.drawable.ic_bookmark_border_white_24dp, 8}
            ), new ChoiceDialogs.ItemSelectListener() {

                // Bulk version of the add-tag dialog used by the context menu. It passes the
                // selection, the matched tag or null, and the typed name to the repository instead
                // of inserting rows directly. Nothing happens if no repository is available.
                private void showAddTagDialog(final String selection) {
                    final List<Tag> tags = newsAdapter.getAllTags();

                    final Uri uri = dataUri;

                    final AlertDialog dialog;

                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_tag_edit, null);

                    final AutoCompleteTextView tagName = dialogView.findViewById(R.id.tag_name);
                    Spinner tagsDropDown = dialogView.findViewById(R.id.tags_spinner);
                    View speech = dialogView.findViewById(R.id.speech);

                    final Context appContext = getContext().getApplicationContext();

                    // When speech input is available, the mic button starts recognition, and the
                    // result is written into the name field through a listener set on the host
                    // activity. The dismiss listener below removes that listener again.
                    if (getHostActivity().isSpeechAvailable()) {
                        final BaseThemedActivity.SpeechResultListener speechListener = new BaseThemedActivity.SpeechResultListener() {
                            @Override
                            public void onSpeechResult(String result) {
                                tagName.setFocusable(false);
                                tagName.setFocusableInTouchMode(false);
                                tagName.setText(result);
                                tagName.setFocusable(true);
                                tagName.setFocusableInTouchMode(true);
                            }
                        };

                        speech.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getHostActivity() != null) {
                                    getHostActivity().startSpeechRecognition();
                                }
                            }
                        });

                        getHostActivity().setSpeechResultListener(speechListener);

                        speech.setVisibility(View.VISIBLE);
                    } else {
                        speech.setVisibility(View.GONE);
                    }

                    FilterableArrayAdapter<Tag> tagsAdapter = new FilterableArrayAdapter<Tag>(getContext(), tags, new FilterableArrayAdapter.ItemConverter<Tag>() {
                        @Override
                        public String convert(Tag item) {
                            return item.getName();
                        }
                    });

                    tagName.setAdapter(tagsAdapter);

                    // Position 0 holds an empty entry, so the spinner's own starting selection
                    // maps to no tag. The real tags follow at positions 1 and up.
                    final List<String> tagNames = new ArrayList<String>(tags.size());
                    tagNames.add("");
                    for (Tag tag : tags) {
                        tagNames.add(tag.getName());
                    }

                    // The closed spinner always shows empty text, so it works as a drop-down
                    // button next to the field. Only the open drop-down rows show the tag names.
                    FilterableArrayAdapter<String> dropDownAdapter = new FilterableArrayAdapter<String>(getContext(), tagNames) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            TextView tv = (TextView) super.getView(position, convertView, parent);
                            tv.setText("");
                            return tv;
                        }
                    };

                    tagsDropDown.setAdapter(dropDownAdapter);

                    tagsDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 is ignored. This covers the spinner's initial selection
                            // callback, so opening the dialog does not overwrite the text field.
                            if (position != 0) {
                                String tag = tagNames.get(position);

                                // Passing false to AutoCompleteTextView.setText skips filtering,
                                // so picking a tag from the spinner does not also open the
                                // suggestion pop-up. The cursor then moves to the end of the name.
                                tagName.setText(tag, false);
                                tagName.setSelection(tag.length());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // The OK button is created with no listener. Its real click handler is
                    // installed in onShow, because getButton returns the button only after the
                    // dialog has been shown.
                    dialog = new AlertDialog.Builder(getHostActivity())
                            .setView(dialogView)
                            .setPositiveButton(R.string.ok, null)
                            .setNegativeButton(R.string.cancel, null)
                            .create();

                    // Replacing the positive button's click listener keeps the dialog open when
                    // the name is blank. With the builder's own listener, the dialog would be
                    // dismissed on every click.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                // Matches on the exact name and accepts only tags whose id is not
                                // 0. Otherwise it returns null, and the repository receives the
                                // typed name with a null tag.
                                private Tag findTagByName(String name) {
                                    for (Tag tag : tags) {
                                        if (name.equals(tag.getName())) {
                                            if (tag.getId() != 0) {
                                                return tag;
                                            }
                                        }
                                    }

                                    return null;
                                }

                                @Override
                                public void onClick(View v) {
                                    NewsRepository dataManager = getNewsRepository();

                                    if (dataManager != null) {
                                        String name = tagName.getText().toString();

                                        if (StringUtils.isBlank(name)) {
                                            DialogUtils.showShortToast(appContext, R.string.tag_name_empty);
                                        } else {
                                            Tag tag = findTagByName(name);

                                            dataManager.addTagToNewsAsync(uri, selection, tag, name);

                                            dialog.dismiss();
                                        }
                                    }
                                }
                            });
                        }
                    });

                    // Clears the speech result listener on the host however the dialog closes, so
                    // a later recognition result is not written into this dialog's field.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            BaseThemedActivity hostActivity = getHostActivity();

                            if (hostActivity != null) {
                                hostActivity.setSpeechResultListener(null);
                            }
                        }
                    });

                    dialog.show();
                }

                // Asks for confirmation, then removes all tags from every row matched by the
                // selection built before the dialog opened.
                private void showRemoveTagDialog(final String selection) {
                    DialogUtils.createAlertDialog(getContext(), R.string.remove_all_tag, R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getNewsRepository().removeNewsTagsAsync(dataUri, selection);
                                }
                            }, R.string.cancel, null, null);
                }

                // Acts only while the adapter is still in choice mode. Ids 1 and 2 change the
                // checked set and keep the mode. Any other id first builds the selection, which
                // ends the mode. A null selection, meaning nothing is checked, skips the action.
                @Override
                public void onItemSelected(int position, long menuId) {
                    if (newsAdapter.isChoiceMode()) {
                        if (menuId == 1) {
                            newsAdapter.checkAll();
                        } else if (menuId == 2) {
                            newsAdapter.invertSelection();
                        } else {
                            String selection = buildSelectionQuery();

                            if (selection != null) {
                                if (menuId == 3) {
                                    getNewsRepository().setNewsReadAsync(dataUri, true, selection);
                                } else if (menuId == 4) {
                                    getNewsRepository().setNewsReadAsync(dataUri, false, selection);
                                } else if (menuId == 5) {
                                    getNewsRepository().setNewsFavoriteAsync(dataUri, true, selection);
                                } else if (menuId == 6) {
                                    getNewsRepository().setNewsFavoriteAsync(dataUri, false, selection);
                                } else if (menuId == 7) {
                                    showAddTagDialog(selection);
                                } else if (menuId == 8) {
                                    showRemoveTagDialog(selection);
                                }
                            }
                        }
                    }
                }
            }, R.color.teal, 30);

            // The remove action also builds its selection, and so ends the choice mode, before
            // asking. The listener paired with yes_save_favorite calls softDeleteNewsAsync with
            // true. The one paired with yes calls it with false. Cancel does nothing.
            menu.findItem(R.id.remove).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (newsAdapter.isChoiceMode()) {
                        final String selection = buildSelectionQuery();

                        if (selection != null) {
                            DialogUtils.createAlertDialogWithNeutral(getContext(), R.string.remove_selected_news, R.string.yes_save_favorite,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getNewsRepository().softDeleteNewsAsync(dataUri, selection, true);
                                        }
                                    }, R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getNewsRepository().softDeleteNewsAsync(dataUri, selection, false);
                                        }
                                    }, null, R.string.cancel, null);
                        }
                    }

                    return true;
                }
            });

            // The overflow item opens the bulk-action dialog built above, but only while choice
            // mode is still on.
            menu.findItem(R.id.context_menu).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (newsAdapter.isChoiceMode()) {
                        itemDialog.show(getActivity().getSupportFragmentManager(), ItemDialog.TAG);
                    }

                    return true;
                }
            });
        }

        /**
         * Runs when the adapter enters choice mode. It hides the FAB and the instruction view,
         * turns off the drawer indicator, and colours the action bar and the drawer toolbar teal.
         * The up button becomes a clear button, and the menu is invalidated so onCreateOptionsMenu
         * inflates the selection menu.
         */
        @Override
        public void onChoiceModeStarted() {
            BaseThemedActivity activity = getHostActivity();

            if (activity != null) {
                if (views != null) {
                    views.fab.hide();
                    views.instructionView.setVisibility(View.GONE);
                }

                boolean hasDrawerController = activity.getDrawerController() != null;
                if (hasDrawerController) {
                    activity.getDrawerController().setIndicatorEnabled(false);
                }

                int color = activity.getResources().getColor(R.color.teal);
                ActionBar actionBar = activity.getSupportActionBar();

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
                    actionBar.setBackgroundDrawable(new ColorDrawable(color));

                    // Replaces the spinner with the fixed bulk-action title while the selection
                    // lasts.
                    toolbarAdapter.updateTitle();
                }

                if (activity instanceof HomeActivity) {
                    View drawerToolbar = ((HomeActivity) activity).getDrawerToolbar();

                    if (drawerToolbar != null) {
                        drawerToolbar.setBackgroundColor(color);
                    }
                }

                activity.invalidateOptionsMenu();
            }
        }

        /**
         * Undoes onChoiceModeStarted. The drawer indicator is restored, and the bars take the
         * theme's colorPrimary again. The up button stays on only when a drawer controller exists.
         * The spinner is rebound, and the menu is invalidated so the normal list menu returns.
         */
        @Override
        public void onChoiceModeEnded() {
            BaseThemedActivity activity = getHostActivity();

            if (activity != null) {
                boolean hasDrawerController = activity.getDrawerController() != null;
                if (hasDrawerController) {
                    activity.getDrawerController().restoreIndicator();
                    activity.getDrawerController().syncToggle();
                }

                ActionBar actionBar = activity.getSupportActionBar();

                int color = ThemeUtils.resolveAttributeData(activity, R.attr.colorPrimary);

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(hasDrawerController);
                    actionBar.setBackgroundDrawable(new ColorDrawable(color));

                    // Passing false rebinds the spinner only when it is not already showing this
                    // adapter; otherwise it just refreshes the rows.
                    toolbarAdapter.updateSpinner(false);
                }

                if (activity instanceof HomeActivity) {
                    View drawerToolbar = ((HomeActivity) activity).getDrawerToolbar();

                    if (drawerToolbar != null) {
                        drawerToolbar.setBackgroundColor(color);
                    }
                }

                activity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Toolbar spinner offering unread-only (position 0) or all news (position 1) under the list
     * title. A selection writes the mode for the current uri into viewModeCache, where 2 is
     * unread-only, matching the getMode(...) == 2 checks.
     */
    class ToolbarSpinnerAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {

        /**
         * title is the list title given through showTitle and shown as the spinner's primary text.
         * defaultTitle replaces it in the action bar while a selection is active.
         */
        private String title;
        private String defaultTitle;

        private List<String> items;

        private LayoutInflater inflater;

        /**
         * Reads resources from the host activity, so it can only be built once the fragment is
         * attached. onCreate is where it is created.
         */
        public ToolbarSpinnerAdapter() {
            Resources res = getHostActivity().getResources();

            title = null;
            defaultTitle = res.getString(R.string.bulk_action);

            items = Arrays.asList(
                    res.getString(R.string.show_only_unread_news),
                    res.getString(R.string.show_all_news)
            );

            inflater = getLayoutInflater();
        }

        /**
         * Shows the bulk-action title and removes this adapter and its listener from the toolbar
         * spinner, so spinner events cannot change the mode during a selection.
         */
        private void updateTitle() {
            BaseThemedActivity activity = getHostActivity();

            if (activity != null) {
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setTitle(defaultTitle);

                    Spinner spinner = getHostActivity().findViewById(R.id.toolbar_spinner);

                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);
                        spinner.setAdapter(null);
                        spinner.setOnItemSelectedListener(null);
                    }
                }
            }
        }

        /**
         * For any URI other than the unreads URI, the title moves into the spinner and the action
         * bar title is blanked. For the unreads URI the plain title is shown, and the spinner is
         * hidden and emptied.
         */
        private void updateSpinner(boolean notifyChange) {
            BaseThemedActivity activity = getHostActivity();

            if (activity != null) {
                if (activity.getSupportActionBar() != null) {
                    Spinner spinner = activity.findViewById(R.id.toolbar_spinner);

                    if (spinner != null && !NewsUris.getUnreadsUri().equals(dataUri)) {
                        activity.getSupportActionBar().setTitle("");

                        // BaseAdapter does not override equals, so this compares identity and asks
                        // whether the spinner already holds this adapter. The spinner is rebound
                        // when it does not, or when notifyChange is set; otherwise only
                        // notifyDataSetChanged runs to pick up a new title.
                        if (notifyChange || !equals(spinner.getAdapter())) {
                            // The listener is removed while the adapter and selection change, and
                            // added back after. The selection follows unreadOnly: row 0 for
                            // unread-only, row 1 for all news.
                            spinner.setOnItemSelectedListener(null);

                            spinner.setVisibility(View.VISIBLE);
                            spinner.setAdapter(this);
                            spinner.setSelection(unreadOnly ? 0 : 1);

                            spinner.setOnItemSelectedListener(this);
                        } else {
                            notifyDataSetChanged();
                        }
                    } else {
                        activity.getSupportActionBar().setTitle(title);

                        if (spinner != null) {
                            spinner.setVisibility(View.GONE);
                            spinner.setAdapter(null);
                            spinner.setOnItemSelectedListener(null);
                        }
                    }
                }
            }
        }

        /**
         * Stores the title first, so that whichever path runs, getView and the plain-title branch
         * both use the new value. During a selection the bulk title is shown instead.
         */
        public void showTitle(String title, boolean notifyChange) {
            this.title = title;

            if (choiceCallback.isSelectionActive()) {
                updateTitle();
            } else {
                updateSpinner(notifyChange);
            }
        }

        /**
         * Always two rows, taken from the list built in the constructor.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Rows of the open drop-down show only the mode name, in their own layout. The closed
         * spinner uses getView.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_toolbar_item_dropdown, null);
            }

            TextView textView = convertView.findViewById(R.id.toolbar_dropdown_title);
            textView.setText(getItem(position).toString());

            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Every row reports id 0. Rows are told apart only by position.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_toolbar_item, null);
            }

            TextView primaryText = convertView.findViewById(R.id.toolbar_title);
            TextView secondaryText = convertView.findViewById(R.id.toolbar_subtitle);

            primaryText.setText(title);
            secondaryText.setText(getItem(position).toString());

            return convertView;
        }

        /**
         * Row 0 stores mode 2 (unread-only) for the current URI; row 1 stores mode 1. unreadOnly
         * itself changes when the fragment re-reads the cache, in onResume, setDataSource or the
         * preference listener.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            viewModeCache.setMode(dataUri, position == 0 ? 2 : 1);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * A null URI leaves the fragment without arguments. dataUri then stays null, and
     * onCreateLoader returns no news loader until setDataSource supplies a URI.
     */
    public static NewsListFragment newInstance(Uri uri) {
        NewsListFragment fragment = new NewsListFragment();

        if (uri != null) {
            Bundle args = new Bundle();
            args.putParcelable("data_uri", uri);

            fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * The two loader ids handled in onCreateLoader, onCursorLoaded and onLoaderReset.
     */
    private static final int NEWS_ITEMS_LOADER_ID = 1;

    private static final String STATE_ITEM_VIEW_POSITION = "view_position";

    /**
     * Rows per page: 45 on tablets and 25 otherwise, set in onCreate. It is used both in the
     * loader's limit and in the look-ahead distance of the paging check.
     */
    private int itemsPerPage;
    /**
     * Number of pages loaded so far. The news loader asks for page × itemsPerPage rows. It is
     * reset to 1 when the URI changes and kept across recreation through the saved state.
     */
    private int page = 1;

    private Uri dataUri;

    /**
     * Current search text, or null when the search box is blank. buildSelection turns it into a
     * title filter.
     */
    private String searchQuery;

    /**
     * Mirrors the scrolling_read preference. While true, rows scrolled past the top are marked
     * read when scrolling stops.
     */
    private boolean scrollingRead;
    /**
     * True when the view-mode cache holds mode 2 for dataUri. It adds news_read = 0 to the query
     * and sets the spinner row.
     */
    private boolean unreadOnly;

    private MenuItem searchItem;

    /**
     * The host activity, cast in onAttach. After onDetach it is a no-op listener, so callbacks
     * never reach a detached activity.
     */
    private TopicActionListener listener;

    private MultiChoiceCallback choiceCallback;

    private NewsListAdapter newsAdapter;

    private ToolbarSpinnerAdapter toolbarAdapter;

    /**
     * Null until onCreateView. Several callbacks check it before use.
     */
    private NewsListViews views;

    private ViewModeCache viewModeCache;

    private static final int TAGS_ITEMS_LOADER_ID = 2;

    /**
     * 1 when the old_first preference is on and 0 otherwise. onResume compares it with the current
     * preference to detect a change made while the fragment was paused.
     */
    private int sortOrder;

    /**
     * A tags cursor is stored in the adapter, the news loader is restarted so rows are rebuilt
     * with those tags, and all rows are redrawn. Every tags delivery therefore also reloads the
     * news. A news cursor goes through NewsListViews when views exist, so paging and scroll
     * restoring apply; otherwise it is swapped straight in.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == TAGS_ITEMS_LOADER_ID) {
            newsAdapter.loadTagsById(data);

            getLoaderManager().restartLoader(NEWS_ITEMS_LOADER_ID, null, NewsListFragment.this);

            newsAdapter.notifyDataSetChanged();
        } else if (loader.getId() == NEWS_ITEMS_LOADER_ID) {
            if (views != null) {
                views.onCursorUpdated(data, newsAdapter);
            } else {
                newsAdapter.swapCursor(data);
            }
        }
    }

    /**
     * Changes the adapter's mode, then rebuilds the layout manager, swipe wrapper and listeners
     * through bindAdapter when the views exist.
     */
    public void setViewMode(ViewModePreference.ViewMode viewMode) {
        newsAdapter.setViewMode(viewMode);

        if (views != null) {
            views.bindAdapter(newsAdapter);
        }
    }

    /**
     * Only a non-null URI that differs from the current one resets the list. That reset means page
     * 1, no selection, no search, and unreadOnly taken from the cache for that URI. The loader
     * restarts only while attached. The title is always passed on, and a URI change forces the
     * spinner to rebind.
     */
    public void setDataSource(String title, Uri uri) {
        boolean reloadTitle = uri != null && !ObjectUtils.equal(uri, dataUri);

        if (reloadTitle) {
            page = 1;
            clearSelection();
            dataUri = uri;
            searchQuery = null;

            unreadOnly = viewModeCache.getMode(uri) == 2;

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();

                getLoaderManager().restartLoader(NEWS_ITEMS_LOADER_ID, null, this);
            }
        }

        toolbarAdapter.showTitle(title, reloadTitle);
    }

    /**
     * Called by the sync listener registered in onResume. The change is posted to the refresh
     * layout so it runs on that view's UI thread, turning the refresh indicator on while caching
     * is running and off after.
     */
    @Override
    public void onChanged(final boolean isCaching) {
        views.refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                views.refreshLayout.setRefreshing(isCaching);
            }
        });
    }

    /**
     * Losing the network stops a running refresh indicator, since no sync callback may follow to
     * turn it off.
     */
    @Override
    public void onNetworkChanged(int networkType) {
        if (views != null) {
            if (networkType == HttpUtils.NETWORK_NONE && views.refreshLayout.isRefreshing()) {
                views.refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Up and back both end an active selection first. They report true only when a choice mode was
     * actually ended.
     */
    @Override
    public boolean onUpPressed() {
        return choiceCallback.clearSelection();
    }

    @Override
    public boolean onBackPressed() {
        return choiceCallback.clearSelection();
    }

    public Uri getDataUri() {
        return dataUri;
    }

    /**
     * Combines the title filter with the unread filter. With unreadOnly and a blank filter the
     * result is "news_read = 0". With a filter F it is "F AND news_read = 0". Without unreadOnly
     * the filter is returned as it is.
     */
    public String buildSelection() {
        String titleFilter = NewsTable.titleFilter(searchQuery);

        if (unreadOnly) {
            return (StringUtils.isBlank(titleFilter) ? "" : titleFilter + " AND ") + "news_read" + " = 0";
        } else {
            return titleFilter;
        }
    }

    public boolean clearSelection() {
        return choiceCallback.clearSelection();
    }

    /**
     * The host must implement TopicActionListener; any other context throws
     * IllegalArgumentException, and the fragment is not attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof TopicActionListener) {
            listener = (TopicActionListener) context;
        } else {
            throw new IllegalArgumentException("Not applicable context");
        }
    }

    /**
     * Runs the action chosen from a row's context menu, reading the row from the menu info and the
     * ContextMenuTag on its view. It returns true for every id handled here and falls back to
     * super for any other.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final ContextMenuRecyclerView.RecyclerContextMenuInfo menuInfo = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();

        boolean handled = false;

        // Without recycler menu info there is no row to act on, so the item is reported as not
        // handled.
        if (menuInfo == null) {
            return handled;
        }

        switch (item.getItemId()) {
            // Read and favourite both send the opposite of the row's current state to the host
            // listener.
            case R.id.read: {
                NewsListAdapter.ContextMenuTag data = (NewsListAdapter.ContextMenuTag) menuInfo.targetView.getTag();

                listener.onTopicReadChanged(data.getId(), !data.isRead());

                handled = true;
                break;
            }
            case R.id.favorite: {
                NewsListAdapter.ContextMenuTag data = (NewsListAdapter.ContextMenuTag) menuInfo.targetView.getTag();

                listener.onTopicFavoriteChanged(data.getId(), !data.isFavorite());

                handled = true;
                break;
            }
            // Shares the title as subject and the link as text through the system chooser. Any
            // Throwable along the way becomes an "unsupported" toast, shown only while the
            // fragment still has a context.
            case R.id.share: {
                try {
                    NewsListAdapter.ContextMenuTag data = (NewsListAdapter.ContextMenuTag) menuInfo.targetView.getTag();

                    Intent newInt = (new Intent(Intent.ACTION_SEND))
                            .putExtra(Intent.EXTRA_SUBJECT, data.getTitle())
                            .putExtra(Intent.EXTRA_TEXT, data.getLink())
                            .setType("text/plain");

                    startActivity(Intent.createChooser(newInt, getString(R.string.action_share)));
                } catch (Throwable e) {
                    Context context = getContext();

                    if (context != null) {
                        DialogUtils.showShortToast(context, context.getString(R.string.unsupported));
                    }
                }

                handled = true;
                break;
            }
            // Opens the link with ACTION_VIEW. Failures, including when no activity can handle the
            // intent, end in the same toast as share.
            case R.id.open_in_browser: {
                NewsListAdapter.ContextMenuTag data = (NewsListAdapter.ContextMenuTag) menuInfo.targetView.getTag();

                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getLink())));
                } catch (Throwable e) {
                    Context context = getContext();

                    if (context != null) {
                        DialogUtils.showShortToast(context, context.getString(R.string.unsupported));
                    }
                }

                handled = true;
                break;
            }
            // After confirmation, clears only this row through its own news URI, built from the
            // menu info id.
            case R.id.remove: {
                DialogUtils.createAlertDialog(getContext(), R.string.remove_news, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getNewsRepository().clearNewsAsync(NewsUris.getNewsUri(menuInfo.id));
                            }
                        }, R.string.cancel, null, null);

                handled = true;
                break;
            }
            // Starts choice mode with the long-pressed row already checked.
            case R.id.bulk_action: {
                newsAdapter.startChoiceMode();
                newsAdapter.toggleItem(menuInfo.id);

                handled = true;
                break;
            }
            // Marks every row above the chosen one read. If the row is at position 3, the ids of
            // positions 0 to 2 (skipping id 0) go into one update limited to rows that are still
            // unread. A row not found in the adapter changes nothing.
            case R.id.up_as_read: {
                NewsListAdapter.ContextMenuTag data = (NewsListAdapter.ContextMenuTag) menuInfo.targetView.getTag();

                Set<String> readId = new HashSet<String>();

                int i = newsAdapter.getPositionForId(data.getId());

                if (i < 0) {
                    handled = true;
                    break;
                }

                long id = 0;
                for (int cnt = 0; cnt < i; cnt++) {
                    id = newsAdapter.getItemId(cnt);

                    if (id != 0) {
                        readId.add(Long.toString(id));
                    }
                }

                if (!CollectionUtils.isEmpty(readId)) {
                    NewsRepository dataManager = getNewsRepository();

                    if (dataManager != null) {
                        // In unread-only mode the marked rows leave the list, so resetScroll makes
                        // the next cursor start at the top.
                        if (unreadOnly) {
                            views.resetScroll();
                        }

                        dataManager.setNewsReadAsync(dataUri, true, "news_read = 0 AND _id IN (" + CollectionUtils.join(readId, ",") + ")");
                    }
                }

                handled = true;
                break;
            }
            // Single-row add-tag dialog with the same name field, spinner and speech input as the
            // bulk dialog. Here OK inserts one link row through the content resolver, and it
            // refuses a tag the row already has.
            case R.id.add_tag: {
                final List<Tag> tags = newsAdapter.getAllTags();
                final List<Tag> newsTags = newsAdapter.getTagsForNews(menuInfo.id);
                final long newsId = menuInfo.id;

                final AlertDialog dialog;

                View dialogView = getLayoutInflater().inflate(R.layout.dialog_tag_edit, null);

                final AutoCompleteTextView tagName = dialogView.findViewById(R.id.tag_name);
                Spinner tagsDropDown = dialogView.findViewById(R.id.tags_spinner);
                View speech = dialogView.findViewById(R.id.speech);

                final Context appContext = getContext().getApplicationContext();

                if (getHostActivity().isSpeechAvailable()) {
                    final BaseThemedActivity.SpeechResultListener speechListener = new BaseThemedActivity.SpeechResultListener() {
                        @Override
                        public void onSpeechResult(String result) {
                            tagName.setFocusable(false);
                            tagName.setFocusableInTouchMode(false);
                            tagName.setText(result);
                            tagName.setFocusable(true);
                            tagName.setFocusableInTouchMode(true);
                        }
                    };

                    speech.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getHostActivity().startSpeechRecognition();
                        }
                    });

                    getHostActivity().setSpeechResultListener(speechListener);

                    speech.setVisibility(View.VISIBLE);
                } else {
                    speech.setVisibility(View.GONE);
                }

                FilterableArrayAdapter<Tag> tagsAdapter = new FilterableArrayAdapter<Tag>(getContext(), tags, new FilterableArrayAdapter.ItemConverter<Tag>() {
                    @Override
                    public String convert(Tag item) {
                        return item.getName();
                    }
                });

                tagName.setAdapter(tagsAdapter);

                final List<String> tagNames = new ArrayList<String>(tags.size());
                tagNames.add("");
                for (Tag tag : tags) {
                    tagNames.add(tag.getName());
                }

                FilterableArrayAdapter<String> dropDownAdapter = new FilterableArrayAdapter<String>(getContext(), tagNames) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView tv = (TextView) super.getView(position, convertView, parent);
                        tv.setText("");
                        return tv;
                    }
                };

                tagsDropDown.setAdapter(dropDownAdapter);

                tagsDropDown.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position != 0) {
                            String tag = tagNames.get(position);

                            tagName.setText(tag, false);
                            tagName.setSelection(tag.length());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                dialog = new AlertDialog.Builder(getHostActivity())
                        .setView(dialogView)
                        .setPositiveButton(R.string.ok, null)
                        .setNegativeButton(R.string.cancel, null)
                        .create();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            // Asks the tags provider for the single highest tag_order and returns
                            // it plus one. If the highest is 4, the result is 5. An empty table,
                            // or a value that cannot be parsed and so becomes -1, gives 0.
                            private int nextTagOrder() {
                                int order = 0;

                                Cursor cursor = appContext.getContentResolver().query(NewsUris.getTagsUri().buildUpon().appendQueryParameter("limit", "1").build(), new String[]{"tag_order"}, null, null, "tag_order DESC");

                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        order = (int) NumberUtils.parseLongOrDefault(cursor.getString(cursor.getColumnIndex("tag_order")), -1L) + 1;
                                    }

                                    cursor.close();
                                }

                                return order;
                            }

                            private Tag findTagByName(String name) {
                                for (Tag tag : tags) {
                                    if (name.equals(tag.getName())) {
                                        if (tag.getId() != 0) {
                                            return tag;
                                        }
                                    }
                                }

                                return null;
                            }

                            @Override
                            public void onClick(View v) {
                                String name = tagName.getText().toString();

                                if (StringUtils.isBlank(name)) {
                                    DialogUtils.showShortToast(appContext, R.string.tag_name_empty);
                                } else {
                                    Tag tag = findTagByName(name);

                                    // A name that matches one of the row's own tags shows a toast
                                    // and keeps the dialog open.
                                    if (newsTags.contains(tag)) {
                                        DialogUtils.showShortToast(appContext, R.string.tag_exist);
                                    } else {
                                        ContentValues values = new ContentValues();

                                        // An existing tag is linked by tag_id. A new name is sent
                                        // as tag_name with the next tag_order. news_id is always
                                        // set, so the provider gets the row to link either way.
                                        if (tag != null) {
                                            values.put("tag_id", tag.getId());
                                        } else {
                                            values.put("tag_name", name);
                                            values.put("tag_order", nextTagOrder());
                                        }

                                        values.put("news_id", newsId);

                                        appContext.getContentResolver().insert(NewsUris.getTagsUri(), values);

                                        dialog.dismiss();
                                    }
                                }
                            }
                        });
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BaseThemedActivity hostActivity = getHostActivity();

                        if (hostActivity != null) {
                            hostActivity.setSpeechResultListener(null);
                        }
                    }
                });

                dialog.show();

                handled = true;
                break;
            }
            // Offered only when the row has tags. After confirmation it removes all of this row's
            // tags through its news URI.
            case R.id.clear_tags: {
                DialogUtils.createAlertDialog(getContext(), R.string.remove_news_tag, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getNewsRepository().removeNewsTagsAsync(NewsUris.getNewsUri(menuInfo.id));
                            }
                        }, R.string.cancel, null, null);

                handled = true;
                break;
            }
        }

        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Sets up the state that outlives the views: page size, URI and page, toolbar adapter, choice
     * callback, list adapter and view-mode cache. These must exist before onCreateView, which
     * binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        itemsPerPage = ScreenUtils.isTablet(getContext()) ? 45 : 25;

        // Saved state takes precedence over the arguments, because onSaveInstanceState writes the
        // current URI and page under the same keys.
        Bundle arguments = savedInstanceState;

        if (arguments == null) {
            arguments = getArguments();
        }

        if (arguments != null) {
            dataUri = arguments.getParcelable("data_uri");
            page = arguments.getInt("page", page);
        }

        toolbarAdapter = new ToolbarSpinnerAdapter();

        choiceCallback = new MultiChoiceCallback();

        // The adapter starts with no cursor and the stored view mode. Cursors arrive later from
        // the loaders.
        newsAdapter = new NewsListAdapter(getContext(), null, ViewModePreference.getInstance().getViewMode());
        newsAdapter.setSelectionListener(choiceCallback);

        viewModeCache = new ViewModeCache(new Handler());

        // Only the tags loader is started here. The news loader starts when the first tags cursor
        // arrives, when setDataSource changes the URI, or when search, sort or unread mode change.
        getLoaderManager().initLoader(TAGS_ITEMS_LOADER_ID, null, this);
    }

    /**
     * Builds a row's menu only for the news list and only outside a selection. The clear-tags
     * entry is removed when the row has no tags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (!choiceCallback.isSelectionActive() && v.getId() == R.id.channel_news) {
            ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;
            NewsListAdapter.ContextMenuTag tag = (NewsListAdapter.ContextMenuTag) info.targetView.getTag();
            List<Tag> tags = tag.getTags();

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.news_menu, menu);

            if (CollectionUtils.isEmpty(tags)) {
                menu.removeItem(R.id.clear_tags);
            }

            // The row tag's position value chooses the menu. For 1, read and favourite keep their
            // items, retitled from the row's state. For 2, seven actions are removed, leaving the
            // others such as the tag entries. Any other value drops only read and favourite.
            int position = tag.getPosition();

            if (1 == position) {
                MenuItem favorite = menu.findItem(R.id.favorite);

                if (favorite != null) {
                    favorite.setTitle(getContext().getString(tag.isFavorite() ? R.string.action_unfavorite : R.string.action_favorite));
                }

                MenuItem read = menu.findItem(R.id.read);

                if (read != null) {
                    read.setTitle(getContext().getString(tag.isRead() ? R.string.action_unread : R.string.action_read));
                }
            } else if (2 == position) {
                menu.removeItem(R.id.bulk_action);
                menu.removeItem(R.id.favorite);
                menu.removeItem(R.id.read);
                menu.removeItem(R.id.remove);
                menu.removeItem(R.id.share);
                menu.removeItem(R.id.open_in_browser);
                menu.removeItem(R.id.up_as_read);
            } else {
                menu.removeItem(R.id.favorite);
                menu.removeItem(R.id.read);
            }
        }
    }

    /**
     * The news loader needs a URI; without one, null is returned. Its query limit grows with page:
     * page 2 with 25 per page gives limit 50. The sort order follows the old_first preference at
     * the time the loader is created.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == NEWS_ITEMS_LOADER_ID && dataUri != null) {
            Uri uri = dataUri.buildUpon()
                    .appendQueryParameter("view", "lvk")
                    .appendQueryParameter("limit", Integer.toString(page * itemsPerPage))
                    .build();

            return new CursorLoader(getContext(), uri, null, buildSelection(), null, "news_date " + (Preferences.getBoolean("com.mirero.news.old_first", false) ? " ASC" : " DESC"));
        } else if (id == TAGS_ITEMS_LOADER_ID) {
            // The tags loader reads every tag, ordered by tag_order.
            return new CursorLoader(getContext(), NewsUris.getTagsUri(), null, null, null, "tag_order ASC");
        } else {
            return null;
        }
    }

    /**
     * One options menu serves both states. It is cleared and then filled either with the selection
     * menu from MultiChoiceCallback or with the normal search and overflow menu.
     * invalidateOptionsMenu calls from either mode bring the right one back.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();

        if (choiceCallback.isSelectionActive()) {
            choiceCallback.inflateMenu(menu, inflater);
        } else {
            inflater.inflate(R.menu.news_list_action, menu);

            searchItem = menu.findItem(R.id.action_search);

            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            final MenuItem contextMenuItem = menu.findItem(R.id.context_menu);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Text changes count only while the search view is expanded. Blank text clears
                    // searchQuery, and each change restarts the news loader with the new title
                    // filter.
                    if (MenuItemCompat.isActionViewExpanded(searchItem)) {
                        searchQuery = StringUtils.isBlank(newText) ? null : newText;

                        if (getActivity() != null) {
                            getLoaderManager().restartLoader(NEWS_ITEMS_LOADER_ID, null, NewsListFragment.this);
                        }
                    }

                    return false;
                }
            });

            searchView.setContentDescription(getString(R.string.search_news));

            // The overflow item is hidden while search is expanded and shown again on collapse.
            // Both listeners return true so the expand and collapse go ahead.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    contextMenuItem.setVisible(true);

                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    contextMenuItem.setVisible(false);

                    return true;
                }
            });

            // The first entry has no menu id and only closes the dialog. Entries 1 to 3 map to the
            // ids handled in onItemSelected.
            List<int[]> items = new LinkedList<int[]>();

            items.add(new int[]{R.string.close_context_menu, R.drawable.ic_clear_white_24dp});
            // The label names the order you would switch to: with sortOrder 1 (old first) it
            // offers new first.
            items.add(new int[]{sortOrder == 1 ? R.string.new_first : R.string.old_first, R.drawable.ic_import_export_white_24dp, 1});
            items.add(new int[]{R.string.text_format, R.drawable.ic_format_text_white_24dp, 2});
            items.add(new int[]{R.string.markup_all_news_as_read, R.drawable.ic_done_all, 3});

            final ItemDialog dialog = ChoiceDialogs.createDialog(getHostActivity(), items, new ChoiceDialogs.ItemSelectListener() {
                @Override
                public void onItemSelected(int position, long menuId) {
                    // Only the preference is flipped here. The preference listener then updates
                    // sortOrder, rebuilds the menu and restarts the loader.
                    if (menuId == 1) {
                        Preferences.putBoolean("com.mirero.news.old_first", !Preferences.getBoolean("com.mirero.news.old_first", false));
                    } else if (menuId == 2) {
                        // Any font dialog already shown under the same tag is removed first, so
                        // only one instance is on screen.
                        FontSettingsDialog existingDialog = null;

                        if (getActivity() != null) {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                            if (fragmentManager != null) {
                                existingDialog = (FontSettingsDialog) fragmentManager.findFragmentByTag(FontSettingsDialog.TAG);
                            }
                        }

                        if (existingDialog != null) {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(existingDialog).commit();
                        }

                        FontSettingsDialog.newInstance(false).show(getActivity().getSupportFragmentManager(), FontSettingsDialog.TAG);
                    } else if (menuId == 3) {
                        listener.onMarkAllRead(dataUri);
                    }
                }
            });

            contextMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    dialog.show(getActivity().getSupportFragmentManager(), ItemDialog.TAG);

                    return true;
                }
            });
        }
    }

    /**
     * Each call creates a new NewsListViews, restores the adapter's saved state, and binds the
     * adapter to the fresh list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        views = new NewsListViews(inflater.inflate(R.layout.fragment_news_list, container, false), savedInstanceState);

        newsAdapter.restoreState(savedInstanceState);

        View rootView = views.bindAdapter(newsAdapter).rootView;

        // Tapping the instruction turns off the first_instruction preference and opens the intro,
        // so onResume will hide it next time.
        views.instructionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseThemedActivity activity = getHostActivity();

                if (activity != null) {
                    Preferences.putBoolean("com.mirero.news.first_instruction", false);

                    IntroActivity.start(activity);
                }
            }
        });

        // A fresh start reads the current sort preference, while recreation reuses the saved
        // value. If they differ at the next onResume, the loader is restarted there.
        sortOrder = savedInstanceState == null ? (Preferences.getBoolean("com.mirero.news.old_first", false) ? 1 : 0) : savedInstanceState.getInt("order");

        return rootView;
    }

    /**
     * Swaps in a no-op listener so that dialog or FAB callbacks arriving after detach do not reach
     * the old activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        listener = new NoOpTopicListener();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * A reset news loader hands null to the views, which clears the list without any scroll
     * restore. A reset tags loader clears the adapter's tag data.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == NEWS_ITEMS_LOADER_ID) {
            if (views != null) {
                views.onCursorUpdated(null, newsAdapter);
            } else {
                newsAdapter.swapCursor(null);
            }
        } else if (loader.getId() == TAGS_ITEMS_LOADER_ID) {
            newsAdapter.loadTagsById(null);
        }
    }

    /**
     * Undoes everything onResume attached: the refresh callback, the sync, preference and cache
     * observers, and the adapter's listener and empty view. An expanded search is collapsed, so
     * the menu is not left with a stale query box.
     */
    @Override
    public void onPause() {
        super.onPause();

        views.refreshLayout.setOnRefreshListener(null);

        getSync().removeListener(this);

        Preferences.unregisterListener(this);

        if (searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem)) {
            MenuItemCompat.collapseActionView(searchItem);
        }

        views.detachAdapter(newsAdapter);

        viewModeCache.unregisterObserver(getContext());
    }

    /**
     * Reached through the pull gesture. It runs only with network; otherwise the indicator is
     * stopped at once.
     */
    @Override
    public void onRefresh() {
        if (checkNetwork()) {
            // A feed id takes precedence; groupId is looked up only when there is no feed id. A
            // numeric feed id goes to syncFeed, a numeric group id to syncGroup, anything else to
            // refresh. Without network the indicator is stopped at once.
            String feedId = NewsUris.getFeedIdFromUri(dataUri);
            String groupId = StringUtils.isBlank(feedId) ? NewsUris.getGroupIdFromUri(dataUri) : null;

            if (NumberUtils.isDigitsOnly(feedId)) {
                getSync().syncFeed(Long.parseLong(feedId));
            } else if (NumberUtils.isDigitsOnly(groupId)) {
                getSync().syncGroup(Long.parseLong(groupId));
            } else {
                getSync().refresh();
            }
        } else {
            views.refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Re-reads every preference that may have changed while paused: line count, sort order,
     * scroll-read and instruction visibility. A sort change restarts the loader. unreadOnly is
     * read from the cache only after the observer is registered.
     */
    @Override
    public void onResume() {
        super.onResume();

        views.refreshLayout.setOnRefreshListener(this);

        getSync().addListener(this);

        Preferences.registerListener(this);

        // A missing or unreadable line-count preference falls back to 2 lines.
        newsAdapter.setMaxLines(NumberUtils.parseIntOrDefault(Preferences.getString("com.mirero.news.view.read_lines", getContext().getString(R.string.default_news_read_lines)), 2));

        views.attachAdapter(newsAdapter);

        newsAdapter.notifyDataSetChanged();

        int updateSortOrder = Preferences.getBoolean("com.mirero.news.old_first", false) ? 1 : 0;

        if (updateSortOrder != sortOrder) {
            sortOrder = updateSortOrder;

            getLoaderManager().restartLoader(NEWS_ITEMS_LOADER_ID, null, this);
        }

        scrollingRead = Preferences.getBoolean("com.mirero.news.scrolling_read", false);

        boolean showInstruction = Preferences.isFirstOpen() && Preferences.getBoolean("com.mirero.news.first_instruction", true);

        views.instructionView.setVisibility(showInstruction ? View.VISIBLE : View.GONE);

        viewModeCache.registerObserver(getContext());

        // The spinner row written while the fragment was away is picked up here. Unlike the
        // preference listener, this does not restart the loader.
        unreadOnly = viewModeCache.getMode(dataUri) == 2;
    }

    /**
     * Saves the adapter's own state, the URI, page and sort order, and the scroll position when
     * views exist. onCreate and onCreateView read them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        newsAdapter.saveState(outState);

        outState.putParcelable("data_uri", dataUri);
        outState.putInt("page", page);
        outState.putInt("order", sortOrder);

        if (views != null) {
            views.saveState(outState);
        }
    }

    /**
     * Only reached between onResume and onPause. Each key updates its own piece of state. Sort and
     * unread-mode changes rebuild the menu and restart the news loader; line-count and font-size
     * changes only refresh the adapter.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("com.mirero.news.sorting-types".equals(key)) {
            boolean oldValue = unreadOnly;

            unreadOnly = viewModeCache.getMode(dataUri) == 2;

            // The loader restarts only when unread-only actually flipped, so unrelated writes to
            // this key do not reload the list.
            if (oldValue != unreadOnly) {
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();

                    getLoaderManager().restartLoader(NEWS_ITEMS_LOADER_ID, null, NewsListFragment.this);
                }
            }
        } else if ("com.mirero.news.scrolling_read".equals(key)) {
            scrollingRead = Preferences.getBoolean(key, false);
        } else if ("com.mirero.news.view.read_lines".equals(key)) {
            if (newsAdapter != null && getContext() != null) {
                newsAdapter.setMaxLines(NumberUtils.parseIntOrDefault(Preferences.getString("com.mirero.news.view.read_lines", getContext().getString(R.string.default_news_read_lines)), 2));
            }
        } else if ("com.mirero.news.old_first".equals(key)) {
            // The stored sort order is updated here too, so onResume will not see a difference and
            // restart the loader again.
            sortOrder = Preferences.getBoolean("com.mirero.news.old_first", false) ? 1 : 0;

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();

                getLoaderManager().restartLoader(NEWS_ITEMS_LOADER_ID, null, NewsListFragment.this);
            }
        } else if ("com.mirero.news.view.font_size".equals(key)) {
            if (newsAdapter != null && getContext() != null) {
                newsAdapter.notifyDataSetChanged();
            }
        }
    }
}
