/*
 * Downloads a feed through HttpFeedFetcher and turns its entries into Feed items, optionally
 * together with an Entry describing the feed itself. Both fetch methods download once, then
 * parseEntries walks the entries: for hosts ending in googleHost it unwraps proxy links and cuts
 * descriptions to a summary, it drops duplicate links, and buildEntry rejects entries older than
 * the cutoff or failing the filters before picking content and an image. One FeedBuilder from
 * settings is reused for every entry of a call. Any failure is rethrown as ParsingException
 * carrying a localized message from describeError.
 */
package unnamed;

import android.content.Context;
import android.text.Html;

import com.mirero.news.R;
import com.mirero.news.domain.exceptions.ParsingException;
import com.sun.syndication.feed.module.Module;
import com.sun.syndication.feed.module.mediarss.MediaEntryModule;
import com.sun.syndication.feed.module.mediarss.types.MediaContent;
import com.sun.syndication.feed.module.mediarss.types.MediaGroup;
import com.sun.syndication.feed.module.mediarss.types.Metadata;
import com.sun.syndication.feed.module.mediarss.types.Reference;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.fetcher.FeedFetcher;
import com.sun.syndication.fetcher.FetcherException;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.ParsingFeedException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleNewsEngine implements FeedEngine {

    /**
     * Source of the entry and feed builders; getSettings exposes it to callers.
     */
    protected ModelBuilders settings;
    /**
     * Matches a font block of size -1 whose body holds no further font opening tag; '.' does not
     * match line breaks here, so a summary spanning lines does not match.
     */
    protected Pattern summaryPattern = Pattern.compile("<font size=\"-1\">((?!<font).)*<\\/font>");
    /**
     * MIME types accepted as images by pickMediaUrl and pickEnclosureUrl, compared by exact,
     * case-sensitive string match.
     */
    protected final List<String> imageTypes;
    /**
     * Host suffix that turns on proxy-link cleaning and summary extraction.
     */
    protected String googleHost = "news.google.com";
    protected String urlParam = "url";
    protected FeedFetcher fetcher;
    protected final Context context;

    public GoogleNewsEngine(Context context, ModelBuilders settings) {
        // The application context lives as long as the process, so the engine held by the registry
        // keeps no shorter-lived context alive.
        this.context = context.getApplicationContext();
        this.settings = Preconditions.requireNonNull(settings);
        imageTypes = Arrays.asList("image/jpeg", "image/gif", "image/png", "image/jpg");
        // Built without a cache, so retrieveFeed sends no conditional headers and never merges
        // deltas for this engine.
        this.fetcher = new HttpFeedFetcher();
    }

    /**
     * Returns an empty list when the feed has no entries; in that case the entry filter is not
     * called.
     */
    private List<Feed> parseEntries(SyndFeed feed, String url, EntryFilter filter, Date after, Collection<Filter> excludes) {
        List<Feed> entries = null;

        List<SyndEntry> sourceEntries = feed.getEntries();
        if (!CollectionUtils.isEmpty(sourceEntries)) {
            String source = HttpUtils.getHost(url);
            // Any host ending in googleHost, in any letter case, sets googleSource, so its links
            // are unwrapped by cleanLink and its descriptions cut by extractSummary.
            boolean googleSource = source != null && source.toLowerCase().endsWith(googleHost);
            Set<String> links = new HashSet<String>(sourceEntries.size());
            LinkedList<Feed> collected = new LinkedList<>();

            Feed.FeedBuilder builder = settings.createFeedBuilder();
            Date now = new Date();
            for (SyndEntry entry : sourceEntries) {
                String link = googleSource ? cleanLink(entry.getLink()) : entry.getLink();
                // A link is recorded even when buildEntry rejects its entry, so a later entry with
                // the same link is skipped too; links that are blank after cleaning are skipped.
                if (!StringUtils.isBlank(link) && !links.contains(link)) {
                    Feed f = buildEntry(entry, builder, after, now, excludes, source, link, googleSource);
                    if (f != null) {
                        collected.addLast(f);
                        // The one builder is reused for every entry of this call and reset only
                        // after an item has been built from it.
                        builder.reset();
                    }
                    links.add(link);
                }
            }

            entries = collected;
            if (filter != null) {
                // The filter receives the collected list and may return a different list, which is
                // what callers get.
                entries = filter.apply(collected);
            }
        }
        else {
            entries = Collections.emptyList();
        }

        return entries;
    }

    /**
     * Looks for an image in three places in order: Media RSS thumbnails or contents, then the
     * image enclosure, then the first image URL found in the prepared content; whichever wins is
     * passed through HttpUtils.normalizeUrl.
     */
    private String findImage(SyndEntry entry, String content) {
        String image = extractImageUrl(entry.getModule("http://search.yahoo.com/mrss/"));
        if (StringUtils.isBlank(image)) {
            image = pickEnclosureUrl(entry.getEnclosures());
        }

        if (StringUtils.isBlank(image) && !StringUtils.isBlank(content)) {
            image = CollectionUtils.first(HtmlUtils.findImageUrls(content));
        }

        return HttpUtils.normalizeUrl(image);
    }

    private SyndFeed downloadFeed(String url) throws FetcherException, IOException, FeedException {
        return fetcher.retrieveFeed(new URL(url));
    }

    private Entry buildSource(SyndFeed feed, String url) {
        // Values go in under the builder's names with swapped meanings: url gets the feed
        // title, title the feed description.
        return settings
            .createEntryBuilder()
            .withId(0)
            .withUrl(feed.getTitle())
            .withTitle(feed.getDescription())
            .withLink(url)
            .withImage(getFaviconUrl(feed))
            .withPublishDate(getPublishedOrNow(feed))
            .build();
    }

    /**
     * Returns null when the entry is older than after or fails the filters; otherwise fills the
     * shared builder and builds the item.
     */
    private Feed buildEntry(SyndEntry entry, Feed.FeedBuilder builder, Date after, Date now, Collection<Filter> excludes, String source, String link, boolean googleSource) {

        Date publishedDate = entry.getPublishedDate();
        if (publishedDate == null) {
            // Entries without a date take the single time captured in parseEntries, so they all
            // share it and pass any cutoff not later than that time.
            publishedDate = now;
        }

        // The cutoff is inclusive: an entry published exactly at after is kept.
        if (after == null || after.compareTo(publishedDate) <= 0) {
            String title = entry.getTitle();
            if (!StringUtils.isBlank(title)) {
                // Html.fromHtml drops markup and unescapes entities, so the title is plain text.
                title = Html.fromHtml(title).toString();
            }

            String content = null;
            if (entry.getDescription() != null) {
                content = googleSource ? extractSummary(entry.getDescription().getValue()) : entry.getDescription().getValue();
            }

            List<SyndContent> syndContents = entry.getContents();
            if (!CollectionUtils.isEmpty(syndContents)) {
                StringBuilder buffer = new StringBuilder();
                for (SyndContent syndContent : syndContents) {
                    if (syndContent != null) {
                        buffer.append(syndContent.getValue());
                    }
                }

                // Concatenated contents replace the description only when longer; for example a
                // 120-character description loses to 400 characters of content, but not to 80.
                if (buffer.length() > 0) {
                    String bufString = buffer.toString();
                    if (content == null || bufString.length() > content.length()) {
                        content = bufString;
                    }
                }
            }

            // Content is prepared before filtering and image lookup, so both see the same text.
            content = HtmlUtils.prepareContent(content, source);

            if (passesFilters(title, content, excludes)) {
                // The id is 0 and read and favorite are false for every freshly parsed item.
                return builder
                    .withId(0)
                    .withTitle(title)
                    .withDescription(content)
                    .withDate(publishedDate)
                    .withLink(link)
                    .withImage(findImage(entry, content))
                    .withRead(false)
                    .withFavorite(false)
                    .withAuthor(entry.getAuthor())
                    .withEnclosure(getEntryImage(entry))
                    .build();
            }
        }

        return null;
    }

    private String getEntryImage(SyndEntry entry) {
        return null;
    }

    private String extractImageUrl(Module module) {
        String url = null;
        if (module instanceof MediaEntryModule) {
            MediaEntryModule mediaModule = (MediaEntryModule) module;
            MediaGroup[] groups = mediaModule.getMediaGroups();
            if (groups != null && groups.length > 0) {

                // Groups are tried in order; a thumbnail wins within a group, and image media
                // contents are used only when the group's metadata has no thumbnail.
                for (MediaGroup group : groups) {
                    if (group != null) {
                        Metadata metadata = group.getMetadata();
                        if (metadata != null && metadata.getThumbnail() != null && metadata.getThumbnail().length > 0) {
                            URI thumbnail = metadata.getThumbnail()[0].getUrl();
                            if (thumbnail != null) {
                                url = thumbnail.toString();
                            }
                        }
                        else {
                            url = pickMediaUrl(group.getContents());
                        }

                        if (!StringUtils.isBlank(url)) {
                            return url;
                        }
                    }
                }
            }
            // Reached only when no group yielded a URL; module-level media contents are the last
            // choice.
            url = pickMediaUrl(mediaModule.getMediaContents());
        }

        return url;
    }

    /**
     * Returns the reference of the first content whose type is an image type and whose reference
     * text is not blank, or null.
     */
    private String pickMediaUrl(MediaContent[] contents) {
        String url = null;
        if (contents != null && contents.length > 0) {

            for (MediaContent content : contents) {
                if (content != null) {
                    String mType = content.getType();
                    if (!StringUtils.isBlank(mType) && imageTypes.contains(mType)) {
                        Reference reference = content.getReference();
                        if (reference != null && !StringUtils.isBlank(reference.toString())) {
                            url = reference.toString();
                            break;
                        }
                    }
                }
            }
        }

        return url;
    }

    private String pickEnclosureUrl(List<SyndEnclosure> enclosures) {
        String enclosureUrl = null;

        if (!CollectionUtils.isEmpty(enclosures)) {
            SyndEnclosure lastEnclosure = null;
            for (SyndEnclosure enclosure : enclosures) {
                // Keeps the image enclosure with the smallest length; on ties the earlier one
                // stays. For lengths 5000, 2000 and 8000 the 2000 one is chosen.
                if (enclosure != null && !StringUtils.isBlank(enclosure.getType()) && imageTypes.contains(enclosure.getType()) && !StringUtils.isBlank(enclosure.getUrl()) && (lastEnclosure == null || lastEnclosure.getLength() > enclosure.getLength())) {
                    lastEnclosure = enclosure;
                }
            }

            if (lastEnclosure != null) {
                enclosureUrl = lastEnclosure.getUrl();
            }
        }

        return enclosureUrl;
    }

    private boolean passesFilters(String title, String content, Collection<Filter> filters) {

        if (!CollectionUtils.isEmpty(filters)) {
            for (Filter filter : filters) {
                // A filter for the title tests the title, any other filter tests the content. An
                // entry passes when each filter's match equals its allow flag: allowing filters
                // must match, denying ones must not.
                boolean match = filter.matches(filter.isForTitle() ? title : content);
                boolean allow = filter.isAllow();
                if ((allow && !match) || (!allow && match)) {
                    return false;
                }
            }
        }
        return true;
    }

    private String cleanLink(String link) {
        // Some Google news items point to a proxy link;
        // the real target is taken from the url parameter
        String[] parts = link.split("\\?");
        if (parts.length > 1) {
            // Only the text between the first and second '?' is searched and the value is not
            // URL-decoded; for a query 'sa=t&url=X' the link becomes X.
            String[] keys = parts[1].split("&");
            for (String key : keys) {
                String[] kv = key.split("=");
                if (urlParam.equalsIgnoreCase(kv[0])) {
                    if (kv.length > 1 && !StringUtils.isBlank(kv[1])) {
                        link = kv[1];
                    }
                    break;
                }
            }
        }

        // Links that still end in the service's bare news path become null, and parseEntries then
        // skips them.
        if (link.endsWith("news.google.com/news")) {
            link = null;
        }
        return link;
    }

    private Date getPublishedOrNow(SyndFeed feed) {
        Date publishedDate = feed.getPublishedDate();
        return publishedDate == null ? new Date() : publishedDate;
    }

    private String getFaviconUrl(SyndFeed feed) {
        // Builds a favicon-service URL from the host of the feed's own link, not from the
        // requested URL.
        return "https://s2.googleusercontent.com/s2/favicons?domain=" + HttpUtils.getHost(feed.getLink());
    }

    /**
     * Maps known failures to localized messages for ParsingException; any other exception, and
     * null, yields a null message.
     */
    private String describeError(Exception e) {
        String result = null;
        if (e != null) {

            if (e instanceof FetcherException) {
                // The HTTP status code is prefixed, for example '404, ' followed by the bad
                // response text.
                result = ((FetcherException) e).getResponseCode() + ", " +
                    context.getResources().getString(R.string.bad_response_code);
            }
            else if (e instanceof ParsingFeedException) {
                result = context.getResources().getString(R.string.invalid_format);
            }
            else if (e instanceof SocketTimeoutException) {
                result = context.getResources().getString(R.string.socket_timeout);
            }
            else {
                String className = e.getClass().getName().toLowerCase();
                // Host lookup failures are recognized by lowercase class name substrings.
                if (className.contains("gaiexception") || className.contains("unknownhostexception")) {
                    result = context.getResources().getString(R.string.unknown_address);
                }
            }
        }

        return result;
    }

    /**
     * Returns the first matching font block, the whole value when none matches, or null for blank
     * input.
     */
    private String extractSummary(String value) {
        String result = null;
        if (StringUtils.isBlank(value)) {
            result = null;
        }
        else {
            Matcher matcher = summaryPattern.matcher(value);
            result = matcher.find() ? matcher.group() : value;
        }
        return result;
    }

    @Override
    public long getId() {
        // Fixed id under which the registry stores this engine and which ParsingException carries.
        return 1;
    }

    @Override
    public ModelBuilders getSettings() {
        return settings;
    }

    @Override
    public List<Feed> fetchEntries(String url, EntryFilter filter, Date after, Collection<Filter> excludes) throws ParsingException {

        List<Feed> entries;
        try {
            // Every exception, checked or not, from download or parsing is rethrown as
            // ParsingException with this engine's id and a message that may be null.
            entries = parseEntries(downloadFeed(url), url, filter, after, excludes);
        }
        catch (Exception e) {
            throw new ParsingException(getId(), e, describeError(e));
        }

        return entries;
    }

    @Override
    public Pair<Entry, List<Feed>> fetchSourceAndEntries(String url, EntryFilter filter, Date after, Collection<Filter> excludes) throws ParsingException {

        Pair<Entry, List<Feed>> result;

        try {
            // The feed is downloaded once and used for both the source entry and its items.
            SyndFeed feed = downloadFeed(url);

            Entry channel = buildSource(feed, url);
            List<Feed> entries = parseEntries(feed, url, filter, after, excludes);

            result = new Pair<>(channel, entries);
        }
        catch (Exception e) {
            throw new ParsingException(getId(), e, describeError(e));
        }

        return result;
    }
}
