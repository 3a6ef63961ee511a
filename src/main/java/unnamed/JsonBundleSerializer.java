/*
 * Converts a DataBundle's groups, with their feeds and filters, to and from the text of a JSON
 * array. Reading accepts either an array of groups or a bare array of feeds, and tries alternative
 * key names for several fields; writing uses the first of those names, so its output reads back.
 * The plan shared through the base class supplies the date format and decides whether ids are
 * written (isExportTags) and whether null values are skipped (isPresent). Tags and news in a
 * bundle are neither read nor written.
 */
package unnamed;

import com.mirero.news.domain.export.item.DataBundle;
import com.mirero.news.domain.export.item.FeedDTO;
import com.mirero.news.domain.export.item.FilterDTO;
import com.mirero.news.domain.export.item.GroupDTO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonBundleSerializer extends AbstractBundleSerializer {
    /**
     * Returns the value of the first key among names that yields one, in the given order; a
     * missing key throws inside getString and is swallowed, so with no key present the result is
     * null. For {"externalId":"7"} and the names id, externalId, it returns "7".
     */
    private String getText(JSONObject obj, String... names) {
        String result = null;

        for (String name : names) {
            try {
                result = obj.getString(name);
            } catch (Exception ignore) {
            }
            if (result != null) {
                break;
            }
        }

        return result;
    }

    private Date getDate(JSONObject obj, String name) {
        Date date = null;
        try {
            String dateStr = getText(obj, name);
            if (!StringUtils.isBlank(dateStr)) {
                // A blank, missing or unparseable date yields null instead of failing the whole
                // read.
                date = getPlan().getDateFormat().parse(dateStr);
            }
        } catch (Exception ignore) {
        }

        return date;
    }

    private List<FeedDTO> readFeeds(JSONArray array) throws JSONException {
        // A null array gives an empty list, and each feed's order is its index in the array.
        List<FeedDTO> feeds = Collections.emptyList();

        if (array != null) {
            feeds = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // A non-object element throws JSONException, which read wraps in IOException.
                JSONObject obj = array.getJSONObject(i);

                FeedDTO feed = new FeedDTO();
                // A missing or unparsable id falls back to 0L.
                feed.setId(NumberUtils.parseLongOrDefault(getText(obj, "id", "externalId"), 0L));
                feed.setTitle(getText(obj, "title"));
                feed.setDescription(getText(obj, "description"));
                feed.setLink(getText(obj, "link"));
                feed.setImage(getText(obj, "image"));
                feed.setDate(getDate(obj, "date"));
                feed.setOrder(i);
                feed.setFullText(BooleanUtils.parseBoolean(getText(obj, "retrieveFullText", "fulltext")));
                feed.setFilters(readFilters(getArray(obj, "filters")));

                feeds.add(feed);
            }
        }

        return feeds;
    }

    private void putIfValid(JSONObject obj, String name, String value) throws JSONException {
        // With the plan's isExportGroups flag set, null values are skipped; with it off, put is
        // called whatever the value is.
        if (isPresent(value)) {
            obj.put(name, value);
        }
    }

    private void putDate(JSONObject obj, String name, Date date) throws JSONException {
        // A null date becomes a null string and then follows the putIfValid rule.
        String format = date == null ? null : getPlan().getDateFormat().format(date);
        putIfValid(obj, name, format);
    }

    private void putFeeds(JSONObject object, List<FeedDTO> feeds) throws JSONException {
        // A null or empty feed list adds no "feeds" key, and null entries are skipped.
        if (!CollectionUtils.isEmpty(feeds)) {
            JSONArray array = new JSONArray();
            for (FeedDTO feed : feeds) {
                if (feed != null) {
                    JSONObject feedObj = new JSONObject();
                    if (getPlan().isExportTags()) {
                        putIfValid(feedObj, "id", Long.toString(feed.getId()));
                    }
                    putIfValid(feedObj, "title", feed.getTitle());
                    putIfValid(feedObj, "description", feed.getDescription());
                    putIfValid(feedObj, "link", feed.getLink());
                    putIfValid(feedObj, "image", feed.getImage());
                    putDate(feedObj, "date", feed.getDate());
                    // The full-text flag is written for every feed, outside the putIfValid rule.
                    feedObj.put("retrieveFullText", feed.isFullText());
                    putFilters(feedObj, feed.getFilters());

                    array.put(feedObj);
                }
            }
            object.put("feeds", array);
        }
    }

    private List<FilterDTO> readFilters(JSONArray array) throws JSONException {
        // Unlike readFeeds, a null array gives null here, not an empty list.
        List<FilterDTO> filters = null;

        if (array != null) {
            filters = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                FilterDTO filter = new FilterDTO();
                filter.setId(NumberUtils.parseLongOrDefault(getText(obj, "id", "externalId"), 0L));
                filter.setAllow(BooleanUtils.parseBoolean(getText(obj, "isAcceptRule", "isAllow")));
                filter.setForTitle(BooleanUtils.parseBoolean(getText(obj, "isAppliedToTitle", "isForTitle", "forTitle")));
                filter.setRegular(BooleanUtils.parseBoolean(getText(obj, "isRegex", "isRegular", "regex", "regular")));
                filter.setText(getText(obj, "text"));
                filter.setOrder(i);

                filters.add(filter);
            }
        }

        return filters;
    }

    private JSONArray getArray(JSONObject obj, String name) {
        JSONArray array = null;
        try {
            // A missing key or a value that is not an array gives null.
            array = obj.getJSONArray(name);
        } catch (Exception ignore) {
        }

        return array;
    }

    private void putFilters(JSONObject object, List<FilterDTO> filters) throws JSONException {
        if (!CollectionUtils.isEmpty(filters)) {
            JSONArray array = new JSONArray();
            for (FilterDTO filterDTO : filters) {
                if (filterDTO != null) {
                    JSONObject filterObj = new JSONObject();
                    if (getPlan().isExportTags()) {
                        putIfValid(filterObj, "id", Long.toString(filterDTO.getId()));
                    }
                    // The three flags are always written, each under the first key name that
                    // readFilters looks for.
                    filterObj.put("isAcceptRule", filterDTO.isAllow());
                    filterObj.put("isAppliedToTitle", filterDTO.isForTitle());
                    filterObj.put("isRegex", filterDTO.isRegular());
                    putIfValid(filterObj, "text", filterDTO.getText());

                    array.put(filterObj);
                }
            }

            object.put("filters", array);
        }
    }

    @Override
    public DataBundle read(InputStream stream) throws IOException {
        List<GroupDTO> groups = Collections.emptyList();

        try {
            String source = readAll(stream);
            // A blank stream yields a bundle whose group list is empty.
            if (!StringUtils.isBlank(source)) {
                JSONArray array = new JSONArray(source);
                if (array.length() > 0) {
                    JSONObject obj = array.getJSONObject(0);
                    // a top-level array of feeds goes into one group, else it holds groups
                    if (!StringUtils.isBlank(getText(obj, "link"))) {
                        // With a non-blank "link" on the first element, the whole array is read as
                        // the feeds of a single group, whose id and title are left at their
                        // defaults.
                        GroupDTO group = new GroupDTO();
                        group.setFeeds(readFeeds(array));
                        groups = Collections.singletonList(group);
                    } else {
                        groups = new ArrayList<>(array.length());
                        for (int i = 0; i < array.length(); i++) {
                            obj = array.getJSONObject(i);

                            GroupDTO group = new GroupDTO();
                            group.setId(NumberUtils.parseLongOrDefault(getText(obj, "id", "externalId"), 0L));
                            group.setTitle(getText(obj, "title"));
                            // A group's order is its index in the array.
                            group.setOrder(i);
                            group.setFeeds(readFeeds(getArray(obj, "feeds")));
                            group.setFilters(readFilters(getArray(obj, "filters")));

                            groups.add(group);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including text that is not a JSON array, surfaces as IOException.
            throw new IOException(e);
        }

        DataBundle bundle = new DataBundle();
        // Only groups are set on the bundle; tags and news are not read from the JSON.
        bundle.setGroups(groups);

        return bundle;
    }

    @Override
    public void write(DataBundle bundle, OutputStream stream) throws IOException {
        if (bundle != null) {
            List<GroupDTO> groups = bundle.getGroups();
            // A null bundle or an empty group list writes nothing to the stream, not even "[]".
            if (!CollectionUtils.isEmpty(groups)) {
                try {
                    JSONArray array = new JSONArray();
                    for (GroupDTO group : groups) {
                        if (group != null) {
                            JSONObject object = new JSONObject();
                            // Ids are written only when the plan's isExportTags flag is set;
                            // otherwise reading the output back gives every group id 0.
                            if (getPlan().isExportTags()) {
                                putIfValid(object, "id", Long.toString(group.getId()));
                            }
                            putIfValid(object, "title", group.getTitle());
                            putFeeds(object, group.getFeeds());
                            putFilters(object, group.getFilters());

                            array.put(object);
                        }
                    }

                    // The whole array is built in memory and written in one UTF-8 call.
                    stream.write(array.toString().getBytes("UTF-8"));
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }

            // Tags and news are not serialized; a non-empty list only logs a warning.
            if (!CollectionUtils.isEmpty(bundle.getTags())) {
                Logger.warn("Exporting tags not support");
            }
            if (!CollectionUtils.isEmpty(bundle.getNews())) {
                Logger.warn("Exporting news not support");
            }
        }
    }
}
