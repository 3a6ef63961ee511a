/*
 * Stateless helpers that build and inspect content provider uris under one base authority: fixed
 * collection uris, item uris made by appending an id, nested uris such as group feeds or news tags
 * made by string concatenation, and checks that pull an id from a path or test for a path
 * fragment. Builders and parsers share the same segment names, so an id placed by getNewsUri is
 * read back by getNewsIdFromUri.
 */
package unnamed;

import android.net.Uri;

/**
 * Contains the base uri for the content provider and other important uris.
 */
public final class NewsUris {

    public static final Uri baseUri = Uri.parse("content://com.mirero.news.provider");

    private static final Uri groupsUri = Uri.parse("content://com.mirero.news.provider/groups");

    private static final Uri feedsUri = Uri.parse("content://com.mirero.news.provider/feeds");

    private static final Uri newsUri = Uri.parse("content://com.mirero.news.provider/news");

    private static final Uri filtersUri = Uri.parse("content://com.mirero.news.provider/filters");

    private static final Uri tagsUri = Uri.parse("content://com.mirero.news.provider/tags");

    private static final Uri favoritesUri
            = Uri.parse("content://com.mirero.news.provider/favorites");

    private static final Uri taggedUri = Uri.parse("content://com.mirero.news.provider/tagged");

    private static final Uri unreadsUri = Uri.parse("content://com.mirero.news.provider/unreads");

    private static final Uri todayUri = Uri.parse("content://com.mirero.news.provider/today");


    /**
     * Returns the groups uri, with the "groups_only" query parameter set when requested.
     *
     * @return The uri of the groups.
     */
    public static Uri getGroupsUri(boolean onlyActual) {
        // With true, the groups uri gains the query "?groups_only=true"; otherwise the shared
        // constant is returned.
        return onlyActual ? groupsUri.buildUpon().
                appendQueryParameter("groups_only", "true").build() : groupsUri;
    }

    public static Uri appendQueryParam(Uri uri, String paramName, String paramValue) {
        return uri.buildUpon().appendQueryParameter(paramName, paramValue).build();
    }

    public static Uri getGroupUriById(String id) {
        // Appends the id as one more path segment, e.g. id "5" gives .../groups/5.
        return Uri.withAppendedPath(groupsUri, id);
    }

    public static Uri getGroupUri(long id) {
        return getGroupUriById(Long.toString(id));
    }

    public static String getNewsIdFromUri(Uri uri) {
        return extractPathSegment(uri, "news");
    }

    public static String getFeedIdFromUri(Uri uri) {
        return extractPathSegment(uri, "feeds");
    }

    /**
     * Matches only when the path starts with the segment: "/news/42/tags" loses "/news/" to give
     * "42/tags", then is cut at the next slash to give "42"; any other path, or a null uri,
     * returns null.
     */
    private static String extractPathSegment(Uri uri, String segmentName) {
        String id = null;
        if (uri != null) {
            String encodedPath = uri.getEncodedPath();
            if (encodedPath.startsWith("/" + segmentName + "/")) {
                id = encodedPath.replace("/" + segmentName + "/", "");
                int endIndex = id.indexOf("/");
                if (endIndex != -1) {
                    id = id.substring(0, endIndex);
                }
            }
        }
        return id;
    }

    public static String getGroupIdFromUri(Uri uri) {
        return extractPathSegment(uri, "groups");
    }

    public static String getTagIdFromUri(Uri uri) {
        return extractPathSegment(uri, "tags");
    }

    public static Uri getFeedsUri() {
        return feedsUri;
    }

    public static boolean isFavoritesUri(Uri uri) {
        // Matches the fragment anywhere in the path, so "/groups/3/favorites" counts too.
        return uri != null && uri.getEncodedPath().contains("/favorites");
    }

    public static Uri getFavoritesUri() {
        return favoritesUri;
    }

    public static Uri getNewsUri() {
        return newsUri;
    }

    public static Uri getUnreadsUri() {
        return unreadsUri;
    }

    public static boolean isTodayUri(Uri uri) {
        return uri != null && uri.getEncodedPath().contains("/today");
    }

