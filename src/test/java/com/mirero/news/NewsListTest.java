/*
 * Robolectric UI tests that seed the store with one feed of thirty news rows, start HomeActivity
 * on that feed and drive its news list as a user would. setUp inserts the rows through the
 * ContentResolver before each test, and start() must run before any view helper because it assigns
 * activity, fragment and list. The store and the loaders work off the main thread, so every action
 * is followed by idle() or waitFor(), which pump the paused main looper and sleep in turns.
 * Effects are checked in the store with flag(). NewsReaderTest reuses the static helpers.
 */
package com.mirero.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirero.news.presentation.activity.impl.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import unnamed.Entry;
import unnamed.NewsListFragment;
import unnamed.NewsUris;
import unnamed.ViewModePreference;

/**
 * The news list as HomeActivity hosts it, over a feed's news in the store: view modes and paging,
 * unread-only and search, swipe, the row context menu and bulk selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-hdpi")
public class NewsListTest {

    /**
     * Thirty rows against a first page of 25 (start() waits for 25), so scrolling to the end must
     * load a second page of 5.
     */
    static final int NEWS = 30;

    ContentResolver resolver;
    /**
     * Row id of the feed created in setUp; also written as the "comcid" preference so the drawer
     * opens this feed.
     */
    long feed;
    /**
     * Row ids indexed newest first, matching the order in which the list shows them.
     */
    long[] ids = new long[NEWS];
    HomeActivity activity;
    NewsListFragment fragment;
    RecyclerView list;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Committed synchronously so both flags are already false when start() builds the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("com.mirero.news.first_open", false)
                .putBoolean("com.mirero.news.first_instruction", false).commit();
        feed = insertFeed(resolver, "http://feed.example/rss");
        // ids[0] is the newest, so the list (newest first) shows ids in array order
        for (int i = 0; i < NEWS; i++) {
            // Dates fall by 1000 per index (i=0 gives 1,000,000, i=29 gives 971,000), so ids[0] is
            // the newest. Only i=7 gets the title "Alpha story 7", the single match for the search
            // test.
            ids[i] = insertNews(resolver, feed, (i == 7 ? "Alpha story " : "News ") + i, 1_000_000L - i * 1000L);
        }
    }

    /**
     * Inserts a feed through the feeds URI with auto_synchronize=false added as a query parameter,
     * and takes its id back from the returned URI via NewsUris.getFeedIdFromUri.
     */
    static long insertFeed(ContentResolver resolver, String link) {
        ContentValues values = new ContentValues();
        values.put("channel_link", link);
        values.put("channel_title", "Feed");
        // Stores the INACTIVE state code in channel_error.
        values.put("channel_error", Entry.EntryState.INACTIVE.getCode());
        values.put("fulltext", 0);
        Uri uri = resolver.insert(NewsUris.appendQueryParam(NewsUris.getFeedsUri(), "auto_synchronize", "false"), values);
        return Long.parseLong(NewsUris.getFeedIdFromUri(uri));
    }

    /**
     * Inserts one unread, non-favourite news row and returns the id from the last segment of the
     * returned URI. The link embeds the date, so each row's link differs. The description wraps
     * "Text of <title>" in a paragraph; the card mode shows it as plain text.
     */
    static long insertNews(ContentResolver resolver, long feed, String title, long date) {
        ContentValues values = new ContentValues();
        values.put("news_title", title);
        values.put("news_link", "http://feed.example/" + date);
        values.put("news_description", "<p>Text of " + title + "</p>");
        values.put("news_date", date);
        values.put("news_read", 0);
        values.put("news_favorite", 0);
        values.put("feed_id", feed);
        return Long.parseLong(resolver.insert(NewsUris.getNewsUri(), values).getLastPathSegment());
    }

    /** Runs the main looper and lets the store's and the loaders' threads work until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // At most 300 rounds, each advancing the looper clock by 20 ms and sleeping 10 ms of real
        // time, so about 3 s of real waiting before the AssertionError.
        for (int i = 0; i < 300; i++) {
            // idleFor runs the main-looper tasks that fall due within the advanced time; the sleep
            // that follows gives the store's and loaders' threads real time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * A fixed settle with no condition: 20 rounds, or 400 ms of looper time and about 100 ms of
     * real time. Enough for dialogs and clicks, but not a guarantee for background work.
     */
    static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /**
     * Reads one column of one news row as an int. include_deleted=true keeps rows that carry a
     * delete timestamp visible, so removals can still be checked. Columns ending in "_ts" are
     * reduced to 1 when set and 0 when null; for example, a removed row gives news_delete_ts = 1.
     * The assertion fails when no row has this id.
     */
    static int flag(ContentResolver resolver, long id, String column) {
        Cursor cursor = resolver.query(NewsUris.getNewsUri(id).buildUpon().appendQueryParameter("include_deleted", "true").build(),
                new String[]{column}, null, null, null);
        assertTrue(cursor.moveToFirst());
        int value = cursor.isNull(0) ? 0 : 1;
        // Only timestamp columns keep the null test above; the others overwrite it with the stored
        // int.
        if (!column.endsWith("_ts")) {
            value = cursor.getInt(0);
        }
        cursor.close();
        return value;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string. contentEquals
     * compares any CharSequence, so styled text matches too.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the entry of the latest dialog (a context menu, a list or an ItemDialog) showing this text. */
    static void clickInDialog(String text) throws Exception {
        // Framework list dialogs are matched by each adapter item's toString(). Any other dialog,
        // including the support AlertDialog, which is not an android.app.AlertDialog, falls
        // through to a search of its view tree.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        if (dialog instanceof android.app.AlertDialog && ((android.app.AlertDialog) dialog).getListView() != null) {
            ListView listView = ((android.app.AlertDialog) dialog).getListView();
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                if (text.equals(listView.getAdapter().getItem(i).toString())) {
                    listView.performItemClick(null, i, listView.getAdapter().getItemId(i));
                    idle();
                    return;
                }
            }
        }
        View view = findText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no '" + text + "' in the dialog", view);
        // A label inside a menu row is usually not clickable itself, so the walk climbs to the
        // first clickable ancestor, whose listener handles the choice.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    void start() throws Exception {
        // the drawer reopens the source read last: the feed
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("comcid", feed).commit();
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        fragment = activity.getFragment();
        list = (RecyclerView) fragment.getView().findViewById(R.id.channel_news);
        // Both parts are needed: the fragment must have switched to the feed's URI, and the
        // adapter must hold the full first page of 25 rows.
        waitFor("first page", () -> NewsUris.getFeedNewsUriById(feed).equals(fragment.getDataUri())
                && list.getAdapter().getItemCount() == 25);
    }

    String title(int position) {
        // Only laid-out positions have a holder; a position off screen gives null and the cast
        // line throws.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.news_title)).getText().toString();
    }

    /** Presses the drawer's view-mode button, as the user does. */
    ViewModePreference.ViewMode nextViewMode() throws Exception {
        // The drawer button's content description names the mode that comes after the current one,
        // so the expected text is built from the label of the mode with the next id.
        String description = activity.getString(R.string.news_view, activity.getString(ViewModePreference.ViewMode.fromId(
                ViewModePreference.getInstance().getViewMode().getId() + 1).getLabelRes()));
        View button = findDescription(activity.getWindow().getDecorView(), description);
        assertNotNull(button);
        button.performClick();
        idle();
        return ViewModePreference.getInstance().getViewMode();
    }

    static View findDescription(View view, String description) {
        // Requiring click listeners skips views that only carry the same description as a label.
        if (view.hasOnClickListeners() && view.getContentDescription() != null && description.equals(view.getContentDescription().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void setViewMode(ViewModePreference.ViewMode mode) throws Exception {
        // At most four presses, the number of distinct modes the first test sees while cycling,
        // after which the mode must match.
        for (int i = 0; i < 4 && !mode.equals(ViewModePreference.getInstance().getViewMode()); i++) {
            nextViewMode();
        }
        assertEquals(mode, ViewModePreference.getInstance().getViewMode());
    }

    MenuItem menuItem(int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(id);
    }

    void longPress(int position) throws Exception {
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
    }

    @Test
    public void showsFeedInEachViewModeAndPagesOn() throws Exception {
        start();
        assertEquals("News 0", title(0));

        Set<Integer> seen = new HashSet<Integer>();
        // Four presses from any start mode must visit four distinct modes, and each mode is
        // checked by its layout manager and by the views its row layout has or lacks.
        for (int i = 0; i < 4; i++) {
            ViewModePreference.ViewMode mode = nextViewMode();
            seen.add(mode.getId());
            View row = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("News 0", title(0));
            if (ViewModePreference.ViewMode.CARD.equals(mode)) {
                assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
                assertNotNull(row.findViewById(R.id.read_button));
                assertEquals("Text of News 0", ((TextView) row.findViewById(R.id.news_desc)).getText().toString());
            } else if (ViewModePreference.ViewMode.GRID.equals(mode)) {
                // 411dp wide: two spans of 180dp
                assertEquals(2, ((StaggeredGridLayoutManager) list.getLayoutManager()).getSpanCount());
                assertNull(row.findViewById(R.id.news_feed_name));
            } else if (ViewModePreference.ViewMode.LINE.equals(mode)) {
                assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
                assertNull(row.findViewById(R.id.news_image));
                assertEquals("Feed", ((TextView) row.findViewById(R.id.news_feed_name)).getText().toString());
            } else {
                assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
                assertNotNull(row.findViewById(R.id.news_image));
            }
        }
        assertEquals(4, seen.size());

        // scrolling near the end of the first page loads the next one
        list.scrollToPosition(24);
        waitFor("second page", () -> list.getAdapter().getItemCount() == NEWS);
    }

    static void clickButton(int which) throws Exception {
        // The support and framework AlertDialog classes are unrelated, so each needs its own cast
        // to reach getButton.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** Drags a row sideways with the finger, as the swipe manager expects it. */
    void swipe(int position, boolean left) throws Exception {
        // The gesture runs along the row's vertical centre, from 20 px inside one edge to 20 px
        // inside the other, in ten moves 10 ms apart, with the up event at 110 ms. For a list 600
        // px wide, a left swipe goes from 580 to 20 in steps of 56 px.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        float from = left ? list.getWidth() - 20 : 20;
        float to = left ? 20 : list.getWidth() - 20;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, to, y, 0));
        idle();
    }

    void waitForFlag(long id, String column, int value) throws Exception {
        waitFor(column + " of " + id, () -> flag(resolver, id, column) == value);
    }

    @Test
    public void unreadOnlyHidesReadRowsAndSearchNarrows() throws Exception {
        // Rows 0 and 1 are marked read before the activity starts, so they are already in the
        // first load.
        ContentValues read = new ContentValues();
        read.put("news_read", 1);
        resolver.update(NewsUris.getNewsUri(ids[0]), read, null, null);
        resolver.update(NewsUris.getNewsUri(ids[1]), read, null, null);
        start();
        assertEquals(ids[0], list.getAdapter().getItemId(0));

        // the toolbar spinner: "Unread only"
        Spinner spinner = (Spinner) activity.findViewById(R.id.toolbar_spinner);
        // Entry 0 of the toolbar spinner is the unread-only filter.
        assertEquals(activity.getString(R.string.show_only_unread_news), spinner.getAdapter().getItem(0));
        spinner.setSelection(0);
        // With rows 0 and 1 hidden, ids[2] moves to the top.
        waitFor("unread only", () -> list.getAdapter().getItemId(0) == ids[2]);
        assertTrue(fragment.buildSelection().contains("news_read = 0"));

        MenuItem search = menuItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Alpha", false);
        // Search narrows within the unread filter to the single "Alpha story 7" row.
        waitFor("search", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(ids[7], list.getAdapter().getItemId(0));
        search.collapseActionView();

        // the unread news of all feeds: a list uri without a numeric id
        fragment.setDataSource("Unread", NewsUris.getUnreadsUri());
        waitFor("unread news", () -> list.getAdapter().getItemCount() == 25 && list.getAdapter().getItemId(0) == ids[2]);
    }

    @Test
    public void unreadOnlyMarkAboveReadThenNextPageKeepsThePlace() throws Exception {
        start();
        setViewMode(ViewModePreference.ViewMode.LINE);
        ((Spinner) activity.findViewById(R.id.toolbar_spinner)).setSelection(0);
        waitFor("unread only", () -> fragment.buildSelection().contains("news_read = 0"));
        // Marking rows 0 to 2 read under the unread filter removes them from the list, so 27 rows
        // remain once the second page is in.
        longPress(3);
        clickInDialog(activity.getString(R.string.mark_above_as_read));
        waitFor("rows above gone", () -> list.getAdapter().getItemId(0) == ids[3]);
        list.scrollToPosition(24);
        waitFor("second page", () -> list.getAdapter().getItemCount() == NEWS - 3);
        idle();
        // A first visible position above 0 shows the list did not jump back to the top when the
        // page was added.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        // back to all news: the mode outlives the test in the app's sorting store
        ((Spinner) activity.findViewById(R.id.toolbar_spinner)).setSelection(1);
        waitFor("all news", () -> !String.valueOf(fragment.buildSelection()).contains("news_read = 0"));
    }

    @Test
    public void swipeMarksReadAndFavourite() throws Exception {
        start();
        setViewMode(ViewModePreference.ViewMode.DEFAULT);
        // A left swipe marks the row read, and a right swipe marks it favourite without marking it
        // read.
        swipe(0, true);
        waitForFlag(ids[0], "news_read", 1);
        swipe(1, false);
        waitForFlag(ids[1], "news_favorite", 1);
        assertEquals(0, flag(resolver, ids[1], "news_read"));
    }

    @Test
    public void contextMenuMarksAboveRemovesAndTags() throws Exception {
        start();
        setViewMode(ViewModePreference.ViewMode.LINE);

        // Long-pressing row 3 and choosing "mark above" marks rows 0 to 2 read but leaves row 3
        // itself unread.
        longPress(3);
        clickInDialog(activity.getString(R.string.mark_above_as_read));
        for (int i = 0; i < 3; i++) {
            waitForFlag(ids[i], "news_read", 1);
        }
        assertEquals(0, flag(resolver, ids[3], "news_read"));

        longPress(4);
        clickInDialog(activity.getString(R.string.add_tag));
        ((AutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.tag_name)).setText("Later");
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // Exactly one tag row must exist for ids[4] right after the dialog's positive button.
        Cursor tags = resolver.query(NewsUris.getNewsTagsUriById(ids[4]), null, null, null, null);
        assertEquals(1, tags.getCount());
        tags.close();
        // the list shows the new tag on the row
        waitFor("tag on row", () -> {
            View tagsView = list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.tags);
            return tagsView.getVisibility() == View.VISIBLE && ((TextView) tagsView).getText().toString().contains("Later");
        });

        longPress(5);
        clickInDialog(activity.getString(R.string.action_remove));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // Removal sets a delete timestamp, and the list closes the gap so that position 5 now
        // holds ids[6].
        waitForFlag(ids[5], "news_delete_ts", 1);
        waitFor("row removed", () -> list.getAdapter().getItemId(5) == ids[6]);
    }

    @Test
    public void bulkSelectionMarksReadAndRemovesKeepingFavourites() throws Exception {
        ContentValues favorite = new ContentValues();
        favorite.put("news_favorite", 1);
        // ids[9] is made a favourite before start so that the later "remove" must keep it.
        resolver.update(NewsUris.getNewsUri(ids[9]), favorite, null, null);
        start();
        setViewMode(ViewModePreference.ViewMode.LINE);

        longPress(0);
        // Bulk mode starts with the long-pressed row 0 selected; tapping rows 1 and 2 adds them,
        // so "read" marks rows 0 to 2 and leaves row 3 unread.
        clickInDialog(activity.getString(R.string.bulk_action));
        for (int position = 1; position <= 2; position++) {
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            idle();
        }
        assertEquals(activity.getString(R.string.bulk_action), activity.getSupportActionBar().getTitle());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.context_menu, 0);
        idle();
        clickInDialog(activity.getString(R.string.action_read));
        for (int i = 0; i < 3; i++) {
            waitForFlag(ids[i], "news_read", 1);
        }
        assertEquals(0, flag(resolver, ids[3], "news_read"));

        // select all, then remove keeping favourites
        longPress(3);
        // A second bulk session with "select all" then remove must set the delete timestamp on
        // every row except the favourite, leaving one row in the list.
        clickInDialog(activity.getString(R.string.bulk_action));
        toolbar.getMenu().performIdentifierAction(R.id.context_menu, 0);
        idle();
        clickInDialog(activity.getString(R.string.select_all));
        toolbar.getMenu().performIdentifierAction(R.id.remove, 0);
        idle();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitForFlag(ids[NEWS - 1], "news_delete_ts", 1);
        assertEquals(1, flag(resolver, ids[0], "news_delete_ts"));
        assertEquals(0, flag(resolver, ids[9], "news_delete_ts"));
        waitFor("only the favourite left", () -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void markAllReadAsksUntilToldNotToAndRemoveReadKeepsFavourites() throws Exception {
        ContentValues favorite = new ContentValues();
        favorite.put("news_favorite", 1);
        // ids[1] is made a favourite so the read-removal button must spare it.
        resolver.update(NewsUris.getNewsUri(ids[1]), favorite, null, null);
        start();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.context_menu, 0);
        idle();
        clickInDialog(activity.getString(R.string.markup_all_news_as_read));
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.do_not_show_again)).setChecked(true);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitForFlag(ids[NEWS - 1], "news_read", 1);
        assertEquals(1, flag(resolver, ids[0], "news_read"));

        // told not to ask: the next time it marks at once
        ContentValues unread = new ContentValues();
        unread.put("news_read", 0);
        // One row is made unread again; the second "mark all as read" then acts without a dialog,
        // so no button is pressed.
        resolver.update(NewsUris.getNewsUri(ids[0]), unread, null, null);
        toolbar.getMenu().performIdentifierAction(R.id.context_menu, 0);
        idle();
        clickInDialog(activity.getString(R.string.markup_all_news_as_read));
        waitForFlag(ids[0], "news_read", 1);

        // After the marks above every row is read, so removing read news leaves only the favourite
        // ids[1].
        fragment.getView().findViewById(R.id.fab_delete).performClick();
        idle();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitForFlag(ids[0], "news_delete_ts", 1);
        assertEquals(0, flag(resolver, ids[1], "news_delete_ts"));
        waitFor("only the favourite left", () -> list.getAdapter().getItemCount() == 1);
    }
}
