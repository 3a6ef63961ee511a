/*
 * Robolectric tests that drive the feed, group, filter and topic screens against the real content
 * provider. The host Activity only records the intents that the screens' start helpers send.
 * launch then takes each intent from the host and builds the activity it names. Because AsyncTasks
 * run inline while loaders and writes run on their own threads, waitFor pumps the main looper and
 * sleeps until a condition holds. The rows are checked with direct resolver queries. The phrase
 * test points the HTTP proxy at a local HostsServer, and tearDown clears those properties again.
 */
package com.mirero.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.mirero.news.presentation.activity.impl.ControllerActivity;
import com.mirero.news.presentation.activity.impl.SingleFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import stubs.server.HostsServer;
import unnamed.Entry;
import unnamed.GroupListAdapter;
import unnamed.NewsUris;
import unnamed.TopicSelectionFragment;

/**
 * Feeds, groups, filters and topics as the app opens them: ControllerActivity (new feed, feed
 * settings, groups) and TopicSelectionFragment in SingleFragmentActivity, over the real provider.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedManagementTest {
    private Application app;
    private ContentResolver resolver;
    /** The screen that opens the others (HomeActivity in the app). */
    private Activity host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // AsyncTask work now runs inline on the thread that executes the task, instead of on a
        // background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A bare Activity is enough here: it only needs a shadow that records the started intents.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Cleared so that tests run after the phrase test do not send HTTP through the local
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void feedSavedByAddressIsStoredInItsGroupAndSynced_sameAddressRefused() {
        long group = insertGroup("Tech", 0);
        // The orders 4 and 2 are out of sequence. A saved order of 5 shows the new feed follows
        // the highest order plus one, not the feed count, which would give 2 or 3.
        insertFeed("http://other.example.com/feed", group, 4);
        insertFeed("http://other.example.com/news", group, 2);
        Activity activity = openNewFeed();
        // Spinner position 1 must map to the Tech group, since channel_parent is compared with its
        // id below.
        typeFeed(activity, "http://feeds.example.com/rss", "My feed", 1, true);
        menu(activity, R.id.action_done);
        waitFor(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The extra defaults to 0 if the screen sent no id.
        long id = result.getLongExtra("CREATED_FEED_ID", 0);
        try (Cursor c = resolver.query(NewsUris.getFeedUri(id), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("http://feeds.example.com/rss", str(c, "channel_link"));
            assertEquals("My feed", str(c, "channel_title"));
            assertEquals(group, c.getLong(c.getColumnIndex("channel_parent")));
            assertEquals(1, c.getInt(c.getColumnIndex("fulltext")));
            assertEquals(Entry.EntryState.PENDING.getCode(), c.getInt(c.getColumnIndex("channel_error")));
            // It goes after the group's last feed.
            assertEquals(5, c.getInt(c.getColumnIndex("channel_order")));
        }
        // Saving starts a sync service for just the new feed, with its id in sync_id.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(id, sync.getLongExtra("sync_id", -1));

        // The same address again, in other letter case, is refused and nothing is stored.
        Activity again = openNewFeed();
        // Only the letter case of the address differs from the feed saved above.
        typeFeed(again, "HTTP://feeds.example.com/RSS", "", 0, false);
        menu(again, R.id.action_done);
        idle();
        assertFalse(again.isFinishing());
        assertEquals(app.getString(R.string.channel_address_is_exist), ShadowToast.getTextOfLatestToast());
        // 3 means the two feeds inserted in setup plus the one saved above; the refused address
        // added nothing.
        assertEquals(3, count(NewsUris.getFeedsUri()));
    }

    @Test
    public void existingFeedEditedFromDrawerKeepsAddressAndStoresTitleGroupFullText() {
        long group = insertGroup("Tech", 0);
        // Group 0 means the feed has no channel_parent, so its group only comes from the edit
        // below.
        long feed = insertFeed("http://feeds.example.com/a", 0, 3);
        ContentValues titled = new ContentValues();
        titled.put("channel_title", "Old title");
        // insertFeed stores no title, so one is set here to check that the screen loads it.
        resolver.update(NewsUris.getFeedUri(feed), titled, null, null);
        // The drawer's "edit feed" action.
        ControllerActivity.startWithUri(host, NewsUris.getFeedUriById(Long.toString(feed)));
        Activity activity = launch(ControllerActivity.class);
        EditText title = activity.findViewById(R.id.title);
        // The fields are filled by a loader, so they are read only after the loading view is gone.
        waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals("Old title", title.getText().toString());
        assertEquals("http://feeds.example.com/a", ((EditText) activity.findViewById(R.id.address)).getText().toString());

        typeFeed(activity, "http://feeds.example.com/a", "New title", 1, true);
        menu(activity, R.id.action_done);
        waitFor(activity::isFinishing);
        try (Cursor c = resolver.query(NewsUris.getFeedUri(feed), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("New title", str(c, "channel_title"));
            assertEquals("http://feeds.example.com/a", str(c, "channel_link"));
            assertEquals(group, c.getLong(c.getColumnIndex("channel_parent")));
            assertEquals(1, c.getInt(c.getColumnIndex("fulltext")));
        }
        // Still one row: editing updated the feed in place rather than inserting a new one.
        assertEquals(1, count(NewsUris.getFeedsUri()));
    }

    @Test
    public void phraseListsFeedsFromSearchServerAndPickedOnesAreStored() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // HostsServer.start returns its port. With these proxy properties set, plain HTTP requests
        // go to that local server.
        System.setProperty("http.proxyPort", Integer.toString(HostsServer.start()));
        Activity activity = openNewFeed();
        // A phrase, not an address: Done searches, and the count of 0 below shows nothing is
        // stored yet.
        typeFeed(activity, "computers", "", 0, false);
        menu(activity, R.id.action_done);
        ListView list = activity.findViewById(R.id.feeds_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // Two feeds match the phrase, then the Google News search entry.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(0, count(NewsUris.getFeedsUri()));
        List<String> picked = new ArrayList<>();
        // Rows 0 and 2 are clicked. Each link is read from the adapter's item, so the stored rows
        // can be matched by channel_link afterwards.
        for (int i : new int[]{0, 2}) {
            View row = list.getAdapter().getView(i, null, list);
            row.performClick();
            picked.add(((Entry) list.getAdapter().getItem(i)).getLink());
        }
        menu(activity, R.id.action_done);
        waitFor(activity::isFinishing);

        // Only the two picked entries are stored, each exactly once.
        assertEquals(2, count(NewsUris.getFeedsUri()));
        for (String link : picked) {
            assertEquals(1, count(NewsUris.getFeedsUri(), "channel_link = ?", link));
        }
        assertTrue(picked.get(0).startsWith("http://news.google.com/news?"));
    }

    @Test
    public void groupIsAddedRenamedRemovedAndRestored_blankNameRefused() {
        Activity activity = openGroups();
        RecyclerView list = activity.findViewById(R.id.groups_list);

        activity.findViewById(R.id.groups_fab).performClick();
        AlertDialog dialog = latestDialog();
        // A name made only of spaces is refused: the dialog stays open and shows the empty-name
        // toast.
        positive(dialog, R.id.group_text, "  ");
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.group_name_empty), ShadowToast.getTextOfLatestToast());
        positive(dialog, R.id.group_text, "Tech");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        try (Cursor c = resolver.query(NewsUris.getGroupsUri(true), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Tech", str(c, "channel_title"));
            // A group is stored with the ACTIVE state code.
            assertEquals(Entry.EntryState.ACTIVE.getCode(), c.getInt(c.getColumnIndex("channel_error")));
        }

        // Rename: the dialog opens with the group's name.
        row(list, 0).performClick();
        dialog = latestDialog();
        assertEquals("Tech", ((EditText) dialog.findViewById(R.id.group_text)).getText().toString());
        positive(dialog, R.id.group_text, "Science");
        waitFor(() -> count(NewsUris.getGroupsUri(true), "channel_title = ?", "Science") == 1);

        // Remove, then undo: the group comes back and stays stored.
        row(list, 0).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The row leaves the list at once. The stored row is still counted after the undo below.
        assertEquals(0, list.getAdapter().getItemCount());
        View undo = activity.findViewById(R.id.snackbar_action);
        undo.performClick();
        // Five seconds on the main looper lets the undo's work and the snackbar's timers run
        // before the counts are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, count(NewsUris.getGroupsUri(true)));

        // Remove without undo: the row is deleted once the snackbar closes.
        row(list, 0).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Ten seconds lets the snackbar close without an undo. The delete then runs off the main
        // thread, so waitFor polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> count(NewsUris.getGroupsUri(true)) == 0);
    }

    @Test
    public void groupsReorderByDraggingTheHandle() {
        // The orders start at 0, 1 and 2. Dragging A from row 0 to row 2 should store A=2, B=0 and
        // C=1.
        long a = insertGroup("A", 0), b = insertGroup("B", 1), c = insertGroup("C", 2);
        Activity activity = openGroups();
        RecyclerView list = activity.findViewById(R.id.groups_list);
        // The drag needs laid-out child views for their positions, not only the adapter count.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);

        drag(list, 0, 2);
        waitFor(() -> order(a) == 2);
        assertEquals(0, order(b));
        assertEquals(1, order(c));
    }

    @Test
    public void groupDragStoresEveryNewOrderBesideAGroupOfIdZero() {
        GroupListAdapter adapter = new GroupListAdapter(app);
        // Row id 0 has order 0, row 5 (A) has order 1 and row 6 (B) has order 2.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "channel_title", "channel_order", "auto_images"});
        cursor.addRow(new Object[]{0, "Unsaved", 0, 1});
        cursor.addRow(new Object[]{5, "A", 1, 1});
        cursor.addRow(new Object[]{6, "B", 2, 1});
        adapter.setCursor(cursor);
        List<Map<String, String>> changes = new ArrayList<>();
        adapter.setListener(new GroupListAdapter.GroupListener() {
            public void onGroupSelected(Entry group) {
            }

            public void onOrderChanged(Map<String, String> pairs) {
                changes.add(pairs);
            }
        });
        // Moving B from position 2 to position 1 puts it above A, so B gets order 1 and A gets
        // order 2. The row with id 0 keeps order 0 and is not in the map.
        adapter.onMoveItem(2, 1);
        // A TreeMap sorts the keys, so the string has a fixed order.
        assertEquals("{5=2, 6=1}", new TreeMap<>(changes.get(0)).toString());
    }

    @Test
    public void feedFilterIsAddedEditedAndRemoved() {
        long feed = insertFeed("http://feeds.example.com/a", 0, 0);
        // Opened with the feed's URI, the screen shows that feed's filter list.
        ControllerActivity.startWithUri(host, NewsUris.getFeedUri(feed));
        Activity activity = launch(ControllerActivity.class);
        RecyclerView list = activity.findViewById(R.id.filter_list);
        Uri filters = NewsUris.getFeedFiltersUriById(feed);

        activity.findViewById(R.id.filter_fab).performClick();
        AlertDialog dialog = latestDialog();
        ((CheckBox) dialog.findViewById(R.id.is_allow)).setChecked(true);
        positive(dialog, R.id.filter_text, "football");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        try (Cursor c = resolver.query(filters, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("football", str(c, "pattern"));
            assertEquals(1, c.getInt(c.getColumnIndex("is_allow")));
            assertEquals(feed, c.getLong(c.getColumnIndex("feed_id")));
        }

        row(list, 0).performClick();
        dialog = latestDialog();
        // The dialog reopens with the stored allow flag.
        assertTrue(((CheckBox) dialog.findViewById(R.id.is_allow)).isChecked());
        ((CheckBox) dialog.findViewById(R.id.is_allow)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.for_title)).setChecked(true);
        positive(dialog, R.id.filter_text, "cricket");
        // Editing changes the same row: the new pattern, allow off, and applied to the title.
        waitFor(() -> count(filters, "pattern = ? AND is_allow = 0 AND is_applied_to_title = 1", "cricket") == 1);

        row(list, 0).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Removal also waits for the snackbar to close; the delete itself is then polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> count(filters) == 0);
    }

    @Test
    public void pickedTopicsBecomeFeeds() {
        SingleFragmentActivity.startFragment(host, TopicSelectionFragment.create());
        Activity activity = launch(SingleFragmentActivity.class);
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // Waits until at least two topic cells are bound and loading has finished, so both clicks
        // have targets.
        waitFor(() -> grid.getChildCount() >= 2 && activity.findViewById(R.id.loading).getVisibility() == View.GONE);

        row(grid, 0).performClick();
        row(grid, 1).performClick();
        idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0));
        // Progress shows, and so Done is off, until the batch's result comes back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        waitFor(activity::isFinishing);

        // One feed for each picked topic.
        assertEquals(2, count(NewsUris.getFeedsUri()));
        assertEquals(1, count(NewsUris.getFeedsUri(), "channel_title = ? AND channel_link LIKE ? AND channel_error = 1",
                app.getString(R.string.topic_news), "http://news.google.com/news?%topic=w"));
        assertEquals(1, count(NewsUris.getFeedsUri(), "channel_title = ? AND channel_link LIKE ?",
                app.getString(R.string.entertainment_news), "%topic=e"));
        // Made without their own sync, then all feeds are synced at once.
        assertEquals(0L, shadowOf(app).getNextStartedService().getLongExtra("sync_id", -1));
    }

    // --- helpers ---

    private Activity openNewFeed() {
        // HomeActivity's "new feed" opens the screen with no extras (startForResult).
        Activity activity = Robolectric.buildActivity(ControllerActivity.class,
                new Intent(app, ControllerActivity.class)).setup().get();
        // typeFeed calls setSelection on the groups spinner, so this waits for its adapter and for
        // the loading view to go.
        waitFor(() -> {
            Spinner groups = activity.findViewById(R.id.groups_spinner);
            return groups.getAdapter() != null && activity.findViewById(R.id.loading).getVisibility() == View.GONE;
        });
        return activity;
    }

    private Activity openGroups() {
        // Started with no URI, the screen opens the group list.
        ControllerActivity.start(host);
        Activity activity = launch(ControllerActivity.class);
        waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Takes the host's next started intent, checks that it names the expected class, and builds
     * the activity with that intent so its extras reach the screen.
     */
    private <T extends Activity> T launch(Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * group is a spinner position, not a group id.
     */
    private void typeFeed(Activity activity, String address, String title, int group, boolean fullText) {
        ((EditText) activity.findViewById(R.id.address)).setText(address);
        ((EditText) activity.findViewById(R.id.title)).setText(title);
        ((Spinner) activity.findViewById(R.id.groups_spinner)).setSelection(group);
        ((CheckBox) activity.findViewById(R.id.fulltext)).setChecked(fullText);
    }

    /**
     * Idles before, so the toolbar menu is in place, and after, so work posted by the item runs.
     * Fails when no item with this id handles the action.
     */
    private void menu(Activity activity, int id) {
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /**
     * Idles first, so a dialog opened by a posted click already exists.
     */
    private AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Whether the dialog closes is left to the button's handler, as the blank-name check shows.
     */
    private void positive(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null until the row is bound and laid out, so
        // this waits first.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Presses the row's drag handle, moves it down over the target row and lets go.
     */
    private void drag(RecyclerView list, int from, int to) {
        View handle = row(list, from).findViewById(R.id.handler);
        View target = row(list, to);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // The handle's centre in window coordinates; subtracting the list's window position gives
        // the list-relative point that dispatchTouchEvent expects.
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        list.getLocationInWindow(at);
        x -= at[0];
        y -= at[1];
        // Two pixels above the target's bottom edge, so the pointer stays inside the target row.
        float endY = target.getBottom() - 2;
        // The drag manager redraws on every frame while dragging: frames run only as time passes.
        ShadowChoreographer.setPaused(true);
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
        // Ten moves with event times 20 ms apart. The looper advances 20 ms after each move so
        // that one frame can run.
        for (int i = 1; i <= 10; i++) {
            float step = y + (endY - y) * i / 10f;
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, step, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Released at t+300, after the last move at t+200.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, x, endY, 0));
        // Lets the drop's settling and the order write run before frames are unpaused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Unpaused so later steps and tests run frames normally.
        ShadowChoreographer.setPaused(false);
    }

    private long insertGroup(String title, int order) {
        ContentValues values = new ContentValues();
        values.put("channel_title", title);
        values.put("channel_error", Entry.EntryState.ACTIVE.getCode());
        values.put("fulltext", 1);
        values.put("channel_order", order);
        // The id is the last path segment of the inserted URI.
        return Long.parseLong(resolver.insert(NewsUris.getGroupsUri(true), values).getLastPathSegment());
    }

    private long insertFeed(String link, long group, int order) {
        ContentValues values = new ContentValues();
        values.put("channel_link", link);
        values.put("channel_order", order);
        // Group 0 leaves channel_parent unset rather than storing 0.
        if (group != 0) {
            values.put("channel_parent", group);
        }
        values.put("channel_error", Entry.EntryState.PENDING.getCode());
        values.put("fulltext", 0);
        Uri uri = NewsUris.appendQueryParam(NewsUris.getFeedsUri(), "auto_synchronize", "false");
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    private int order(long group) {
        try (Cursor c = resolver.query(NewsUris.getGroupsUri(true), new String[]{"channel_order"}, "_id = " + group, null, null)) {
            // Returns -1 when no group has that id.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            // Returns -1 when the provider returns no cursor. count(uri) passes a null selection
            // and no arguments.
            return c == null ? -1 : c.getCount();
        }
    }

    private int count(Uri uri) {
        return count(uri, null);
    }

    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loaders and the store's writes run on their own threads: run the main looper until the
     * condition holds.
     */
    private static void waitFor(BooleanSupplier condition) {
        // Runs 300 rounds of 10 ms on the looper plus 10 ms of sleep, so it gives up after about 3
        // s of scheduler time and at least 3 s of wall time.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt during the wait fails the test.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }
}