    public static Uri getParentUri(String childPath) {
        // Drops the last path segment and puts the base uri in front: "/groups/5/feeds" gives base
        // + "/groups/5".
        return Uri.parse(baseUri + childPath.substring(0, childPath.lastIndexOf('/')));
    }

    /**
     * Returns the uri that references all of the feeds of a given group.
     *
     * @param groupId The group id
     * @return The uri of the feeds
     */
    public static Uri getGroupFeedsUri(long groupId) {
        // Built by concatenating the base uri's string form with the path, e.g. group 5 gives base
        // + "/groups/5/feeds".
        return Uri.parse(baseUri + "/groups/" + groupId + "/feeds");
    }

    public static Uri getGroupNewsUri(String groupId) {
        return Uri.parse(baseUri + "/groups/" + groupId + "/news");
    }

    public static Uri getGroupFiltersUri(long groupId) {
        return Uri.parse(baseUri + "/groups/" + groupId + "/filters");
    }

    public static Uri getFeedFilterUri(long feedId, long filterId) {
        // Feed 3, filter 7 gives base + "/feeds/3/filters/7".
        return Uri.withAppendedPath(getFeedFiltersUriById(feedId), Long.toString(filterId));
    }

    public static Uri getFeedFiltersUriById(long feedId) {
        return Uri.parse(baseUri + "/feeds/" + feedId + "/filters");
    }

    public static Uri getTagNewsUri(long tagId, long newsId) {
        return Uri.withAppendedPath(getTagNewsUriById(tagId), Long.toString(newsId));
    }

    public static Uri getTagNewsUriById(long tagId) {
        return Uri.parse(baseUri + "/tags/" + tagId + "/news");
    }

    public static Uri getTagNewsUriForName(String tagName) {
        // The tag name is placed into the string as given, before parsing.
        return Uri.parse(baseUri + "/tags/" + tagName + "/news");
    }

    /**
     * Returns the uri that references all of the news of a given feed.
     *
     * @param feedId The feed id
     * @return The uri of the news
     */
    public static Uri getFeedNewsUri(String feedId) {
        return Uri.parse(baseUri + "/feeds/" + feedId + "/news");
    }

    public static Uri getFeedNewsUriById(long feedId) {
        return Uri.parse(baseUri + "/feeds/" + feedId + "/news");
    }

    public static Uri getFeedUriById(String feedId) {
        return Uri.withAppendedPath(feedsUri, feedId);
    }

    public static Uri getFeedUri(long feedId) {
        return getFeedUriById(Long.toString(feedId));
    }

    public static Uri getNewsUriById(String newsId) {
        return Uri.withAppendedPath(newsUri, newsId);
    }

    public static Uri getTagsUriForNews(long newsId) {
        // Same uri as getNewsTagsUriById, e.g. news 9 gives base + "/news/9/tags".
        return getNewsTagsUriById(newsId);
    }

    public static Uri getNewsUri(long newsId) {
        return getNewsUriById(Long.toString(newsId));
    }

    public static Uri getFiltersUri() {
        return filtersUri;
    }

    public static Uri getTagUriById(String tagId) {
        return Uri.withAppendedPath(tagsUri, tagId);
    }

    public static Uri getTagsUri() {
        return tagsUri;
    }

    public static Uri getTaggedUri() {
        return taggedUri;
    }

    public static Uri getGroupFilterUri(long groupId, long filterId) {
        return Uri.withAppendedPath(getGroupFiltersUri(groupId), Long.toString(filterId));
    }

    public static Uri getTodayUri() {
        return todayUri;
    }

    public static boolean isFeedUri(Uri url) {
        // A substring test, so "/feeds/3/news" is both a feed uri here and a news uri for
        // isNewsUri.
        return url != null && url.getEncodedPath().contains("/feeds");
    }

    public static boolean isNewsUri(Uri uri) {
        return uri != null && uri.getEncodedPath().contains("/news");
    }

    /**
     * Returns the uri that references the tags of a given news.
     *
     * @param id The id of the news
     * @return The uri of the tags
     */
    public static Uri getNewsTagsUri(String id) {
        return Uri.parse(baseUri + "/news/" + id + "/tags");
    }

    public static Uri getNewsTagsUriById(long newsId) {
        return getNewsTagsUri(Long.toString(newsId));
    }

}
