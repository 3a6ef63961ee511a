/*
 * Robolectric tests for the Pro purchase, the splash screen and the news widget. setUp registers
 * IInAppBillingService.StandIn so that the app's billing bind connects, and tearDown clears its
 * static paid flag. The purchase tests open SettingsActivity, click its Pro header and feed the
 * result back. They then check the failure toast and, through assertNoPaidMarker, that both the
 * "pro" preference and the billing gate show no purchase. The widget tests insert feed and news
 * rows through the real content resolver, then read the rows back through WidgetService's factory,
 * and check that WidgetConfigActivity closes.
 */
package com.mirero.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.mirero.news.presentation.activity.impl.HomeActivity;
import com.mirero.news.presentation.activity.impl.NewsSplashActivity;
import com.mirero.news.presentation.activity.impl.NewsViewActivity;
import com.mirero.news.presentation.activity.impl.SettingsActivity;
import com.mirero.news.presentation.activity.impl.WidgetConfigActivity;
import com.mirero.news.presentation.widget.WidgetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unnamed.Entry;
import unnamed.Notifier;
import unnamed.NewsUris;
import unnamed.Preferences;

/**
 * Pro purchase and restore through the billing stand-in, the splash ad, and the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingWidgetTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the store's part: the Play billing service answers the app's bind intent
        IInAppBillingService.StandIn.offer(app);
    }

    @After
    public void tearDown() {
        // paid is static, so a test that sets it would otherwise leave it set for the tests that
        // run after it.
        IInAppBillingService.StandIn.paid = false;
    }

    /**
     * Checks the condition first, then advances the main looper by 50 ms of scheduler time and
     * sleeps 10 ms of real time, so work on other threads can progress. It fails with "timed out"
     * after about 10 s of wall time.
     */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * The one-element array lets the anonymous listener store a value. The method returns whatever
     * priority the listener got before subscribe returned, or null if the listener was not called
     * by then.
     */
    private Notifier.Priority widgetGate() {
        final Notifier.Priority[] seen = new Notifier.Priority[1];
        NewsApplication.getInstance(app).getBilling().subscribe("selected", new Notifier.Listener() {
            @Override
            public void onEvent(Notifier.Priority priority) {
                seen[0] = priority;
            }
        });
        return seen[0];
    }

    private void assertNoPaidMarker() {
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("pro", null));
        // Null or any priority other than LOW passes.
        assertFalse(Notifier.Priority.LOW.equals(widgetGate()));
    }

    /**
     * Returns the settings screen after clicking the header with id header_pro. The header's index
     * is passed as its position. Throws if no such header exists.
     */
    private SettingsActivity clickPro() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the bind connects, the purchase flow arrives
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        settings.onBuildHeaders(headers);
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).id == R.id.header_pro) {
                settings.onHeaderClick(headers.get(i), i);
                return settings;
            }
        }
        throw new AssertionError("no Pro header");
    }

    @Test
    public void proPurchaseThroughStandInEndsUnpaid() {
        clickPro();
        // purchase_unsupported would mean the flow never came through the stand-in
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertNoPaidMarker();
    }

    @Test
    public void paidStandInIsStillRefusedWithoutValidSignature() throws Exception {
        // Set before the screen binds, so the purchase flow sees the paid state.
        IInAppBillingService.StandIn.paid = true;
        SettingsActivity settings = clickPro();
        // The buy request the screen started for a result; its requestCode goes back with the
        // answer below.
        ShadowActivity.IntentSenderRequest buy = shadowOf(settings).getLastIntentSenderRequest();
        assertNotNull("the buy intent was not started", buy);
        buy.send();
        Intent answer = shadowOf(app).getNextStartedActivity();
        // The purchase data is present, so the failure toast that follows cannot come from an
        // empty answer.
        assertNotNull(answer.getStringExtra("INAPP_PURCHASE_DATA"));
        shadowOf(settings).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, answer);
        assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertNoPaidMarker();

        // restore (as the start runs it, off the main thread) finds the purchase but verifies no signature either
        Thread restore = new Thread(() -> NewsApplication.getInstance(app).getBilling().restoreAll());
        restore.start();
        // The main looper keeps running while the thread is alive, so work that restoreAll posts
        // there does not stall the wait.
        idleUntil(() -> !restore.isAlive());
        assertNoPaidMarker();
    }

    @Test
    public void splashRestoresNothingAndGoesHomeWhenNoAdLoads() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.mirero.news.first_open", false).commit();
        // The static firstOpenCache could still hold a value from an earlier test. Nulling it
        // makes Preferences consult the stored false committed just above.
        Field firstOpen = Preferences.class.getDeclaredField("firstOpenCache");
        firstOpen.setAccessible(true);
        firstOpen.set(null, null); // not the first open: the splash asks the ad registry
        ActivityController<NewsSplashActivity> splash = Robolectric.buildActivity(NewsSplashActivity.class).setup();
        final Intent[] next = new Intent[1];
        // The assignment inside the lambda keeps the intent that ended the wait.
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertNoPaidMarker();
    }

    @Test
    public void widgetListsStoreNewsAndRowOpensArticle() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        ContentValues feed = new ContentValues();
        feed.put("channel_link", "http://a.example/rss");
        // The feed's state code, fulltext 0 and the query parameter match what
        // FeedManagementTest's insertFeed stores.
        feed.put("channel_error", Entry.EntryState.INACTIVE.getCode());
        feed.put("fulltext", 0);
        long feedId = Long.parseLong(NewsUris.getFeedIdFromUri(resolver.insert(
                NewsUris.appendQueryParam(NewsUris.getFeedsUri(), "auto_synchronize", "false"), feed)));
        insertNews(resolver, feedId, "Older", 1000L);
        // Dates 1000 and 2000: the factory must list the row with the later date first, as the
        // "Newer" check on row 0 shows.
        long newer = insertNews(resolver, feedId, "Newer", 2000L);

        WidgetService service = Robolectric.setupService(WidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        // getCount and getViewAt are used only after onCreate.
        factory.onCreate();
        assertEquals(2, factory.getCount());

        RemoteViews first = factory.getViewAt(0);
        first.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the host's list adapter marks its rows
        // Inflates the row into real views with a FrameLayout parent, so its text and tags can be
        // read.
        View row = first.apply(app, new FrameLayout(app));
        assertEquals("Newer", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // The row's fill-in click intent is stored as a tag under the framework's internal
        // "fillInIntent" id. The tag value keeps the intent in its mFillIntent field, which is
        // read by reflection.
        Object response = row.getTag(Resources.getSystem().getIdentifier("fillInIntent", "id", "android"));
        Field fillIn = response.getClass().getDeclaredField("mFillIntent");
        fillIn.setAccessible(true);
        Intent open = (Intent) fillIn.get(response);
        assertEquals(NewsViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(NewsUris.getNewsUri(newer), open.getParcelableExtra("news_uri"));
        // Releases what onCreate set up.
        factory.onDestroy();
    }

    /**
     * Adds an unread, non-favourite news row to the feed and returns its id, taken from the last
     * path segment of the inserted URI.
     */
    private static long insertNews(ContentResolver resolver, long feedId, String title, long date) {
        ContentValues values = new ContentValues();
        values.put("news_title", title);
        values.put("news_link", "http://a.example/" + title);
        values.put("news_date", date);
        values.put("news_read", 0);
        values.put("news_favorite", 0);
        values.put("feed_id", feedId);
        Uri uri = resolver.insert(NewsUris.getNewsUri(), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    @Test
    public void widgetConfigurationClosesUnpaid() {
        // paid was reset in tearDown, so the configuration screen must close right away with a
        // cancel result and a toast.
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        assertTrue(config.isFinishing());
        assertEquals(app.getString(R.string.widget_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
    }
}
