/*
 * Retrieves and parses a feed over HTTP with the ROME library, following redirects itself.
 * retrieveFeed calls fetchResponse, which opens connections hop by hop until a non-redirect
 * status, then toFeed either reuses the cached feed on 304 or parses the body through parseFeed.
 * With a cache set, buildFeedInfo records validators and merges delta responses before the result
 * is stored. FetchResult carries the URL, open connection, headers and cached info between these
 * steps, and the connection stays open until retrieveFeed's finally disconnects it.
 */
package unnamed;

import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.fetcher.FetcherException;
import com.sun.syndication.fetcher.impl.AbstractFeedFetcher;
import com.sun.syndication.fetcher.impl.FeedFetcherCache;
import com.sun.syndication.fetcher.impl.SyndFeedInfo;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class HttpFeedFetcher extends AbstractFeedFetcher {

    /**
     * Optional; when null, no conditional headers are sent and no delta merging or storing
     * happens.
     */
    private FeedFetcherCache cache;

    public HttpFeedFetcher() {
        this(null);
    }

    public HttpFeedFetcher(FeedFetcherCache cache) {
        setCache(cache);
        // Every request sends the user agent from HttpUtils.
        setUserAgent(HttpUtils.getUserAgent());
    }

    private SyndFeed toFeed(FetchResult result) throws IOException, FeedException {
        SyndFeed feed = null;
        // feedInfo is set only when the cache had an entry for this URL, so a 304 without one is
        // parsed like any other response.
        if (result.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED && result.feedInfo != null) {
            fireEvent("FEED_UNCHANGED", result.url.toString());
            feed = result.feedInfo.getSyndFeed();
        }
        else {
            feed = parseFeed(result);
            fireEvent("FEED_RETRIEVED", result.url.toString(), feed);
        }

        return feed;
    }

    /**
     * The returned info has the requested URL as id and the final URL as url, plus any
     * Last-Modified and ETag values for the next conditional request.
     */
    private SyndFeedInfo buildFeedInfo(URL inputUrl, FetchResult result, SyndFeed feed) {

        SyndFeedInfo info = new SyndFeedInfo();
        info.setUrl(result.url);
        info.setId(inputUrl.toString());

        String imValue = getHeaderValue(result.headers, "IM");
        // A 226 response whose IM header names "feed" carries only new entries. These are merged
        // with the cached copy stored under the final URL, where retrieveFeed stores it.
        if (imValue != null && imValue.contains("feed") && isUsingDeltaEncoding()) {
            FeedFetcherCache cache = getCache();
            if (cache != null && result.statusCode == 226) {
                SyndFeedInfo cachedInfo = cache.getFeedInfo(result.url);
                if (cachedInfo != null) {
                    feed = combineFeeds(cachedInfo.getSyndFeed(), feed);
                }
            }
        }

        String lastModified = getHeaderValue(result.headers, "Last-Modified");
        if (lastModified != null) {
            info.setLastModified(lastModified);
        }

        String eTag = getHeaderValue(result.headers, "ETag");
        if (eTag != null) {
            info.setETag(eTag);
        }

        info.setSyndFeed(feed);

        return info;
    }

    private boolean isRedirectStatus(int statusCode) {
        // Only 301, 302 and 303 are followed; any other status, including other 3xx codes, ends
        // the loop.
        return statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                || statusCode == HttpURLConnection.HTTP_SEE_OTHER;
    }

    private SyndFeed parseFeed(FetchResult result) throws IOException, FeedException {

        String gzipContentValue = getHeaderValue(result.headers, "Content-Encoding");
        InputStream stream;
        // The body is unzipped when Content-Encoding mentions gzip, which the request asks for.
        if (gzipContentValue != null && gzipContentValue.toLowerCase().contains("gzip")) {
            stream = new GZIPInputStream(result.connection.getInputStream());
        }
        else {
            stream = result.connection.getInputStream();
        }

        String contentType = getHeaderValue(result.headers, "Content-Type");
        // XmlReader is lenient here, and a non-blank Content-Type header also informs its charset
        // detection.
        XmlReader reader = StringUtils.isBlank(contentType) ? new XmlReader(stream, true) : new XmlReader(stream, contentType, true);

        SyndFeedInput input = new SyndFeedInput();
        input.setPreserveWireFeed(isPreserveWireFeed());
        return input.build(new BufferedReader(reader));
    }

    public FeedFetcherCache getCache() {
        return cache;
    }

    protected FetchResult fetchResponse(URL url) throws FetcherException, IOException {

        FetchResult result = new FetchResult();
        result.url = url;
        boolean done = false;
        // URLs already requested in this call; a redirect back to one of them, for example A to B
        // to A, throws instead of looping.
        Set visited = new HashSet();
        do {
            try {
                visited.add(result.url.toString());
                result.connection = (HttpURLConnection) result.url.openConnection();
                // Redirects are handled by the loop so each hop is recorded in visited and gets
                // the same request headers.
                result.connection.setInstanceFollowRedirects(false);
                result.connection.setUseCaches(true);
                result.connection.setRequestMethod("GET");
                result.connection.addRequestProperty("Accept-Encoding", "gzip");
                result.connection.setRequestProperty("User-Agent", getUserAgent());
                result.connection.setRequestProperty("content-charset", "UTF-8");

                result.connection.setDoInput(true);
                result.connection.setDoOutput(false);
                result.connection.setConnectTimeout(HttpUtils.getTimeout());
                result.connection.setReadTimeout(HttpUtils.getTimeout());

                FeedFetcherCache cache = getCache();
                if (cache != null) {
                    if (isUsingDeltaEncoding()) {
                        result.connection.setRequestProperty("A-IM", "feed"); //using delta encoding...
                    }

                    // Validators are looked up under the current hop's URL, matching the final URL
                    // under which retrieveFeed stores them.
                    SyndFeedInfo syndFeedInfo = cache.getFeedInfo(result.url);
                    if (syndFeedInfo != null) {
                        if (!StringUtils.isBlank(syndFeedInfo.getETag())) {
                            result.connection.setRequestProperty("If-None-Match", syndFeedInfo.getETag());
                        }

                        Object headerValue = syndFeedInfo.getLastModified();
                        if (headerValue instanceof String) {
                            result.connection.setRequestProperty("If-Modified-Since", (String) headerValue);
                        }
                        // Remembered so toFeed can return the cached feed when the server answers
                        // 304.
                        result.feedInfo = syndFeedInfo;
                    }
                }

                result.connection.connect();
                result.statusCode = result.connection.getResponseCode();
                fireEvent("FEED_POLLED", result.url.toString());
                // If handleErrorCodes throws, done is still false and the finally block closes the
                // connection.
                handleErrorCodes(result.statusCode);
                result.headers = result.connection.getHeaderFields();

                if (isRedirectStatus(result.statusCode)) {
                    String location = result.connection.getHeaderField("Location");
                    if (!StringUtils.isBlank(location) && !visited.contains(location)) {
                        result.url = new URL(location);
                    }
                    else {
                        // A missing Location or one already visited ends retrieval with a
                        // RuntimeException, which is not a FetcherException.
                        throw new RuntimeException("Redirect linking unresolvable");
                    }
                }
                else {
                    done = true;
                }
            }
            finally {
                // On a redirect or an exception the connection and per-hop state are dropped so
                // the next hop starts clean; on success the connection stays open for parseFeed.
                if (!done && result.connection != null) {
                    result.connection.disconnect();
                    result.connection = null;
                    result.headers = null;
                    result.feedInfo = null;
                }
            }
        }
        while (!done);

        return result;
    }

    protected String getHeaderValue(Map<String, List<String>> headers, String headerName) {
        // Lookup uses the exact header name; several values are joined with commas, and an absent
        // or empty header gives null.
        List<String> values = headers.get(headerName);
        return !CollectionUtils.isEmpty(values) ? CollectionUtils.join(values, ",") : null;
    }

    public void setCache(FeedFetcherCache cache) {
        this.cache = cache;
    }

    @Override
    public SyndFeed retrieveFeed(URL inputUrl) throws FetcherException, IOException, FeedException {

        Preconditions.requireNonNull(inputUrl);
        SyndFeed feed;
        FetchResult result = null;
        try {
            result = fetchResponse(inputUrl);
            feed = toFeed(result);

            FeedFetcherCache cache = getCache();
            if (cache != null) {
                result.feedInfo = buildFeedInfo(inputUrl, result, feed);
                // Stored under the final URL after redirects, where fetchResponse looks up the
                // validators and buildFeedInfo the copy that deltas are merged with.
                cache.setFeedInfo(result.url, result.feedInfo);
                // Reads the feed back from the stored info so a delta merged in buildFeedInfo is
                // what callers get.
                feed = result.feedInfo.getSyndFeed();
            }
        }
        finally {
            // Closes the connection that fetchResponse left open, whether parsing succeeded or
            // threw.
            if (result != null && result.connection != null) {
                result.connection.disconnect();
            }
        }

        return feed;
    }

    /**
     * Mutable state for one retrieval, rewritten on every redirect hop.
     */
    static class FetchResult {
        private int statusCode;
        private URL url;
        private HttpURLConnection connection;
        private Map<String, List<String>> headers;
        private SyndFeedInfo feedInfo;

        private FetchResult() {
        }
    }
}
