package unnamed;

import android.content.Context;

import com.mirero.news.NewsApplication;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML helpers: downloading and parsing pages, cleaning markup of feeds and articles, and
 * preparing an article's HTML for the reader with its images taken from the image cache.
 */
public final class HtmlUtils {

    /**
     * A bare http(s) address in text: not right after a quote, "=" or "/" (attribute values) and
     * not right after ">" (the text of an existing link).
     */
    private static final Pattern BARE_URL = Pattern.compile("(?<![\"'=/>])\\bhttps?://[^\\s<>\"']+");

    /**
     * Background downloads of the reader's images, one at a time.
     */
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newSingleThreadExecutor();

    private HtmlUtils() {
    }

    /**
     * Receives the reader's HTML when the images of an article were downloaded after
     * {@link #prepareHtml} returned.
     */
    public interface HtmlListener {
        /**
         * @param html        the prepared HTML
         * @param feed        the article it belongs to
         * @param summaryMode whether it is the article's summary
         */
        void onHtmlReady(String html, Feed feed, boolean summaryMode);

        /**
         * @return true when the listener no longer shows this article, so a late result is dropped
         */
        boolean needsReload(Feed feed);
    }

    /**
     * Downloads the page at url (following redirects) and parses it. Relative links of the
     * document resolve against the final address.
     */
    public static Document fetchDocument(String url) throws IOException {
        HttpURLConnection connection = HttpUtils.openConnectionFollowRedirects(url);
        try {
            InputStream in = connection.getInputStream();
            return Jsoup.parse(in, charsetOf(connection.getContentType()), connection.getURL().toString());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Same as {@link #fetchDocument(String)}.
     */
    public static Document loadDocument(String url) throws IOException {
        return fetchDocument(url);
    }

    /**
     * The charset parameter of a Content-Type header, or null to let the parser detect it.
     */
    private static String charsetOf(String contentType) {
        if (contentType != null) {
            Matcher m = Pattern.compile("charset=\\s*\"?([^\\s;\"]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
            if (m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    /**
     * Keeps only safe markup (text structure, links, images, tables, embedded video) and turns
     * relative addresses into absolute ones against host. Null gives null.
     */
    public static String clean(String html, String host) {
        if (html == null) {
            return null;
        }
        Safelist safelist = Safelist.relaxed()
                .addTags("iframe", "video", "audio", "source", "figure", "figcaption")
                .addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
                .addAttributes("video", "src", "poster", "controls", "width", "height")
                .addAttributes("audio", "src", "controls")
                .addAttributes("source", "src", "type")
                .addProtocols("iframe", "src", "http", "https")
                .addProtocols("video", "src", "http", "https")
                .addProtocols("audio", "src", "http", "https")
                .addProtocols("source", "src", "http", "https");
        return Jsoup.clean(html, host == null ? "" : host, safelist);
    }

    /**
     * Same as {@link #clean(String, String)}.
     */
    public static String cleanHtml(String html, String host) {
        return clean(html, host);
    }

    /**
     * Cleans the HTML of a feed entry against the feed's host. Null gives null.
     */
    public static String prepareContent(String html, String host) {
        return html == null ? null : clean(html, host);
    }

    /**
     * The src values of the img tags of html, in document order; empty for blank html.
     */
    public static Collection<String> findImageUrls(String html) {
        List<String> urls = new ArrayList<>();
        if (!StringUtils.isBlank(html)) {
            for (Element img : Jsoup.parseBodyFragment(html).select("img[src]")) {
                String src = img.attr("src");
                if (!StringUtils.isBlank(src)) {
                    urls.add(src);
                }
            }
        }
        return urls;
    }

    /**
     * Turns bare http(s) addresses in the text into links. Addresses already inside a tag or a
     * link are left as they are.
     */
    public static String linkify(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }
        Matcher m = BARE_URL.matcher(text);
        StringBuffer sb = new StringBuffer(text.length() + 32);
        while (m.find()) {
            String url = m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + url + "\">" + url + "</a>"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Prepares the article HTML for the reader: images already in the image cache are shown from
     * their cached files. Images not cached yet are downloaded in the background when image
     * downloads are allowed or a reload was asked for; the listener then gets the HTML again with
     * those images, unless it has moved on to another article.
     *
     * @return the HTML as it can be shown now
     */
    public static String prepareHtml(Context context, final String text, final HtmlListener listener, final Feed article,
                                     final boolean summary, boolean forceReload) {
        final ImageLoader cache = NewsApplication.getInstance(context).getCache();
        Document doc = Jsoup.parseBodyFragment(text == null ? "" : text);
        final List<String> missing = useCachedImages(doc, cache);
        if (!missing.isEmpty() && listener != null
                && (forceReload || Preferences.isImageDownloadAllowed(context))) {
            IMAGE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    boolean loaded = false;
                    for (String url : missing) {
                        if (listener.needsReload(article)) {
                            return;
                        }
                        try {
                            loaded |= cache.ensureCached(url);
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                    if (loaded && !listener.needsReload(article)) {
                        Document again = Jsoup.parseBodyFragment(text == null ? "" : text);
                        useCachedImages(again, cache);
                        listener.onHtmlReady(again.body().html(), article, summary);
                    }
                }
            });
        }
        return doc.body().html();
    }

    /**
     * Points every img whose file is in the cache at that file.
     *
     * @return the image addresses that are not cached
     */
    private static List<String> useCachedImages(Document doc, ImageLoader cache) {
        List<String> missing = new ArrayList<>();
        for (Element img : doc.select("img[src]")) {
            String src = img.attr("src");
            if (StringUtils.isBlank(src) || src.startsWith("file:") || src.startsWith("data:")) {
                continue;
            }
            File file = cache.getFile(src);
            if (file != null && file.exists()) {
                img.attr("src", "file://" + file.getAbsolutePath());
            } else if (!missing.contains(src)) {
                missing.add(src);
            }
        }
        return missing;
    }
}
