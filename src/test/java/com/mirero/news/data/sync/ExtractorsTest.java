/*
 * Checks two extractors taken from the application object against pages on a shared local HTTP
 * server. The comment renderer should return only a page's comment block, and the article resolver
 * should find a real image after an inline placeholder. The server starts once for the class and
 * stops after all tests, so pages put by one test stay visible to the other. Each test registers
 * its own paths.
 */
package com.mirero.news.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.mirero.news.NewsApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Renderer;
import unnamed.Resolver;
import unnamed.Settings;

/**
 * Comments of an article page, through the renderer the app's reader uses.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtractorsTest {

    /**
     * Static because the JUnit class hooks that create and stop it are static methods, and both
     * tests share it.
     */
    private static LocalPages pages;

    @BeforeClass
    public static void startServer() throws Exception {
        pages = new LocalPages();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server at once, freeing the loopback port for later test classes.
        pages.stop();
    }

    @Test
    public void commentsOfAPageWithACommentBlock() {
        // The post mixes an article body, two comments, reply links, a form and an inline style,
        // so each assertion below checks one thing the renderer must keep or drop.
        pages.put("/post", "text/html; charset=UTF-8", "<html><body>"
                + "<div class=\"post\"><p>The harbour festival celebrated its fiftieth anniversary with boats and music.</p></div>"
                + "<div id=\"comments\" class=\"comments\"><h3>Comments</h3><ul>"
                + "<li class=\"comment\"><span class=\"comment-author\">Ann</span>"
                + "<p class=\"comment-text\">I was at the festival, the boats were wonderful this year.</p>"
                + "<a class=\"reply-link\" href=\"#\">Reply</a></li>"
                + "<li class=\"comment\"><span class=\"comment-author\">Tom</span>"
                + "<p class=\"comment-text\" style=\"color:red\">Can't wait for the second stage next year.</p>"
                + "<a class=\"reply-link\" href=\"#\">Reply</a></li>"
                + "</ul><form><input name=\"name\"><button>Send</button></form></div>"
                + "</body></html>");
        // A page without any comment block, used for the null result at the end of the test.
        pages.put("/plain", "text/html", "<html><body><p>No discussion here.</p></body></html>");
        Application app = RuntimeEnvironment.getApplication();
        Renderer comments = NewsApplication.getInstance(app).getCommentExtractor();

        // Settings carries the page address and an author value; the returned HTML is expected to
        // hold the comment texts only.
        String html = comments.render(new Settings().setLink(pages.url("/post")).setAuthor("Anonymous"));

        assertNotNull(html);
        assertTrue(html, html.contains("Ann"));
        assertTrue(html, html.contains("the boats were wonderful this year"));
        assertTrue(html, html.contains("second stage next year"));
        // Reply links, the form's button text, inline style attributes and the article body around
        // the comments must all be stripped from the output.
        assertFalse(html, html.contains("Reply"));
        assertFalse(html, html.contains("Send"));
        assertFalse(html, html.contains("style="));
        assertFalse(html, html.contains("fiftieth anniversary"));
        // With no comment block the renderer is expected to return null rather than an empty
        // string.
        assertNull(comments.render(new Settings().setLink(pages.url("/plain")).setAuthor("Anonymous")));
    }

    /** Full text of a page whose first image is an inline "data:" placeholder: the later image is still found. */
    @Test
    public void fullTextKeepsImagesAfterAnInlinePlaceholder() {
        // The first image is inline data and the second a relative path on the test server, so
        // only the second can be a usable lead image.
        pages.put("/lazy", "text/html", "<html><body><article><p>The harbour festival celebrated its fiftieth anniversary.</p>"
                + "<p><img src=\"data:image/gif;base64,R0lGODlhAQABAAAAACw=\"><img src=\"/img/boats.jpg\"></p></article></body></html>");
        Resolver fullText = NewsApplication.getInstance(RuntimeEnvironment.getApplication()).getArticleExtractor();

        Resolver.Result result = fullText.resolve(new Settings().setLink(pages.url("/lazy")));

        // The relative path is expected back as an absolute address on the test server, both as
        // the result's image and inside the extracted content.
        assertEquals(pages.url("/img/boats.jpg"), result.getImage());
        assertTrue(result.getContent(), result.getContent().contains(pages.url("/img/boats.jpg")));
    }
}
