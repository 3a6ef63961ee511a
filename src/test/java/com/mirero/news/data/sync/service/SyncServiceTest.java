/*
 * Exercises feed synchronisation end to end. Rows are inserted through the app's content resolver,
 * the sync intents this starts are run by hand with runStartedSyncs, and results are read back as
 * news rows, feed rows and the notification text. Feeds, pages and images come from a LocalPages
 * server shared by the whole class. One test sends HTTP through a proxy on the port HostsServer
 * returns, and one scripts raw HTTP answers on a plain socket. Other tests check the periodic
 * alarm built from preferences, and that a keyword filter matches after its pattern changes.
 */
package com.mirero.news.data.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.mirero.news.NewsApplication;
import com.mirero.news.data.sync.LocalPages;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import com.sun.syndication.fetcher.impl.HashMapFeedInfoCache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubs.server.HostsServer;
import unnamed.Entry;
import unnamed.FilterImpl;
import unnamed.HttpFeedFetcher;
import unnamed.NewsUris;

/**
 * Sync as the app runs it: the ArticleController builds the intent, SyncService handles it,
 * feeds come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * Started once for the class; every feed and page URL in these tests points at it.
     */
    private static LocalPages pages;
    private Application app;
    private ContentResolver resolver;

    @BeforeClass
    public static void startServer() throws Exception {
        pages = new LocalPages();
    }

    @AfterClass
    public static void stopServer() {
        pages.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    @After
    public void clearProxy() {
        // Only the proxy test sets these, but clearing after every test keeps them from reaching
        // later tests in the same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // ---- helpers ----

    private static String date(long millis) {
        // The RSS pubDate form with seconds precision, hence the whole-second rounding in the
        // first test. Locale.US keeps day and month names in English whatever the default locale.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        return f.format(new Date(millis));
    }

    private static String rss(String title, String... items) {
        // The dc and media namespaces are declared so items can carry dc:creator and
        // media:content; the channel link is the server root.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<channel><title>" + title + "</title><link>" + pages.url("/") + "</link><description>" + title + " description</description>");
        for (String item : items) {
            sb.append(item);
        }
        return sb.append("</channel></rss>").toString();
    }

    private static String item(String title, String link, long date, String author, String html, String extra) {
        // The description sits in CDATA so its HTML passes through as text. extra is inserted raw
        // before the item's end, for example a media:content element.
        return "<item><title>" + title + "</title><link>" + link + "</link><pubDate>" + date(date) + "</pubDate>"
                + "<dc:creator>" + author + "</dc:creator><description><![CDATA[" + html + "]]></description>"
                + extra + "</item>";
    }

    private long insertGroup(String title) {
        ContentValues v = new ContentValues();
        v.put("channel_title", title);
        // Groups are stored as ACTIVE; insertFeed below stores feeds as PENDING.
        v.put("channel_error", Entry.EntryState.ACTIVE.getCode());
        v.put("fulltext", 0);
        v.put("auto_images", 1);
        v.put("channel_order", 0);
        // The new id is the last segment of the returned URI, for example .../3 gives 3.
        return Long.parseLong(resolver.insert(NewsUris.getGroupsUri(false), v).getLastPathSegment());
    }

    private long insertFeed(String link, long groupId, boolean fullText, boolean autoSync) {
        ContentValues v = new ContentValues();
        v.put("channel_link", link);
        v.put("channel_error", Entry.EntryState.PENDING.getCode());
        v.put("fulltext", fullText ? 1 : 0);
        v.put("channel_order", 1);
        // A groupId of 0 means no group, and channel_parent is left unset.
        if (groupId != 0) {
            v.put("channel_parent", groupId);
        }
        // The auto_synchronize flag travels as a query parameter; the tests that pass true expect
        // a sync to be started by the insert.
        Uri uri = NewsUris.appendQueryParam(NewsUris.getFeedsUri(), "auto_synchronize", Boolean.toString(autoSync));
        return Long.parseLong(resolver.insert(uri, v).getLastPathSegment());
    }

    /**
     * The pattern is a plain keyword, not a regex. onTitle picks title or content as the matched
     * text, and allow picks keep-on-match or drop-on-match.
     */
    private void insertFilter(long feedId, String pattern, boolean onTitle, boolean allow) {
        ContentValues v = new ContentValues();
        v.put("feed_id", feedId);
        v.put("pattern", pattern);
        v.put("is_regex", 0);
        v.put("is_applied_to_title", onTitle ? 1 : 0);
        v.put("is_allow", allow ? 1 : 0);
        v.put("filter_order", 0);
        resolver.insert(NewsUris.getFiltersUri(), v);
    }

    /** Runs the SyncService intents the app started, in order, as the system would. */
    private void runStartedSyncs() {
        int runs = 0;
        // Drains the queue of started services; services of other classes, such as an image
        // download, are removed but not run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
                service.onHandleIntent(intent);
                // The main looper is idled after each sync so posted work finishes before the next
                // intent, which this run may itself have queued.
                shadowOf(Looper.getMainLooper()).idle();
                runs++;
            }
        }
        // Fails when nothing started, so a test cannot pass with no sync at all.
        assertTrue("no sync started", runs > 0);
    }

    private List<ContentValues> news(long feedId) {
        List<ContentValues> rows = new ArrayList<>();
        // Newest first by news_date, so index 0 is the most recent item.
        try (Cursor c = resolver.query(NewsUris.getFeedNewsUriById(feedId), null, null, null, "news_date DESC")) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                for (String col : new String[]{"news_title", "news_link", "news_description", "news_content", "news_image", "news_author"}) {
                    v.put(col, c.getString(c.getColumnIndexOrThrow(col)));
                }
                v.put("news_date", c.getLong(c.getColumnIndexOrThrow("news_date")));
                rows.add(v);
            }
        }
        return rows;
    }

    private ContentValues feedRow(long feedId) {
        try (Cursor c = resolver.query(NewsUris.getFeedUri(feedId), null, null, null, null)) {
            // The feed row must exist; otherwise the assertion fails here rather than a column
            // read later.
            assertTrue(c.moveToFirst());
            ContentValues v = new ContentValues();
            for (String col : new String[]{"channel_title", "channel_description", "channel_link", "channel_image", "sync_error_message"}) {
                v.put(col, c.getString(c.getColumnIndexOrThrow(col)));
            }
            v.put("channel_error", c.getInt(c.getColumnIndexOrThrow("channel_error")));
            v.put("channel_update_date", c.getLong(c.getColumnIndexOrThrow("channel_update_date")));
            return v;
        }
    }

    private String newNewsText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is read; null when none was posted, as the error test expects.
        Notification n = shadowOf(nm).getNotification(0);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // ---- jobs ----

    @Test
    public void feedIsFetchedAndStored_secondSyncAddsOnlyNewItems_andNotifies() {
        // Rounded down to whole seconds because pubDate drops milliseconds, e.g. 1,234,567 ms
        // becomes 1,234,000, so the stored date can be compared exactly.
        long now = (System.currentTimeMillis() / 1000) * 1000;
        String first = item("Bridge reopens", pages.url("/news/1"), now - 3600_000, "Ann Writer",
                "<p>The old bridge <b>reopened</b> today.</p>",
                "<media:content url=\"" + pages.url("/img/1.jpg") + "\" type=\"image/jpeg\"/>");
        String second = item("Market day", pages.url("/news/2"), now - 7200_000, "Bob Reporter",
                "<p>Stalls <img src=\"/img/2.png\"> fill the square.</p>", "");
        pages.put("/local.xml", "application/rss+xml", rss("Local Times", first, second));
        // a new feed is synced as soon as it is stored
        long feedId = insertFeed(pages.url("/local.xml"), 0, false, true);
        runStartedSyncs();

        List<ContentValues> rows = news(feedId);
        assertEquals(2, rows.size());
        ContentValues a = rows.get(0);
        assertEquals("Bridge reopens", a.getAsString("news_title"));
        assertEquals(pages.url("/news/1"), a.getAsString("news_link"));
        assertEquals(now - 3600_000, (long) a.getAsLong("news_date"));
        assertTrue(a.getAsString("news_description"), a.getAsString("news_description").contains("<b>reopened</b>"));
        assertEquals(pages.url("/img/1.jpg"), a.getAsString("news_image"));
        assertEquals("Ann Writer", a.getAsString("news_author"));
        // an image inside the content, made absolute against the feed's host
        assertEquals(pages.url("/img/2.png"), rows.get(1).getAsString("news_image"));

        ContentValues feed = feedRow(feedId);
        assertEquals("Local Times", feed.getAsString("channel_title"));
        assertEquals("Local Times description", feed.getAsString("channel_description"));
        // After a successful fetch the test expects the state code RUNNING, a positive update date
        // and no error message.
        assertEquals(Entry.EntryState.RUNNING.getCode(), (int) feed.getAsInteger("channel_error"));
        assertTrue(feed.getAsLong("channel_update_date") > 0);
        assertNull(feed.getAsString("sync_error_message"));
        // Both items were new, so the notification counts 2.
        assertEquals("2 new news", newNewsText());

        // a later sync of all feeds adds only the new item
        String third = item("Night market", pages.url("/news/3"), now - 600_000, "Ann Writer", "<p>Lanterns.</p>", "");
        // The new item comes first and the two stored ones follow, so only one row should be
        // added.
        pages.put("/local.xml", "application/rss+xml", rss("Local Times", third, first, second));
        // refresh covers all feeds and only starts the sync; runStartedSyncs below runs it.
        NewsApplication.getInstance(app).getSync().refresh();
        runStartedSyncs();

        rows = news(feedId);
        assertEquals(3, rows.size());
        assertEquals("Night market", rows.get(0).getAsString("news_title"));
        // A single new item uses the singular wording.
        assertEquals("1 new news item", newNewsText());
    }

    @Test
    public void filtersOfFeedAndGroupDropOrKeepItems() {
        // Dates 1 s apart fix the order of the three items.
        long now = System.currentTimeMillis();
        pages.put("/city.xml", "application/rss+xml", rss("City",
                item("City council votes", pages.url("/c/1"), now - 1000, "A", "<p>The city council voted.</p>", ""),
                item("Sponsored: city deals", pages.url("/c/2"), now - 2000, "A", "<p>Great city deals.</p>", ""),
                item("Sunny weekend", pages.url("/c/3"), now - 3000, "A", "<p>Warm weather ahead.</p>", "")));
        long groupId = insertGroup("Local");
        long feedId = insertFeed(pages.url("/city.xml"), groupId, false, false);
        insertFilter(feedId, "sponsored", true, false);   // feed: titles with "sponsored" are dropped
        // The group's id is stored in the feed_id column, and the filter is expected to act on
        // every feed in the group.
        insertFilter(groupId, "city", false, true);       // group: content must mention "city"

        // sync of the group's feeds
        NewsApplication.getInstance(app).getSync().syncGroup(groupId);
        runStartedSyncs();

        List<ContentValues> rows = news(feedId);
        // Trace: "City council votes" has no "sponsored" in its title and "city" in its content,
        // so it is kept. "Sponsored: city deals" is dropped by the title filter, ignoring case.
        // "Sunny weekend" lacks "city" in its content, so the allow filter drops it.
        assertEquals(1, rows.size());
        assertEquals("City council votes", rows.get(0).getAsString("news_title"));

        // a keyword filter whose pattern is changed after a match matches by the new pattern
        FilterImpl filter = (FilterImpl) new FilterImpl.FilterImplBuilderFactory().createBuilder().withPattern("city").get();
        assertTrue(filter.matches("City council votes"));
        // The pattern changes after a match, so the check shows the new pattern is used and not
        // one kept from the first match.
        filter.setPattern("weather");
        assertTrue(filter.matches("Warm weather ahead"));
    }

    @Test
    public void badAddressOrNonFeedPageLeaveErrorStateAndMessage() {
        // A plain HTML page, fetched successfully but not a feed.
        pages.put("/page.html", "text/html", "<html><body><p>Just a page<br></body></html>");
        // a new feed is synced as soon as it is stored
        long missing = insertFeed(pages.url("/missing.xml"), 0, false, true);
        long notFeed = insertFeed(pages.url("/page.html"), 0, false, true);
        runStartedSyncs();

        ContentValues a = feedRow(missing);
        // Both failures end in the DONE state. For the 404 the message is the status code, a comma
        // and the bad-response text.
        assertEquals(Entry.EntryState.DONE.getCode(), (int) a.getAsInteger("channel_error"));
        assertEquals("404, " + app.getString(com.mirero.news.R.string.bad_response_code), a.getAsString("sync_error_message"));
        ContentValues b = feedRow(notFeed);
        assertEquals(Entry.EntryState.DONE.getCode(), (int) b.getAsInteger("channel_error"));
        assertEquals(app.getString(com.mirero.news.R.string.invalid_format), b.getAsString("sync_error_message"));
        assertTrue(news(missing).isEmpty());
        assertTrue(news(notFeed).isEmpty());
        // No news arrived, so no notification is expected.
        assertNull(newNewsText());
    }

    @Test
    public void googleNewsTopicFeedThroughHostsServer() throws Exception {
        // Plain HTTP goes through a proxy on the returned local port, so the feed address below is
        // answered locally.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(HostsServer.start()));
        long feedId = insertFeed("http://news.google.com/news?hl=en&output=rss&cf=all&num=20&topic=t", 0, false, true);
        runStartedSyncs();

        List<ContentValues> rows = news(feedId);
        // The locally served topic feed is expected to yield three items.
        assertEquals(3, rows.size());
        ContentValues top = rows.get(0);
        assertEquals("New laptop line promises all-day battery life - Tech Ledger", top.getAsString("news_title"));
        // the news.google.com redirect is replaced by the article's own address
        assertEquals("http://www.techledger.example/laptops-battery-life", top.getAsString("news_link"));
        // only the summary of Google's description table is kept
        String description = top.getAsString("news_description");
        assertTrue(description, description.contains("efficient processor"));
        assertFalse(description, description.contains("<table"));
        assertEquals("Technology - Google News", feedRow(feedId).getAsString("channel_title"));
    }

    @Test
    public void fullTextOfArticleIsExtractedAndStored() {
        // The article is wrapped in a menu, a script and a footer, which the extracted text must
        // leave out, plus an og:image tag for the lead image.
        String article = "<html><head><title>Harbour</title>"
                + "<meta property=\"og:image\" content=\"" + pages.url("/img/lead.jpg") + "\">"
                + "<script>var noise = 'script text';</script></head><body>"
                + "<div class=\"menu\"><a href=\"/\">Home</a> <a href=\"/about\">About us</a></div>"
                + "<article class=\"article-body\"><h1>Harbour festival draws crowds</h1>"
                + "<p>Thousands of visitors came to the harbour on Saturday for the annual festival, which this year "
                + "celebrated its fiftieth anniversary with music, boats and food stalls along the quay.</p>"
                + "<p><img src=\"/img/boats.jpg\"> The parade of old sailing boats was the highlight of the afternoon, "
                + "organisers said, and many families stayed until the fireworks late in the evening.</p>"
                + "<p>Next year's festival is already being planned, with more stalls and a second stage for local bands.</p>"
                + "</article><div class=\"footer\">Copyright notice of the site</div></body></html>";
        pages.put("/story", "text/html; charset=UTF-8", article);
        pages.put("/full.xml", "application/rss+xml", rss("Harbour News",
                item("Harbour festival draws crowds", pages.url("/story"), System.currentTimeMillis() - 1000, "C",
                        "<p>Crowds at the harbour.</p>", "")));
        // fullText is true, so the sync is expected to fetch the linked page and store its text.
        long feedId = insertFeed(pages.url("/full.xml"), 0, true, true);
        runStartedSyncs();

        List<ContentValues> rows = news(feedId);
        assertEquals(1, rows.size());
        String content = rows.get(0).getAsString("news_content");
        assertNotNull("full text not stored", content);
        assertTrue(content, content.contains("fiftieth anniversary"));
        // The relative image in the article must appear as an absolute address on the test server.
        assertTrue(content, content.contains(pages.url("/img/boats.jpg")));
        assertFalse(content, content.contains("About us"));
        assertFalse(content, content.contains("script text"));
        assertFalse("the heading repeating the title is dropped", content.contains("<h1"));
        // the page's lead image fills the missing news image
        assertEquals(pages.url("/img/lead.jpg"), rows.get(0).getAsString("news_image"));
    }

    /** A cached feed behind a redirect: a later 226 answer carries only the new item and is merged with the cached one. */
    @Test
    public void deltaOfARedirectedFeedIsMergedWithTheCachedFeed() throws Exception {
        // A raw socket rather than an HTTP server lets the test write exact status lines, such as
        // the redirect and the 226 answer.
        try (ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            String base = "http://127.0.0.1:" + server.getLocalPort();
            String moved = "301 Moved\r\nLocation: " + base + "/new\r\nContent-Length: 0\r\n\r\n";
            // Four connections in order: each retrieval of /old gets a 301 to /new and then the
            // feed. The first feed answer is a 200 with an ETag; the second is a 226 delta holding
            // only item "Two".
            String[] answers = {moved, "200 OK\r\nETag: \"1\"\r\nConnection: close\r\n\r\n" + rss("Delta", item("One", base, 1000, "A", "1", "")),
                    moved, "226 IM Used\r\nIM: feed\r\nConnection: close\r\n\r\n" + rss("Delta", item("Two", base, 2000, "A", "2", ""))};
            new Thread(() -> {
                for (String answer : answers) {
                    try (Socket socket = server.accept()) {
                        // One read of up to 8192 bytes takes in the request; its content is not
                        // checked.
                        socket.getInputStream().read(new byte[8192]);
                        socket.getOutputStream().write(("HTTP/1.1 " + answer).getBytes("UTF-8"));
                    } catch (IOException e) {
                        // Any socket error ends the thread, so the remaining answers are never
                        // sent.
                        return;
                    }
                }
            }).start();
            // A fresh info cache holds the ETag and first feed between the two calls; the delta is
            // merged with them.
            HttpFeedFetcher fetcher = new HttpFeedFetcher(new HashMapFeedInfoCache());
            fetcher.setUsingDeltaEncoding(true);
            // The first retrieval gives 1 entry; the second gives 2, the cached "One" plus the
            // delta's "Two".
            assertEquals(1, fetcher.retrieveFeed(new URL(base + "/old")).getEntries().size());
            assertEquals(2, fetcher.retrieveFeed(new URL(base + "/old")).getEntries().size());
        }
    }

    @Test
    public void periodicAlarmFollowsTheSyncInterval() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarms);
        // a custom interval chosen in the settings, then a reboot re-arms the alarm from it
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.mirero.news.sync_interval", "-2")
                .putString("com.mirero.news.sync_interval_custom", "900").commit();
        NewsApplication.getInstance(app).getSync();
        // With an interval already stored, getting the sync object is expected to schedule
        // nothing; the boot broadcast below arms the alarm.
        assertTrue(shadow.getScheduledAlarms().isEmpty());

        // setPackage limits the broadcast to the app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadow.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadow.getScheduledAlarms().get(0);
        assertEquals(900_000L, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent target = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SyncService.class.getName(), target.getComponent().getClassName());

        // an interval of 0 turns periodic sync off
        NewsApplication.getInstance(app).getSync().setSyncInterval(0);
        assertTrue(shadow.getScheduledAlarms().isEmpty());
    }

    @Test
    public void defaultIntervalIsScheduledOnFirstStart() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // With no interval stored, the first getSync is expected to schedule the default and store
        // it in preferences.
        NewsApplication.getInstance(app).getSync();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The resource gives seconds, while the alarm interval is in milliseconds, hence the
        // factor of 1000.
        long seconds = Long.parseLong(app.getString(com.mirero.news.R.string.default_sync_interval));
        assertEquals(seconds * 1000L, scheduled.get(0).getIntervalMs());
        assertEquals(Long.toString(seconds), PreferenceManager.getDefaultSharedPreferences(app)
                .getString("com.mirero.news.sync_interval", null));
    }
}
