/*
 * Robolectric tests of NewsViewActivity, opened by tapping the third row of HomeActivity's list
 * for a five-item feed. The picked item's link points at a LocalPages server that runs once for
 * the whole class, and tests set the page it serves with put(). setUp rebuilds the store, the list
 * and the reader for each test. Checks cover read marking, the n/N subtitle, favourites and tags,
 * the text-format dialog, full text fetched by a hand-run SyncService, the comments dialog, a
 * restarted screen and HTML escaping with local-link opening. Pages are found by the HTML the
 * WebView shadow last received.
 */
package com.mirero.news;

import static com.mirero.news.NewsListTest.clickButton;
import static com.mirero.news.NewsListTest.clickInDialog;
import static com.mirero.news.NewsListTest.flag;
import static com.mirero.news.NewsListTest.idle;
import static com.mirero.news.NewsListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.mirero.news.presentation.activity.impl.HomeActivity;
import com.mirero.news.presentation.activity.impl.NewsViewActivity;
import com.mirero.news.data.sync.LocalPages;
import com.mirero.news.data.sync.service.SyncService;
import com.mirero.news.presentation.view.NewsView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.Feed;
import unnamed.NewsItem;
import unnamed.NewsUris;
import unnamed.Preferences;

/**
 * The article reader as NewsViewActivity hosts it, opened from a row of the news list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-hdpi")
public class NewsReaderTest {

    /**
     * One local page server for the whole class, created in startServer and stopped in stopServer.
     */
    static LocalPages pages;

    @BeforeClass
    public static void startServer() throws Exception {
        pages = new LocalPages();
    }

    @AfterClass
    public static void stopServer() {
        pages.stop();
    }

    ContentResolver resolver;
    long feed;
    /**
     * Five items, so the pager must end up with five pages.
     */
    long[] ids = new long[5];
    NewsViewActivity reader;
    ViewPager pager;

    @Before
    public void setUp() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        feed = NewsListTest.insertFeed(resolver, "http://feed.example/rss");
        for (int i = 0; i < ids.length; i++) {
            // Dates count back from now one second per index, so ids[0] is the newest and list
            // position 2 holds ids[2].
            ids[i] = NewsListTest.insertNews(resolver, feed, "News " + i, System.currentTimeMillis() - i * 1000L);
        }
        // the picked item's page is on the local server
        ContentValues link = new ContentValues();
        // Only ids[2] links to the local server; the other rows keep their feed.example links.
        link.put("news_link", pages.url("/story"));
        resolver.update(NewsUris.getNewsUri(ids[2]), link, null, null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("com.mirero.news.first_open", false).putLong("comcid", feed).commit();

        // a tap on the third row of the feed's list opens the reader
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.channel_news);
        // Position 2 must have a laid-out holder before it can be tapped.
        waitFor("list", () -> list.getAdapter().getItemCount() == ids.length && list.findViewHolderForAdapterPosition(2) != null);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Robolectric records the started intent instead of launching it, so the reader is built
        // from that intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NewsViewActivity.class.getName(), intent.getComponent().getClassName());

        reader = Robolectric.buildActivity(NewsViewActivity.class, intent).setup().get();
        pager = (ViewPager) reader.findViewById(R.id.pager);
        waitFor("pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == ids.length);
    }

    @Test
    public void opensAtPickedItemMarksReadPagesFavouritesAndTags() throws Exception {
        // Opening the reader marks only the shown item read; the subtitle "3/5" is position 2 plus
        // one, out of five pages, and neighbour ids[1] stays unread.
        waitFor("picked item read", () -> flag(resolver, ids[2], "news_read") == 1);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Feed", reader.getSupportActionBar().getTitle());
        assertEquals("3/5", reader.getSupportActionBar().getSubtitle());
        assertEquals(0, flag(resolver, ids[1], "news_read"));

        // Moving the pager marks the newly shown item read and updates the subtitle to 4/5.
        pager.setCurrentItem(3);
        waitFor("next item read", () -> flag(resolver, ids[3], "news_read") == 1);
        waitFor("n/N", () -> "4/5".equals(String.valueOf(reader.getSupportActionBar().getSubtitle())));

        shadowOf(reader).clickMenuItem(R.id.action_favorite);
        waitFor("favourite", () -> flag(resolver, ids[3], "news_favorite") == 1);

        reader.findViewById(R.id.tag).performClick();
        idle();
        ((AutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.tag_name)).setText("Later");
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("tag", () -> {
            Cursor tags = resolver.query(NewsUris.getNewsTagsUriById(ids[3]), null, null, null, null);
            int count = tags.getCount();
            tags.close();
            return count == 1;
        });
    }

    @Test
    public void textFormatDialogChangesReaderSize() throws Exception {
        waitFor("article shown", () -> fontSizes().length > 0);
        // The baseline size comes from the preferences; two presses of the enlarge button must
        // raise it by exactly 2, both in the preference and on every drawn page.
        int size = Preferences.getFontSize();
        for (int shown : fontSizes()) {
            assertEquals(size, shown);
        }

        shadowOf(reader).clickMenuItem(R.id.context_menu);
        idle();
        clickInDialog(reader.getString(R.string.text_format));
        View larger = ShadowDialog.getLatestDialog().findViewById(R.id.addFontSize);
        larger.performClick();
        larger.performClick();
        idle();

        assertEquals(size + 2, Preferences.getFontSize());
        waitFor("pages redrawn", () -> {
            for (int shown : fontSizes()) {
                if (shown != size + 2) {
                    return false;
                }
            }
            return true;
        });

        // The page's text and date line take the theme's text colours (greys on the light theme) at the contrast set.
        assertTrue(shown(), shown().contains("line-height: 150%;color: #000000}") && shown().contains("p.subtitle {color: #000000}"));
        // Two presses of the contrast-lowering button take the text colours from #000000 to
        // #333333.
        ShadowDialog.getLatestDialog().findViewById(R.id.textColorRemove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textColorRemove).performClick();
        waitFor("contrast lowered", () -> shown().contains("line-height: 150%;color: #333333}"));
        assertTrue(shown(), shown().contains("p.subtitle {color: #333333}"));
    }

    @Test
    public void fullTextIsFetchedShownAndTogglesWithPreview() throws Exception {
        // The page puts a menu link before the article, so the full text must keep the article
        // paragraphs and drop the "Home" link.
        pages.put("/story", "text/html; charset=UTF-8", "<html><body><div class=\"menu\"><a href=\"/\">Home</a></div>"
                + "<article><h1>News 2</h1><p>Thousands of visitors came to the harbour on Saturday for the annual festival, "
                + "which this year celebrated its fiftieth anniversary with music, boats and food stalls along the quay.</p>"
                + "<p>The parade of old sailing boats was the highlight of the afternoon, organisers said, and many families "
                + "stayed until the fireworks late in the evening.</p></article></body></html>");
        waitFor("preview shown", () -> shown().contains("Text of News 2"));

        // the full-text action asks the sync for the article page, as the system would run it
        shadowOf(reader).clickMenuItem(R.id.action_fulltext);
        // The action only starts SyncService; the test builds the service from the captured intent
        // and runs one start command itself, with flags 0 and start id 1.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        waitFor("full text shown", () -> shown().contains("fiftieth anniversary"));
        assertTrue(shown(), !shown().contains("Home"));

        // No service is run between these toggles, so the full text shown the second time comes
        // from what the first fetch stored.
        shadowOf(reader).clickMenuItem(R.id.action_fulltext);
        waitFor("preview again", () -> shown().contains("Text of News 2"));
        shadowOf(reader).clickMenuItem(R.id.action_fulltext);
        waitFor("full again, without a new fetch", () -> shown().contains("fiftieth anniversary"));
    }

    @Test
    public void commentsDialogFetchesTheDiscussion() throws Exception {
        // The served page holds one comment; the dialog stays empty until its refresh button
        // fetches the discussion.
        pages.put("/story", "text/html; charset=UTF-8", "<html><body><div class=\"post\"><p>The festival.</p></div>"
                + "<div id=\"comments\" class=\"comments\"><ul><li class=\"comment\"><span class=\"comment-author\">Ann</span>"
                + "<p class=\"comment-text\">I was at the festival, the boats were wonderful this year.</p></li></ul></div>"
                + "</body></html>");
        waitFor("article shown", () -> shown().contains("Text of News 2"));

        shadowOf(reader).clickMenuItem(R.id.context_menu);
        idle();
        clickInDialog(reader.getString(R.string.look_up_discussion));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView content = (TextView) dialog.findViewById(R.id.discussion_content);
        assertEquals("", content.getText().toString());

        dialog.findViewById(R.id.discussion_refresh).performClick();
        waitFor("comments shown", () -> content.getText().toString().contains("the boats were wonderful this year"));
        assertTrue(content.getText().toString().contains("Ann"));
    }

    @Test
    public void readerLeftAndReturnedToKeepsItsPages() throws Exception {
        // A second reader from the same intent must keep the same page count across a full pause,
        // stop, start and resume cycle.
        ActivityController<NewsViewActivity> again = Robolectric.buildActivity(NewsViewActivity.class, reader.getIntent()).setup();
        ViewPager pages = (ViewPager) again.get().findViewById(R.id.pager);
        waitFor("pages", () -> pages.getAdapter() != null && pages.getAdapter().getCount() > 0);
        int count = pages.getAdapter().getCount();
        // the id loader hands its kept cursor over again when the screen starts
        again.pause().stop().start().resume();
        idle();
        assertEquals(count, pages.getAdapter().getCount());
    }

    @Test
    public void titleAndAuthorShowAsTextAndOnlyCachedImagesOpen() throws Exception {
        waitFor("article shown", () -> shown().contains("Text of News 2"));
        NewsView page = page();
        // The title and author contain <, & and >, which must reach the page as entities rather
        // than markup.
        page.loadArticle((Feed) new NewsItem.NewsItemBuilder().withId(ids[2]).withTitle("Why 3 < 5 & 7 > 2").withLink("http://feed.example/x")
                .withContent("<p>Text</p>").withDate(new Date()).withAuthor("Ann Lee <ann@example.com>").get(), true, false);
        waitFor("item shown", () -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Why 3 &lt; 5 &amp; 7 &gt; 2</a></h1>"));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("&mdash; Ann Lee &lt;ann@example.com&gt;</p>"));

        // a tapped local link opens only a picture of the image cache
        File notes = new File(reader.getFilesDir(), "notes.txt");
        File image = new File(reader.getCacheDir(), "thumb/picture");
        image.getParentFile().mkdirs();
        Files.write(notes.toPath(), new byte[] {1});
        Files.write(image.toPath(), new byte[] {1});
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file://" + notes.getPath());
        page.openLinkOrImage();
        assertFalse(new File(reader.getExternalCacheDir(), "notes.txt.jpg").exists());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file://" + image.getPath());
        page.openLinkOrImage();
        assertTrue(new File(reader.getExternalCacheDir(), "picture.jpg").exists());
        assertEquals(Intent.ACTION_VIEW, shadowOf(reader).getNextStartedActivity().getAction());
    }

    /** The HTML last shown by the page of the picked item (News 2), or "" before it is drawn. */
    String shown() {
        // Reads the data of the shadow's last loadDataWithBaseURL call on the found page.
        NewsView page = page();
        return page == null ? "" : shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    /** The page of the picked item (News 2), or null before it is drawn. */
    NewsView page() {
        // The page is picked by its heading, since the shown title ends in "</a></h1>"; the pager
        // holds only a few child pages at a time.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof NewsView && shadowOf((NewsView) child).getLastLoadDataWithBaseURL() != null
                    && shadowOf((NewsView) child).getLastLoadDataWithBaseURL().data.contains("News 2</a></h1>")) {
                return (NewsView) child;
            }
        }
        return null;
    }

    /** The default font size of each page of the pager that shows an article. */
    int[] fontSizes() {
        // Only pages that have received HTML count, so the result is empty until an article is
        // drawn.
        List<Integer> sizes = new ArrayList<Integer>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof NewsView && shadowOf((NewsView) child).getLastLoadDataWithBaseURL() != null) {
                sizes.add(((NewsView) child).getSettings().getDefaultFontSize());
            }
        }
        int[] result = new int[sizes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = sizes.get(i);
        }
        return result;
    }
}
