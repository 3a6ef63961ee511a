/*
 * Runs a feed sync and the image download it starts against a local server serving an RSS feed and
 * two generated PNGs. It checks that both images land in the app's disk cache, and that trimming
 * the cache to 1 MB drops the large one. Before and after each test, the image loader singleton is
 * reset. Before each test, the cached download-strategy value is also reset and the HTTPS proxy
 * properties point at the local server. Services are driven by hand: started intents are taken
 * from Robolectric's shadow application and handled directly on the test thread.
 */
package com.mirero.news.data.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.mirero.news.NewsApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import unnamed.Entry;
import unnamed.CachingImageLoader;
import unnamed.NewsUris;
import unnamed.Preferences;

/**
 * After a sync the news images are saved into the disk cache for offline reading; a smaller
 * cache size then trims it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageSyncTest {

    private HttpServer server;
    /**
     * Response bodies keyed by path only, so any query string is ignored; a path not in the map
     * gets a 404.
     */
    private final Map<String, byte[]> bodies = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        resetImageLoader();
        Preferences.imageDownloadStrategy = -1; // read again from the (default) preference
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 tells the server the 404 has no body, so nothing is written below.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        // the feed's favicon comes from a fixed https host: its tunnel goes to this server and fails
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        // Destroyed again so the next test starts with an uninitialised loader and its own cache
        // directory.
        resetImageLoader();
    }

    /** The image library is a process-wide singleton; each test's app gets its own cache dir. */
    private static void resetImageLoader() {
        // Checked first so the reset does nothing when no loader has been initialised yet.
        if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited())
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The seed is the side length, so the same bytes come out each run. Random pixels keep PNG
     * compression from shrinking the file: 700 × 700 = 490,000 pixels at about 3 bytes each gives
     * roughly 1.4 MB.
     */
    private static byte[] png(int side) throws Exception {
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(side);
        for (int x = 0; x < side; x++)
            for (int y = 0; y < side; y++)
                image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String item(String title, String image) {
        // The link uses the title length to keep items distinct: "Small" gives /5 and "Big one"
        // gives /7. The .invalid domain never resolves.
        return "<item><title>" + title + "</title><link>http://example.invalid/" + title.length() + "</link>"
                + "<description>" + title + "</description><media:content url=\"" + image + "\" type=\"image/png\"/></item>";
    }

    @Test
    public void newsImagesAreCachedAfterSync_andSmallerCacheSizeTrims() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bodies.put("/small.png", png(8));
        bodies.put("/big.png", png(700)); // about 1.4 MB, more than the smallest cache size
        // Guards the premise of the trim step: if the PNG encoded under 1 MB, the later null check
        // would pass for the wrong reason.
        assertTrue(bodies.get("/big.png").length > 1024 * 1024);
        bodies.put("/feed.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" "
                + "xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Pictures</title><link>" + url("/")
                + "</link><description>d</description>" + item("Small", url("/small.png")) + item("Big one", url("/big.png"))
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));

        // a new feed is synced as soon as it is stored; the sync then starts the image download
        ContentValues v = new ContentValues();
        v.put("channel_link", url("/feed.xml"));
        v.put("channel_error", Entry.EntryState.PENDING.getCode());
        v.put("fulltext", 0);
        v.put("channel_order", 1);
        app.getContentResolver().insert(NewsUris.getFeedsUri(), v);
        // The insert should have queued the sync service; its intent is taken from the shadow's
        // list of started services.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        // onHandleIntent is called directly, so the whole sync runs on this thread; idling the
        // main looper then runs whatever the sync posted there.
        Robolectric.buildService(SyncService.class, sync).create().get().onHandleIntent(sync);
        shadowOf(Looper.getMainLooper()).idle();

        Intent images = shadowOf(app).getNextStartedService();
        assertNotNull("no image download started", images);
        assertEquals(ImageSyncService.class.getName(), images.getComponent().getClassName());
        CachingImageLoader cache = NewsApplication.getInstance(app).getCache();
        // Nothing is cached before the image service runs, so a non-null file afterwards shows
        // that the image service stored it.
        assertNull(cache.getFile(url("/small.png")));
        Robolectric.buildService(ImageSyncService.class, images).create().get().onHandleIntent(images);

        // the reader finds both images offline
        File small = cache.getFile(url("/small.png"));
        File big = cache.getFile(url("/big.png"));
        assertNotNull(small);
        assertNotNull(big);
        // The cached file has exactly the served size, so it is the downloaded bytes rather than a
        // re-encoded bitmap.
        assertEquals(bodies.get("/big.png").length, big.length());

        // a 1 MB cache size (as the settings' cache_size handler passes it) drops what does not fit
        cache.trimCache(1);
        assertNull(cache.getFile(url("/big.png")));
        long total = 0;
        // The big file's parent is the cache directory; the bytes of every file left there are
        // summed against 1 MB, that is 1,048,576 bytes.
        for (File f : big.getParentFile().listFiles())
            total += f.length();
        assertTrue(total <= 1024 * 1024);
    }
}
