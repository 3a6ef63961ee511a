package unnamed;

import com.mirero.news.domain.exceptions.ParsingException;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Downloads a feed by URL and turns its entries into Feed items. getId is the key under which
 * EngineRegistry stores the engine.
 */
public interface FeedEngine extends Identifiable {

    ModelBuilders getSettings();

    List<Feed> fetchEntries(String url, EntryFilter filter, Date after, Collection<Filter> filters) throws ParsingException;

    /**
     * Same as fetchEntries, but also returns the channel built from that one download.
     */
    Pair<Entry, List<Feed>> fetchSourceAndEntries(String url, EntryFilter filter, Date after, Collection<Filter> filters) throws ParsingException;

    /**
     * Entry filters are passed to the engine and applied to the entries
     * collected from a feed
     */
    public static interface EntryFilter {
        List<Feed> apply(List<Feed> feeds);
    }
}
