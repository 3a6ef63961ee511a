/*
 * Renders a page's reader comments as HTML by trying several sources in a fixed order and
 * returning the first that yields non-blank markup. render loads the page once and passes the same
 * Document through each extractor: LiveJournal data embedded in a script, a Disqus embed fetched
 * over HTTP, the VK widgets comments API, and finally a search of the page's own block elements.
 * The JSON-based extractors all use the getFirst* lookups to read posts, wrap each post in a
 * CommentItem and turn the list into a ul through buildCommentsHtml. The last source,
 * extractMainContent, deletes script tags and other nodes from the shared Document, so it must
 * stay after every extractor that reads scripts. Each extractor returns null when its source is
 * absent; an exception from any of them ends the whole chain with a null result.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class CommentExtractor implements Renderer {

    /**
     * Used with matches(), so the whole tag name must fit one alternative: "p" accepts p but not
     * pre, and h\d accepts h1 to h9.
     */
    private final Pattern blockTagPattern = Pattern.compile("p|div|td|h\\d|ul|ol|dl|li|dt");
    /**
     * Used with find() on lower-cased class and id values. The prefix alternatives only count at
     * the start, so "comm-list" or "dsq-item" qualify; the others count anywhere, so
     * "post-comments", "disqus_thread" or "commentlist" all match.
     */
    private final Pattern commentClassPattern = Pattern
            .compile("(^(co(m+)-|ko(m+)-|dsq-|cmt-))|(c|k)omment(s?)|" + "dis(qus|cuss)" + "|"
                    + "com(ment|bx|mentlist)");
    /**
     * Also used with find(), so any substring hit counts: a class "share-buttons" or an id
     * "credits" (which contains "edit") marks the element as noise, while "navbar" does not match
     * because nav must be followed by i.
     */
    private final Pattern noisePattern = Pattern
            .compile("like|rat(e|ing)|edit|share|reply|count|spam" + "|thumb|donate|tool|setting"
                    + "|action|pag(e|ination)|nav(i|igation)");

    private final Pattern authorPattern = Pattern.compile("author|user|name");
    private final Pattern datePattern = Pattern.compile("time|date");

    private final Pattern contentPattern = Pattern.compile("message|content|text|mess|view|value|body");

    // Strips inline style attributes from every element it visits
    private static final NodeVisitor cleaner = new NodeVisitor() {

        // Keys listed here are the only attributes the visitor deletes; everything else on an
        // element is kept.
        private String[] stripAttributes = new String[]{"style"};

        // Deletes through the iterator itself, which lets attributes be removed while the
        // attribute set is being walked; any key the StringUtils lookup finds in attributeKeys,
        // ignoring case, is dropped.
        private void removeAttributeNodes(Element el, String... attributeKeys) {
            Iterator<Attribute> iterator = el.attributes().iterator();
            while (iterator.hasNext()) {
                Attribute attribute = iterator.next();
                if (StringUtils.indexOfIgnoreCase(attribute.getKey(), attributeKeys) != -1) {
                    iterator.remove();
                }
            }
        }

        // Runs when the traversal enters a node; only Element nodes carry attributes, so text and
        // comment nodes are passed over.
        @Override
        public void head(Node node, int depth) {
            if (node instanceof Element) {
                removeAttributeNodes((Element) node, stripAttributes);
            }
        }

        // Nothing needs doing on the way out, since the stripping is already done in head.
        @Override
        public void tail(Node node, int depth) {
        }
    };

    /**
     * Takes a fragment from findAssignedValue and keeps the text after the first "=", minus quotes
     * and all whitespace. Example: "disqus_shortname = 'myblog'" becomes "myblog". Blank input
     * gives null; without "=" indexOf is -1, so the whole string is kept before stripping.
     */
    private String cleanValue(String disqusShortName) {
        if (StringUtils.isBlank(disqusShortName)) {
            return null;
        } else {
            int indexOf = disqusShortName.indexOf("=");
            disqusShortName = disqusShortName.substring(indexOf + 1);
            disqusShortName = disqusShortName.replaceAll("(\"|'|\\s)", "");
            return disqusShortName;
        }
    }

    /**
     * Cuts the object literal that follows a marker such as "Site.page = {...};". The text is
     * trimmed to the first "=", then to the first "{", and ends at the first "}" followed by
     * optional whitespace and ";". For {"a":{"b":1}}; the inner brace is followed by "}", not ";",
     * so the cut ends at the outer "};". Both "=" and "{" must be present after the marker.
     * Returns null when no closing "};" is found.
     */
    private String extractJsonObject(String rest) {
        String result = null;
        int iStart = rest.indexOf("=");
        rest = rest.substring(iStart);
        int iStart2 = rest.indexOf("{");
        rest = rest.substring(iStart2);
        Matcher endMatcher = Pattern.compile("\\}\\s*;").matcher(rest);
        if (endMatcher.find()) {
            String endId = endMatcher.group(0);
            int iEnd = rest.indexOf(endId);
            result = rest.substring(0, iEnd + endId.length());
        }
        return result;
    }

    /**
     * Collects every "name = value" occurrence up to, but not including, the next ";" and
     * concatenates them. varName is placed into the regex as-is, and matching is case-sensitive.
     * Example: "var disqus_url = 'x';" yields "disqus_url = 'x'"; no match yields an empty string,
     * which cleanValue turns into null.
     */
    private String findAssignedValue(String js, String varName) {
        StringBuilder buff = new StringBuilder();
        String regEx = varName + "(\\s)*=(\\s)*[^;]+";
        Matcher m = Pattern.compile(regEx).matcher(js);
        while (m.find()) {
            buff.append(m.group());
        }
        return buff.toString();
    }

    /**
     * Replaces the five characters that matter in HTML text and attributes with entities, e.g. a<b
     * becomes a&lt;b; the extra 16 of capacity leaves room for a few expansions. Null in gives
     * null out.
     */
    private static String escapeHtml(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Author and date are escaped here, but text is appended unchanged, so every caller must pass
     * text that is already escaped (plain-text posts) or cleaned (HTML posts). An empty list still
     * yields "<ul></ul>", which is not blank, so render accepts it as the result.
     */
    private String buildCommentsHtml(final List<CommentItem> commentItems) {
        final StringBuilder buff = new StringBuilder();
        buff.append("<ul>");
        for (CommentItem ci : commentItems) {
            buff.append("<li>");
            buff.append("<p>").append(escapeHtml(ci.getAuthor()));
            if (!StringUtils.isBlank(ci.getDate())) {
                buff.append(" - (").append(escapeHtml(ci.getDate())).append(")");
            }
            buff.append(":</p>");
            buff.append("<p>");
            buff.append(ci.getText());
            buff.append("</p>");
            buff.append("</li>");
        }
        buff.append("</ul>");
        return buff.toString();
    }

    /**
     * Holds one comment's author, optional date and text that is already HTML-safe; instances are
     * only built and read inside this class.
     */
    final class CommentItem {

        private final String author;
        private final String date;
        private final String text;

        public CommentItem(String author, String date, String text) {
            this.author = author;
            this.date = date;
            this.text = text;
        }

        public String getAuthor() {
            return author;
        }

        public String getDate() {
            return date;
        }

        public String getText() {
            return text;
        }
    }

    public static String getSiteName(String siteUrl) throws URISyntaxException {
        final String host = new URI(siteUrl).getHost();
        String hostNoWww = (host.startsWith("www.")) ? host.substring(4) : host;
        int iTld = hostNoWww.lastIndexOf(".");
        return hostNoWww.substring(0, iTld);
    }

    // Returns the first non-blank value; numeric values are treated as timestamps
    private String getFirstValue(final JSONObject jsonObject, final String... propNames) {
        // A missing key makes get throw; the exception is swallowed and the next name is tried.
        // Only a digits-only value goes to TimeUtils.getRelativeTime; if parseLongOrDefault
        // returns -1, for instance on a number too long for a long, the raw digits are returned
        // instead.
        String result = null;
        if (propNames != null && propNames.length != 0) {
            if (jsonObject != null) {
                for (final String propName : propNames) {
                    try {
                        result = jsonObject.get(propName).toString();
                        if (!StringUtils.isBlank(result)) {
                            if (NumberUtils.isDigitsOnly(result)) {
                                final long dt = NumberUtils.parseLongOrDefault(result, -1L);
                                if (dt != -1) {
                                    result = TimeUtils.getRelativeTime(dt);
                                }
                            }
                            return result;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the value of the first name getString succeeds on, even an empty string, because
     * unlike getFirstValue there is no blank check. A failing lookup moves on to the next name; a
     * null object or no names gives null.
     */
    private String getFirstString(final JSONObject jsonObject, final String... propNames) {
        String result = null;
        if (propNames != null && propNames.length != 0 && jsonObject != null) {
            for (final String propName : propNames) {
                try {
                    result = jsonObject.getString(propName);
                    return result;
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Same first-hit rule for arrays. A null jsonObject gives null, which lets callers chain it
     * after getFirstJsonObject without checking the intermediate result.
     */
    private JSONArray getFirstJsonArray(final JSONObject jsonObject, final String... propNames) {
        JSONArray result = null;
        if (propNames != null && propNames.length != 0 && jsonObject != null) {
            for (final String propName : propNames) {
                try {
                    result = jsonObject.getJSONArray(propName);
                    return result;
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Same first-hit rule for nested objects; used to step from the root into "response", "user"
     * or "author".
     */
    private JSONObject getFirstJsonObject(final JSONObject jsonObject, final String... propNames) {
        JSONObject result = null;
        if (propNames != null && propNames.length != 0 && jsonObject != null) {
            for (final String propName : propNames) {
                try {
                    result = jsonObject.getJSONObject(propName);
                    return result;
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Gathers every element under body whose tag is one of the block tags. The HashSet drops
     * duplicates, but its iteration order is not document order, and that order decides ties in
     * extractMainContent.
     */
    private Collection<Element> collectCandidates(Document doc) {
        final Collection<Element> candidates = new HashSet<>(64);
        final Element body = doc.body();
        if (body != null) {
            final Elements tags = body.select("*");
            if (tags != null) {
                for (final Element tag : tags) {
                    final String tagName = tag.tagName();
                    final boolean acceptable = blockTagPattern.matcher(tagName).matches();
                    if (acceptable) {
                        candidates.add(tag);
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * Picks the first script that mentions vk.init and confirms it holds a vk.init(...); call,
     * then keeps the digits of every "apiid: digits" match in that script. Example:
     * VK.init({apiId: 12345}); gives "12345". A bare "apiid:" with no digits leaves an empty
     * string, not null, which the caller's blank check still rejects.
     */
    private String extractVkApiId(final Document doc) {
        String result = null;
        Elements elements = doc.getElementsByTag("script");
        Element scriptElim = null;
        for (final Element element : elements) {
            if (element.html().toLowerCase().contains("vk.init")) {
                scriptElim = element;
                break;
            }
        }
        if (scriptElim != null) {
            final String js = scriptElim.html().toLowerCase();
            // The dots in vk.init are unescaped regex wildcards, and .* runs greedily to the last
            // ");" on the same line.
            final Pattern pat = Pattern.compile("vk.init(\\s)*\\(.*\\)(\\s)*;");
            final Matcher m = pat.matcher(js);
            final StringBuilder sb = new StringBuilder();
            while (m.find()) {
                sb.append(m.group());
            }
            final String extracted = sb.toString();
            if (!StringUtils.isBlank(extracted)) {
                final Matcher m2 = Pattern.compile("apiid(\\s)*:(\\s)*(\\d)*").matcher(js);
                final StringBuilder sb2 = new StringBuilder();
                while (m2.find()) {
                    sb2.append(m2.group());
                }
                result = sb2.toString();
                result = StringUtils.isBlank(result) ? null : result.replaceAll("\\D", "");
            }
        }
        return result;
    }

    /**
     * Works on the whole script element, tag included, lower-cased. It keeps what follows the last
     * comma of the matched widget call and strips quotes, parentheses, semicolons and whitespace.
     * Example: VK.Widgets.Comments("vk_comments", {limit: 10}, "page42"); gives "page42".
     */
    private String extractVkWidgetId(final Element scriptEl) {
        final String js = scriptEl.toString().toLowerCase();
        final Pattern pat = Pattern.compile("vk.widgets.comments(\\s)*\\(.*\\)(\\s)*;");
        final Matcher m = pat.matcher(js);
        final StringBuilder sb = new StringBuilder();
        while (m.find()) {
            sb.append(m.group());
        }
        final String extracted = sb.toString();
        return StringUtils.isBlank(extracted) ? null : extracted.substring(extracted.lastIndexOf(",") + 1)
                .replaceAll("[\"'\\);\\s]", "");
    }

    /**
     * Requires both a script calling vk.widgets.comments and an api id from vk.init; otherwise
     * null is returned without any request. The request asks for up to 200 comments of the current
     * link, with the optional page id sent empty when none was found.
     */
    private String extractVkComments(final Document doc, final Settings context) throws IOException, JSONException {
        String result = null;
        HttpURLConnection conn = null;
        try {
            final Elements scriptElArray = doc.getElementsByTag("script");
            Element scriptElVk = null;
            for (final Element scriptEl : scriptElArray) {
                if (scriptEl.html().toLowerCase().contains("vk.widgets.comments")) {
                    scriptElVk = scriptEl;
                    break;
                }
            }
            if (scriptElVk != null) {
                final String apiId = extractVkApiId(doc);
                if (StringUtils.isBlank(apiId) == false) {
                    final String vkWidgetId = extractVkWidgetId(scriptElVk);
                    final String optionalPageId = StringUtils.isBlank(vkWidgetId) ? "" : TextNormalizer.encode(vkWidgetId);
                    final String mainUrl = "https://api.vk.com/method/widgets.getComments?widget_api_id=%s&url=%s&count=200&fields=name&v=%s&page_id=%s";
                    final String url = String.format(mainUrl, TextNormalizer.encode(apiId), TextNormalizer.encode(context.getLink()), TextNormalizer.encode("5.18"), optionalPageId);
                    conn = HttpUtils.openConnectionFollowRedirects(url);
                    // The response is parsed as HTML and its text() taken to get the JSON body
                    // back as a string, which is then read as response.posts.
                    final Document rDoc = Jsoup.parse(conn.getInputStream(), null, "");
                    final JSONObject root = new JSONObject(rDoc.text());
                    final JSONObject response = getFirstJsonObject(root, "response");
                    final JSONArray posts = getFirstJsonArray(response, "posts");
                    // A missing or empty posts array leaves result null, so render moves on to the
                    // next source.
                    if (posts != null && posts.length() > 0) {
                        final List<CommentItem> comments = new ArrayList<>(posts.length());
                        for (int i = 0; i < posts.length(); i++) {
                            final JSONObject post = posts.getJSONObject(i);
                            if (post != null) {
                                // Posts without text are skipped. The text is plain, so it is
                                // escaped before storing, and no date is set, so buildCommentsHtml
                                // shows none.
                                final String text = getFirstString(post, "text");
                                if (!StringUtils.isBlank(text)) {
                                    final JSONObject user = getFirstJsonObject(post, "user");
                                    // The author falls back to context.getAuthor(). First and last
                                    // names are joined by a space, or either one is used alone.
                                    String author = context.getAuthor();
                                    if (user != null) {
                                        String firstName = getFirstString(user, "first_name");
                                        String lastName = getFirstString(user, "last_name");
                                        if (firstName != null && lastName != null) {
                                            author = firstName + " " + lastName;
                                        } else if (firstName == null) {
                                            author = (lastName != null) ? lastName : author;
                                        } else {
                                            author = firstName;
                                        }
                                    }
                                    comments.add(new CommentItem(author, null, escapeHtml(text)));
                                }
                            }
                        }
                        result = buildCommentsHtml(comments);
                    }
                }
            }
        } finally {
            // The connection is always released; a failure while disconnecting is only logged, so
            // it cannot hide the real result or exception.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable t) {
                    Logger.warn("Close connection failed", t);
                }
            }
        }
        return result;
    }

    /**
     * Runs only for livejournal.com links. Each script is scanned for "site.page"; the offset
     * found in the lower-cased text is used to cut the original text so the JSON keeps its case.
     */
    private String extractLiveJournalComments(final Document doc, final Settings context) throws JSONException {
        String result = null;
        if (context.getLink().toLowerCase().contains("livejournal.com")) {
            final Elements scriptElArray = doc.getElementsByTag("script");
            for (final Element scriptEl : scriptElArray) {
                final String js = scriptEl.html().toLowerCase();
                final int idx = js.indexOf("site.page");
                if (idx != -1) {
                    final String rest = scriptEl.html().substring(idx);
                    final String jsonString = extractJsonObject(rest);
                    if (!StringUtils.isBlank(jsonString)) {
                        final JSONObject jo = new JSONObject(jsonString);
                        final JSONArray postsArray = getFirstJsonArray(jo, "comments");
                        // The first script whose comments array is non-empty returns at once;
                        // scripts with no usable array are passed over and the scan goes on.
                        if (postsArray != null && postsArray.length() > 0) {
                            final List<CommentItem> commentItems = new ArrayList<>(postsArray.length());
                            for (int i = 0, len = postsArray.length(); i < len; i++) {
                                final JSONObject commentItem = postsArray.getJSONObject(i);
                                if (commentItem != null) {
                                    // Article text is HTML, so it goes through HtmlUtils.cleanHtml
                                    // with the page host rather than through escapeHtml. The
                                    // author is uname, then dname, then the context author when
                                    // both are blank; the date is ctime, then stime.
                                    String text = getFirstString(commentItem, "article");
                                    if (!StringUtils.isBlank(text)) {
                                        text = HtmlUtils.cleanHtml(text, HttpUtils.getHost(context.getLink()));
                                        String author = getFirstString(commentItem, "uname", "dname");
                                        if (StringUtils.isBlank(author)) {
                                            author = context.getAuthor();
                                        }
                                        final String date = getFirstValue(commentItem, "ctime", "stime");
                                        commentItems.add(new CommentItem(author, date, text));
                                    }
                                }
                            }
                            return buildCommentsHtml(commentItems);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the Disqus settings from the first script mentioning disqus_shortname and fetches the
     * thread from the Disqus embed page. Assignments are looked up case-sensitively in the
     * original script text.
     */
    private String extractDisqusComments(final Document doc, final Settings context) throws IOException, URISyntaxException, JSONException {
        String result = null;
        HttpURLConnection conn = null;
        final Elements scriptElArray = doc.getElementsByTag("script");
        Element scriptElDisqus = null;
        for (final Element scriptEl : scriptElArray) {
            if (scriptEl.html().toLowerCase().contains("disqus_shortname")) {
                scriptElDisqus = scriptEl;
                break;
            }
        }
        if (scriptElDisqus != null) {
            final String js = scriptElDisqus.html();
            String disqusShortName = findAssignedValue(js, "disqus_shortname");
            disqusShortName = cleanValue(disqusShortName);
            if (StringUtils.isBlank(disqusShortName)) {
                // When the script gives no usable shortname, the name derived from the page host
                // is used. A malformed link throws URISyntaxException here.
                disqusShortName = getSiteName(context.getLink());
            }
            // The literal "window.location.url" stands for the current page, so it is replaced by
            // the link for both the url and the identifier; when only an identifier exists it is
            // reused as the url.
            if (!StringUtils.isBlank(disqusShortName)) {
                String disqusUrl = findAssignedValue(js, "disqus_url");
                disqusUrl = cleanValue(disqusUrl);
                if (StringUtils.isBlank(disqusUrl)) {
                    disqusUrl = null;
                } else if (disqusUrl.equalsIgnoreCase("window.location.url")) {
                    disqusUrl = context.getLink();
                }
                String disqusIdentifier = findAssignedValue(js, "disqus_identifier");
                disqusIdentifier = cleanValue(disqusIdentifier);
                if (StringUtils.isBlank(disqusIdentifier)) {
                    disqusIdentifier = null;
                } else if (disqusIdentifier.equalsIgnoreCase("window.location.url")) {
                    disqusIdentifier = context.getLink();
                }
                if (disqusUrl == null && disqusIdentifier != null) {
                    disqusUrl = disqusIdentifier;
                }
                String disqusTitle = findAssignedValue(js, "disqus_title");
                disqusTitle = cleanValue(disqusTitle);
                // Every part is URL-encoded and blank parts are sent as empty parameters, so the
                // query keeps all four keys (f, t_u, t_t, t_i).
                final String eDisqusThreadName = TextNormalizer.encode(disqusShortName);
                final String eDisqusUrl = StringUtils.isBlank(disqusUrl) ? "" : TextNormalizer.encode(disqusUrl);
                final String eDisqusIdentifier = StringUtils.isBlank(disqusIdentifier) ? "" : TextNormalizer.encode(disqusIdentifier);
                final String eTitle = StringUtils.isBlank(disqusTitle) ? "" : TextNormalizer.encode(disqusTitle);
                final String disqusThreadUrl = "http://disqus.com/embed/comments/?f=" + eDisqusThreadName
                        + "&t_u=" + eDisqusUrl + "&t_t=" + eTitle + "&t_i=" + eDisqusIdentifier;
                try {
                    conn = HttpUtils.openConnectionFollowRedirects(disqusThreadUrl);
                    final Document rDoc = Jsoup.parse(conn.getInputStream(), null, "");
                    // The thread JSON sits inside the element with id disqus-threadData; without
                    // it result stays null and render tries the next source.
                    final Element disqusTdEl = rDoc.getElementById("disqus-threadData");
                    if (disqusTdEl != null) {
                        final String disqusThreadContent = disqusTdEl.html();
                        final JSONObject root = new JSONObject(disqusThreadContent);
                        final JSONObject response = getFirstJsonObject(root, "response");
                        final JSONArray posts = getFirstJsonArray(response, "posts");
                        if (posts != null && posts.length() > 0) {
                            final List<CommentItem> commentItems = new ArrayList<>(posts.length());
                            for (int i = 0; i < posts.length(); i++) {
                                final JSONObject post = posts.getJSONObject(i);
                                if (post != null) {
                                    // raw_message is preferred and escaped as plain text; only
                                    // when it is absent is message used, cleaned as HTML. An empty
                                    // raw_message still counts as present, so message is not tried
                                    // and the post is skipped by the blank check.
                                    String text = getFirstString(post, "raw_message");
                                    final boolean rawText = text != null;
                                    if (!rawText) {
                                        text = getFirstString(post, "message");
                                    }
                                    if (!StringUtils.isBlank(text)) {
                                        text = rawText ? escapeHtml(text) : HtmlUtils.cleanHtml(text, HttpUtils.getHost(context.getLink()));
                                        final String date = getFirstValue(post, "createdAt");
                                        final JSONObject author = getFirstJsonObject(post, "author");
                                        // The author is name, then username, then the context
                                        // author when those are missing or blank.
                                        String authorName = (author == null) ? null : getFirstString(author, "name", "username");
                                        authorName = StringUtils.isBlank(authorName) ? context.getAuthor() : authorName;
                                        commentItems.add(new CommentItem(authorName, date, text));
                                    }
                                }
                            }
                            result = buildCommentsHtml(commentItems);
                        }
                    }
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Throwable t) {
                            Logger.warn("Close connection failed", t);
                        }
                    }
                }
            }
        }
        return result;
    }

    // Removes HTML comment nodes recursively; the index only advances when no node was removed
    private void removeCommentNodes(final Node element) {
        // childNodes().size() is read again on each pass because removing a child shrinks the
        // list; the index stays put after a removal so the node that moved into that slot is
        // checked next.
        for (int i = 0; i < element.childNodes().size(); ) {
            final Node child = element.childNode(i);
            if (child.nodeName().equals("#comment")) {
                child.remove();
            } else {
                removeCommentNodes(child);
                i++;
            }
        }
    }

    /**
     * Prunes the chosen container in a set order: form controls, HTML comments, elements whose
     * class or id hits noisePattern, then elements left without any text, then style attributes.
     * The text pass runs after the noise pass, so a wrapper whose noisy children were all removed
     * is dropped too; elements such as a lone img have no text and are removed as well.
     */
    private void removeNoiseElements(final Element element) {
        final Iterable<Element> forms = element.getElementsByTag("form");
        for (final Element e : forms) {
            e.remove();
        }
        final Iterable<Element> buttons = element.getElementsByTag("button");
        for (final Element e : buttons) {
            e.remove();
        }
        final Iterable<Element> inputs = element.getElementsByTag("input");
        for (final Element e : inputs) {
            e.remove();
        }
        removeCommentNodes(element);
        // getAllElements includes the container itself, so a container whose own class or id
        // matches is detached from the document; the caller still holds the reference and
        // serializes it afterwards.
        final Iterable<Element> tags = element.getAllElements();
        for (final Element e : tags) {
            if (e.className() != null && noisePattern.matcher(e.className().toLowerCase()).find()
                    || e.id() != null && noisePattern.matcher(e.id().toLowerCase()).find()) {
                e.remove();
            }
        }
        final Iterable<Element> elements = element.getAllElements();
        for (final Element e : elements) {
            if (e.hasText()) {
                continue;
            }
            e.remove();
        }
        NodeTraversor.traverse(cleaner, element);
    }

    /**
     * Removes the listed nodes from the whole Document, not only the candidate. Scripts are
     * deleted here, which is why render calls the script-reading extractors first.
     */
    private void removeUnwantedElements(Document doc) {
        final Iterable<Element> scripts = doc.getElementsByTag("script");
        for (final Element scr : scripts) {
            scr.remove();
        }
        final Iterable<Element> noscripts = doc.getElementsByTag("noscript");
        for (final Element crap : noscripts) {
            crap.remove();
        }
        final Iterable<Element> styles = doc.getElementsByTag("style");
        for (final Element stl : styles) {
            stl.remove();
        }
        final Iterable<Element> clicks = doc.getElementsByAttribute("onclick");
        for (final Element clk : clicks) {
            clk.remove();
        }
        // In jsoup's selector syntax ~= takes a regular expression, so a style containing
        // display:none matches, while display: none with a space does not.
        final Iterable<Element> zones = doc.select("div[style~=display:none]");
        for (final Element hf : zones) {
            hf.remove();
        }
        final Iterable<Element> selectArrays = doc.getElementsByTag("select");
        for (final Element selectArray : selectArrays) {
            selectArray.remove();
        }
        final Iterable<Element> selectOptions = doc.getElementsByTag("option");
        for (final Element selectOption : selectOptions) {
            selectOption.remove();
        }
    }

    // Prefers a list that holds at least 70% of the element's content
    private Element findBestContainer(final Element element) {
        // Integer math: html of 1000 characters gives a threshold of 700. Lists are checked ul
        // first, then ol, then dl, each in document order, and the first list long enough wins;
        // the element itself is returned when none qualifies. getElementsByTag includes the
        // element, so a ul candidate can return itself.
        final int threshold = (element.html().length() * 70) / 100;
        Elements ulElements = element.getElementsByTag("ul");
        if (ulElements != null && ulElements.size() > 0) {
            for (final Element e : ulElements) {
                if (e.html() != null && e.html().length() >= threshold) {
                    return e;
                }
            }
        }
        Elements olElements = element.getElementsByTag("ol");
        if (olElements != null && olElements.size() > 0) {
            for (final Element e : olElements) {
                if (e.html() != null && e.html().length() >= threshold) {
                    return e;
                }
            }
        }
        Elements dlElements = element.getElementsByTag("dl");
        if (dlElements != null && dlElements.size() > 0) {
            for (final Element e : dlElements) {
                if (e.html() != null && e.html().length() >= threshold) {
                    return e;
                }
            }
        }
        return element;
    }

    /**
     * Picks, among block elements whose class or id looks comment-related, the one with the
     * longest text. The search then narrows it to a dominant list, strips noise and cleans the
     * HTML against the page host.
     */
    private String extractMainContent(final Document doc, final Settings context) {
        String content = null;
        removeUnwantedElements(doc);
        final Collection<Element> candidates = collectCandidates(doc);
        if (candidates != null && candidates.size() > 0) {
            // maxLen starts at 0 and only a strictly longer text replaces the pick, so a matching
            // element with empty text is never chosen, and among equal lengths the first one the
            // set yields wins.
            int maxLen = 0;
            Element element = null;
            for (final Element el : candidates) {
                int thisLen = 0;
                if ((el.className() != null
                        && commentClassPattern.matcher(el.className().toLowerCase()).find())
                        || (el.id() != null
                        && commentClassPattern.matcher(el.id().toLowerCase()).find())
                        ) {
                    thisLen = el.text().length();
                    if (thisLen > maxLen) {
                        maxLen = thisLen;
                        element = el;
                    }
                }
            }
            // No comment-like element leaves content null, which render returns as the overall
            // result.
            if (element != null) {
                final Element effectiveElement = findBestContainer(element);
                removeNoiseElements(effectiveElement);
                content = HtmlUtils.cleanHtml(effectiveElement.toString(), HttpUtils.getHost(context.getLink()));
            }
        }
        return content;
    }

    @Override
    public String render(final Settings context) {
        // This check sits outside the try, so a null context or blank link reaches the caller as
        // IllegalArgumentException rather than as a null result.
        if (context == null || StringUtils.isBlank(context.getLink())) {
            throw new IllegalArgumentException("Empty context");
        }

        String comments = null;
        try {
            // The extractors share this one Document. The script-based sources run first because
            // extractMainContent deletes scripts while it works.
            final Document doc = HtmlUtils.loadDocument(context.getLink());
            comments = extractLiveJournalComments(doc, context);
            if (!StringUtils.isBlank(comments)) {
                return comments;
            }
            comments = extractDisqusComments(doc, context);
            if (!StringUtils.isBlank(comments)) {
                return comments;
            }
            comments = extractVkComments(doc, context);
            if (!StringUtils.isBlank(comments)) {
                return comments;
            }
            comments = extractMainContent(doc, context);
        } catch (Exception e) {
            Logger.warn("Exception occur", e);
            comments = null;
        }

        return comments;
    }
}
