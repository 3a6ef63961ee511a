/*
 * Drives the app from the launch intent under Robolectric. Each test resolves the package's launch
 * intent, lets the splash activity hand off to HomeActivity, and then works on Home's drawer
 * RecyclerView, its context-menu dialogs or the settings screen. addStore fills the store through
 * the app's ContentResolver, and the checks read it back through that resolver or through the
 * views on screen. Time moves only inside settle, which idles the main looper in 50 ms slices, so
 * every delayed step needs settle or waitFor before an assertion. newProcess clears static
 * per-process state, so a second openFromLauncher behaves like a fresh start over the same
 * database.
 */
package com.mirero.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.mirero.news.presentation.activity.impl.HomeActivity;
import com.mirero.news.presentation.activity.impl.IntroActivity;
import com.mirero.news.presentation.activity.impl.NewsSplashActivity;
import com.mirero.news.presentation.activity.impl.SettingsActivity;
import com.mirero.news.presentation.activity.impl.SingleFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

import unnamed.AdMobPresenter;
import unnamed.Entry;
import unnamed.NewsListFragment;
import unnamed.NewsUris;
import unnamed.Preferences;
import unnamed.TopicSelectionFragment;

/**
 * Start, home and its drawer, from the launcher activity the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;
    private ContentResolver resolver;
    /**
     * Row ids that addStore sets. They stay 0 in tests that never call it.
     */
    private long group;
    private long feedA;
    private long feedB;
    private long tag;
    /**
     * Replaced on every openFromLauncher. The later-open check reads the splash from the second
     * launch through this field.
     */
    private NewsSplashActivity splash;

    @Before
    public void setUp() throws Exception {
        // The resolver is bound to the Robolectric application, so the test and the app's provider
        // share one store within a test.
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Static caches are reset before each test, so every test starts as a first open and the
        // topic picker appears.
        newProcess();
        IInAppBillingService.StandIn.offer(app);
    }

    @Test
    public void firstOpenShowsTopicPickerOnce() {
        ActivityController<HomeActivity> home = openFromLauncher();

        // getNextStartedActivity removes the intent from the shadow's queue. Because the picker is
        // consumed here, the null check after recreate only sees starts made by the recreated
        // Home.
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(SingleFragmentActivity.class.getName(), picker.getComponent().getClassName());
        // Building the host from the recorded intent proves the intent alone tells
        // SingleFragmentActivity to show the topic picker.
        SingleFragmentActivity host = Robolectric.buildActivity(SingleFragmentActivity.class, picker).setup().get();
        assertTrue(host.getFragment() instanceof TopicSelectionFragment);

        // recreate keeps the static state that newProcess would clear, so the picker must not be
        // started again.
        home.recreate();
        settle(500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void drawerListsSourcesAndLaterOpenShowsTheLastOne() throws Exception {
        addStore();
        ActivityController<HomeActivity> home = openFromLauncher();
        shadowOf(app).getNextStartedActivity(); // the first open's topic picker
        RecyclerView drawer = home.get().findViewById(R.id.recycler_view);

        // The expected counts follow from addStore. Today is 2 because both news are dated now.
        // Favorites is 1 because only News A is favourite. Tech is 2 because both feeds belong to
        // it. Saved is 1 because its single link is News A. The counts are compared as the text
        // the row shows.
        assertEquals("2", countOf(row(drawer, "Today")));
        assertEquals("1", countOf(row(drawer, "Favorites")));
        assertEquals("2", countOf(row(drawer, "All news")));
        assertEquals("2", countOf(row(drawer, "Tech")));
        assertEquals("1", countOf(row(drawer, "Feed A")));
        assertEquals("1", countOf(row(drawer, "Feed B")));
        assertEquals("1", countOf(row(drawer, "Saved")));

        // A feed's last sync error is shown under its title.
        ContentValues error = new ContentValues();
        error.put("sync_error_message", "Not a feed");
        // The error is written straight to the provider, not through the UI, so the drawer must
        // notice the change by itself. settle(1500) gives it time to reload.
        resolver.update(NewsUris.getFeedUri(feedA), error, null, null);
        settle(1500);
        TextView shown = row(drawer, "Feed A").findViewById(R.id.drawer_item_error);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals("Not a feed", shown.getText().toString());

        // A tap on a group's arrow folds and unfolds it; the drawer stays open and the list shown stays.
        View panel = drawer;
        // Climbs from the RecyclerView to the child that sits directly under DrawerLayout, because
        // openDrawer and isDrawerOpen take that panel view.
        while (!(panel.getParent() instanceof DrawerLayout)) {
            panel = (View) panel.getParent();
        }
        DrawerLayout layout = (DrawerLayout) panel.getParent();
        // Opening without animation makes isDrawerOpen true at once, with no animation to run.
        layout.openDrawer(panel, false);
        Uri shownBefore = ((NewsListFragment) home.get().getFragment()).getDataUri();
        // tap sends real touch events through the drawer rather than calling performClick, so the
        // RecyclerView's own touch handling decides what the arrow does.
        tap(drawer, row(drawer, "Tech").findViewById(R.id.drawer_item_expand));
        // hasText ignores views that are not shown, so a folded group's feed rows no longer count.
        assertFalse(hasText(drawer, "Feed A"));
        assertTrue(layout.isDrawerOpen(panel));
        assertEquals(shownBefore, ((NewsListFragment) home.get().getFragment()).getDataUri());
        tap(drawer, row(drawer, "Tech").findViewById(R.id.drawer_item_expand));
        assertTrue(hasText(drawer, "Feed A"));

        row(drawer, "Feed B").performClick();
        settle(1500);
        NewsListFragment list = home.get().getFragment();
        // Clicking a feed row replaces the list's data uri with that feed's news uri, and the list
        // then holds only Feed B's news.
        assertEquals(NewsUris.getFeedNewsUri(Long.toString(feedB)), list.getDataUri());
        assertTrue(hasText(list.getView(), "News B"));
        assertFalse(hasText(list.getView(), "News A"));

        // A later open: a new process over the same files.
        home.pause().stop().destroy();
        newProcess();
        home = openFromLauncher();
        Object flow = splash.findTaskFragment().getTask().getCallback();
        // adLoader is a private field of the splash task's callback, so reflection is the only way
        // to check which loader the later open used.
        Field loader = flow.getClass().getDeclaredField("adLoader");
        loader.setAccessible(true);
        assertTrue(loader.get(flow) instanceof AdMobPresenter); // its stand-in reports no ad, so Home opened
        // openFromLauncher already took Home's intent off the queue, so null here means Home
        // started no topic picker on this second open.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The toolbar shows the title of the feed restored from the earlier run.
        assertTrue(hasText(home.get().findViewById(R.id.toolbar), "Feed B"));
        assertEquals(NewsUris.getFeedNewsUri(Long.toString(feedB)), ((NewsListFragment) home.get().getFragment()).getDataUri());
    }

    @Test
    public void editModeReordersFeeds() throws Exception {
        addStore();
        ActivityController<HomeActivity> home = openFromLauncher();
        RecyclerView drawer = home.get().findViewById(R.id.recycler_view);
        // nav_edit switches the drawer into edit mode, which lets a row be dragged.
        home.get().findViewById(R.id.nav_edit).performClick();

        // addStore gives Feed A channel_order 0 and Feed B order 1. Dragging B onto A's top edge
        // should reverse that order.
        drag(drawer, row(drawer, "Feed B"), row(drawer, "Feed A"));

        // The new order reaches the provider asynchronously, so the check polls instead of
        // asserting once.
        waitFor(() -> order(feedB) < order(feedA));
    }

    @Test
    public void removingAFeedDeletesOnlyThatFeed() throws Exception {
        addStore();
        ActivityController<HomeActivity> home = openFromLauncher();
        RecyclerView drawer = home.get().findViewById(R.id.recycler_view);

        // The long click comes before the menu item, so the activity knows which row the item
        // applies to. The item is then passed straight to onContextItemSelected instead of being
        // picked from a shown menu.
        row(drawer, "Feed A").performLongClick();
        assertTrue(home.get().onContextItemSelected(new RoboMenuItem(R.id.remove_feed)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Only Feed A's row disappears. Its sibling feed and the parent group each keep their
        // single row.
        waitFor(() -> count(NewsUris.getFeedUri(feedA)) == 0);
        assertEquals(1, count(NewsUris.getFeedUri(feedB)));
        assertEquals(1, count(NewsUris.getGroupUri(group)));
    }

    @Test
    public void tagMenuRefusesABlankNameThenRenamesAndDeletesTheTag() throws Exception {
        addStore();
        ActivityController<HomeActivity> home = openFromLauncher();
        RecyclerView drawer = home.get().findViewById(R.id.recycler_view);

        row(drawer, "Saved").performLongClick();
        assertTrue(home.get().onContextItemSelected(new RoboMenuItem(R.id.rename_tag)));
        // A short settle lets the rename dialog appear before ShadowDialog reads the latest one.
        settle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.tag_name)).setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(200);

        // The refusal shows a toast and leaves the dialog open, and the stored name stays "Saved".
        assertEquals(app.getString(R.string.tag_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        try (Cursor c = resolver.query(NewsUris.getTagUriById(Long.toString(tag)), new String[]{"tag_name"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Saved", c.getString(0));
        }

        ((TextView) dialog.findViewById(R.id.tag_name)).setText("Keep");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid name closes the dialog at once. The drawer shows the new name after the store
        // changes and the drawer reloads.
        assertFalse(dialog.isShowing());
        settle(1500);
        assertEquals("1", countOf(row(drawer, "Keep")));

        row(drawer, "Keep").performLongClick();
        assertTrue(home.get().onContextItemSelected(new RoboMenuItem(R.id.delete_tag)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the tag removes its link too, so the tagged view is empty. Both news remain.
        waitFor(() -> count(NewsUris.getTagsUri()) == 0);
        assertEquals(0, count(NewsUris.getTaggedUri()));
        assertEquals(2, count(NewsUris.getNewsUri()));
        // Once the tag is gone, the list falls back to today's news uri. It is polled because the
        // switch happens after the delete is observed.
        waitFor(() -> NewsUris.getTodayUri().equals(((NewsListFragment) home.get().getFragment()).getDataUri()));
    }

    @Test
    public void introOpensFromSettingsAndDoneClosesIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView headers = settings.getListView();
        int about = -1;
        // Finds the adapter position of the header whose id is about_page. The header list's order
        // is not assumed.
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            if (((PreferenceActivity.Header) headers.getAdapter().getItem(i)).id == R.id.about_page) {
                about = i;
            }
        }
        shadowOf(headers).performItemClick(about);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        // Four Next taps, each followed by a short settle, reach the page where Done is visible.
        // The intro is still not finishing at that point.
        for (int i = 0; i < 4; i++) {
            intro.findViewById(R.id.next).performClick();
            settle(100);
        }
        assertFalse(intro.isFinishing());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.done).getVisibility());
        intro.findViewById(R.id.done).performClick();
        assertTrue(intro.isFinishing());
    }

    // --- the host's part and the store

    /**
     * A new process over the same files: what the program keeps per process starts empty.
     */
    private static void newProcess() throws Exception {
        // Setting firstOpenCache to null makes Preferences look the first-open flag up again
        // instead of reusing a value kept in memory.
        Field first = Preferences.class.getDeclaredField("firstOpenCache");
        first.setAccessible(true);
        first.set(null, null);
        // shownKeys is a static set on HomeActivity, so it survives recreate and activity
        // destruction until it is cleared here.
        Field shown = HomeActivity.class.getDeclaredField("shownKeys");
        shown.setAccessible(true);
        ((Set<?>) shown.get(null)).clear();
    }

    /**
     * The launcher activity of the manifest, its splash, then the activity it opens, which must be Home.
     */
    @SuppressWarnings("unchecked")
    private ActivityController<HomeActivity> openFromLauncher() {
        // The launch intent is resolved from the manifest, so the test fails if the launcher
        // activity changes.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(NewsSplashActivity.class.getName(), launch.getComponent().getClassName());
        splash = Robolectric.buildActivity(NewsSplashActivity.class, launch).setup().get();
        Intent next = null;
        // Polls at most 200 times with 50 ms each, which is 10 s of looper time, for the splash to
        // start its next activity. The loop stops at the first started intent.
        for (int i = 0; i < 200 && next == null; i++) {
            settle(50);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the splash opened nothing", next);
        // The splash must have finished itself when it handed off, so it does not stay in the back
        // stack.
        assertTrue(splash.isFinishing());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible. settle(1500) then lets
        // loaders deliver the drawer data.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, next).setup();
        settle(1500);
        return home;
    }

    private static void settle(long millis) {
        // Works in whole 50 ms slices rounded up. For example, settle(120) runs for t = 0, 50 and
        // 100, which is 150 ms of looper time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep gives background threads time to post their results before
                // the next idle runs them.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        // Checks at most 100 times with 50 ms settles between them, which is 5 s of looper time.
        // The last assertTrue evaluates the condition once more, so a timeout fails with the
        // current state.
        for (int i = 0; i < 100; i++) {
            if (condition.met()) {
                return;
            }
            settle(50);
        }
        assertTrue(condition.met());
    }

    /**
     * Group Tech with Feed A and Feed B, one news of today in each (A's a favourite tagged Saved).
     */
    private void addStore() {
        Uri groups = NewsUris.appendQueryParam(NewsUris.getGroupsUri(false), "auto_synchronize", "false");
        Uri feeds = NewsUris.appendQueryParam(NewsUris.getFeedsUri(), "auto_synchronize", "false");
        // The group has no channel_parent. Both feeds point to it, which builds the Tech group
        // with Feed A and Feed B beneath it.
        group = insert(groups, "channel_title", "Tech", "channel_link", "", "channel_error", Entry.EntryState.ACTIVE.getCode(), "fulltext", 0, "channel_order", 0);
        feedA = insert(feeds, "channel_title", "Feed A", "channel_link", "http://a.example/rss", "channel_error", Entry.EntryState.INACTIVE.getCode(),
                "fulltext", 0, "channel_order", 0, "channel_parent", group);
        feedB = insert(feeds, "channel_title", "Feed B", "channel_link", "http://b.example/rss", "channel_error", Entry.EntryState.INACTIVE.getCode(),
                "fulltext", 0, "channel_order", 1, "channel_parent", group);
        // Both news are dated now, which places them in Today. Only News A is marked favourite.
        long newsA = insert(NewsUris.getNewsUri(), "news_title", "News A", "news_date", System.currentTimeMillis(),
                "news_link", "http://a.example/1", "news_read", 0, "news_favorite", 1, "feed_id", feedA);
        insert(NewsUris.getNewsUri(), "news_title", "News B", "news_date", System.currentTimeMillis(),
                "news_link", "http://b.example/1", "news_read", 0, "news_favorite", 0, "feed_id", feedB);
        // Passing news_id with the tag creates the tag and links it to News A in one insert, as
        // the provider test also shows.
        tag = insert(NewsUris.getTagsUri(), "tag_name", "Saved", "tag_order", 0, "news_id", newsA);
    }

    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        // The arguments alternate key and value. Every value is stored as its String.valueOf text,
        // so the group id 5 becomes "5", and SQLite's integer affinity stores it back as a number.
        // An odd number of arguments fails on the index of pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        // The id is the last path segment of the uri that insert returns.
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, new String[]{"_id"}, null, null, null)) {
            return c.getCount();
        }
    }

    private int order(long feed) {
        // channel_order is read from the feed's own uri, which reaches just that feed's row.
        try (Cursor c = resolver.query(NewsUris.getFeedUri(feed), new String[]{"channel_order"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    // --- the drawer's rows as shown

    private static View row(RecyclerView drawer, String title) {
        // Only children attached to the RecyclerView are searched. Rows scrolled off screen or
        // hidden by a folded group are not found, and the method then throws with the missing
        // title.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View child = drawer.getChildAt(i);
            TextView text = child.findViewById(R.id.drawer_item_title);
            if (text != null && title.contentEquals(text.getText())) {
                return child;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    private static String countOf(View row) {
        return ((TextView) row.findViewById(R.id.drawer_item_count)).getText().toString();
    }

    private static boolean hasText(View view, String text) {
        // isShown requires this view and every ancestor to be visible, so hidden text never
        // matches. contains matches substrings, so "Feed B" also matches a longer title that
        // includes it.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A finger put on a view of a drawer row and lifted there.
     */
    private static void tap(RecyclerView drawer, View view) {
        // The coordinates are relative to the drawer, found by adding the view's offset inside its
        // row to the row's offset. This assumes the view's direct parent is the row. For example,
        // a row top of 120 plus a view top of 8 with height 40 gives y = 148.
        View row = (View) view.getParent();
        float x = row.getLeft() + view.getLeft() + view.getWidth() / 2f;
        float y = row.getTop() + view.getTop() + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event lands on the same point 50 ms after the down event, which reads as a tap,
        // not a drag or a long press.
        drawer.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(800);
    }

    /**
     * A finger put on one row, moved in steps above another row and lifted.
     */
    private static void drag(RecyclerView drawer, View from, View to) {
        // x is half the source row's width, with no left offset added, so it assumes rows start at
        // the drawer's left edge.
        float x = from.getWidth() / 2f;
        float startY = from.getTop() + from.getHeight() / 2f;
        // Two pixels below the target's top keeps the finger just inside the target row, above its
        // centre.
        float endY = to.getTop() + 2;
        long down = SystemClock.uptimeMillis();
        // The looper does not run while the finger is down: the drag's edge-scrolling would repost
        // itself for ever on a clock that only moves when told.
        drawer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, startY, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten evenly spaced moves, 20 ms apart. For example, with startY 150 and endY 52, step
            // 5 is at y = 101.
            float y = startY + (endY - startY) * step / 10f;
            drawer.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        drawer.dispatchTouchEvent(MotionEvent.obtain(down, down + 240, MotionEvent.ACTION_UP, x, endY, 0));
        settle(800);
    }
}
