/*
 * Fetches the page named by the settings' link, picks the block element that looks most like the
 * article body, and returns its cleaned HTML together with the images it references. resolve
 * fetches the document and hands it to extractArticle. extractArticle strips scripts and ad-like
 * parts, then scores each candidate block from class and id hints, text length and a score over
 * its direct children. It cleans the winner by dropping a heading that repeats the title, HTML
 * comments and style attributes. It then makes image URLs absolute and takes a lead image from
 * page metadata or the inline images, possibly prepending it. The fetched Document is changed in
 * place throughout.
 */
package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Articles extractor
 */
public class ArticleExtractor implements Resolver {
    /**
     * Used with matches(), so the whole tag name must equal one alternative: "p" is a candidate,
     * while "pre" and "h3" are not.
     */
    private static final Pattern BLOCK_ELEMENTS = Pattern.compile("p|div|td|h1|h2|article|section");

    /**
     * Searched with find() in the lower-cased class and id strings; each string that hits costs 20
     * points in scoreClassAndId.
     */
    private static final Pattern NEGATIVE_HINT_PATTERN = Pattern
            .compile("com(bx|ment|munity)|dis(qus|cuss)|e(xtra|[-]?mail)|foot|" + "ad-break|tweet|header|menu|re(mark|ply)|rss|sh(are|outbox)|social|twitter|facebook|"
                    + "sponsora(d|ll|gegate|rchive|ttachment)|" + "(pag(er|ination))|popup|print|login|si(debar|gn|ngle)"
                    + "|hinweis|expla(in|nation)?" + "|metablock");
    /**
     * The first group is anchored, so "main" counts only at the start of a class or id string,
     * while the "arti..." and "...body" alternatives count anywhere; each hitting string adds 40.
     */
    private static final Pattern POSITIVE_HINT_PATTERN = Pattern.compile("(^(body|content|h?entry|main|page|post|text|blog|story|haupt))"
            + "|arti(cle|kel|clecontent|kelcontent|clebody|kelbody)|instapaper(_|-)?body|news(_|-)?body|asset(_|-)?body");

    /**
     * Case-sensitive and run on the whole serialized attribute list, so an attribute such as
     * itemprop="articleBody" adds 100.
     */
    private static final Pattern ARTICLE_BODY_PATTERN = Pattern.compile("articleBody");

    /**
     * Tested against the class string only; adds 60 on top of any positive hint.
     */
    private static final Pattern CONTENT_HINT_PATTERN = Pattern.compile("arti(cle|kel|clecontent|kelcontent)|(post|entry|news)(_|-)?(text|body|content)");

    /**
     * Costs 50 per hitting class or id string, more than a negative hint.
     */
    private static final Pattern UNLIKELY_HINT_PATTERN = Pattern
            .compile("nav($|igation)|user|com(ment|bx|mentlist)|(^com-)|contact|" + "foot|masthead|(me(dia|ta))|outbrain|promo|related|scroll|(sho(utbox|pping))|"
                    + "footer|footnotesidebar|sponsor|tags|tool|widget|player|disclaimer|toc|infobox|vcard" + "|post-ratings|adv|banner|partner");

    /**
     * Searched in the raw style attribute; both "display:none" and "display: none" hit.
     */
    private static final Pattern HIDDEN_STYLE_PATTERN = Pattern.compile("hidden|display: ?none|font-size: ?small");

    /**
     * Static and shared, but it keeps no changing state; head() drops the style attribute from
     * each element visited, and tail() does nothing.
     */
    private static final NodeVisitor STYLE_CLEANER = new NodeVisitor() {

        private String[] unwantedAttributes = new String[] { "style" };

        private void removeAttributes(Element ele, String... attribNames) {
            // Removes through the iterator, so attributes can be dropped while walking the list.
            Iterator<Attribute> it = ele.attributes().iterator();
            while (it.hasNext()) {
                Attribute attribute = it.next();
                if (StringUtils.indexOfIgnoreCase(attribute.getKey(), attribNames) != -1) {
                    it.remove();
                }
            }
        }

        @Override
        public void head(Node node, int depth) {
            if (node instanceof Element) {
                removeAttributes((Element) node, unwantedAttributes);
            }
        }

        @Override
        public void tail(Node node, int depth) {
            // no-op
        }

    };

    /**
     * Sums the class and id hints, one point per ten characters of all descendant text (rounded),
     * and the direct-children score. Example: hints 100, 1234 characters (123.4 rounds to 123) and
     * children 60 give 283.
     */
    private int scoreElement(Element ele) {
        return scoreClassAndId(ele) + (int) Math.round((ele.text().length()) / 100d * 10) + scoreParagraphs(ele);
    }

    /**
     * The ternary binds after the sum and the comparison. More than five combined hits of the four
     * markers give -30; otherwise the score is one point per 25 characters with integer division,
     * so 200 plain characters give 8 and 24 give 0.
     */
    private int scoreText(String text) {
        return countOccurrences(text, "&quot;") + countOccurrences(text, "&lt;") + countOccurrences(text, "&gt;") + countOccurrences(text, "px") > 5 ? -30
                : Math.round(text.length()) / 25;
    }

    /**
     * Counts non-overlapping hits by recursing on the text after each one, so "aaa" holds "aa"
     * once; the recursion depth equals the count.
     */
    private int countOccurrences(String text, String query) {
        int count = 0;
        int idx = text.indexOf(query);
        if (idx >= 0) {
            count = 1 + countOccurrences(text.substring(idx + query.length()), query);
        }
        return count;
    }

    private Result extractArticle(Document doc, Settings opts) {
        Result result = null;
        Preconditions.requireNonNull(doc, "missing document");
        removeUnwantedElements(doc);
        Element bestRootElement = null;
        // Because the start is 0, only a positive score can win; if none is positive,
        // bestRootElement stays null and null is returned.
        int topScore = 0;
        for (Element el : findCandidates(doc)) {
            int elementScore = scoreElement(el);
            if (elementScore > topScore) {
                topScore = elementScore;
                bestRootElement = el;
                // Stops at the first score above 200 in the set's iteration order, which is not
                // document order, so a higher-scoring element later in the set is not reached.
                if (topScore > 200) {
                    break;
                }
            }
        }
        if (bestRootElement != null) {
            // remove duplicate heading
            if (!StringUtils.isBlank(opts.getTitle())) {
                // Drops only the first direct h1 child whose normalized own text is contained in
                // the normalized title.
                String normTitle = TextNormalizer.normalize(opts.getTitle().toLowerCase());
                for (Element child : bestRootElement.children()) {
                    if ((child.hasText()) && ("h1".equalsIgnoreCase(child.tagName())) && (normTitle.contains(TextNormalizer.normalize(child.ownText().toLowerCase())))) {
                        child.remove();
                        break;
                    }
                }
            }
            // Cleaning happens before image collection and serialization, so the removed nodes
            // never reach content.
            removeComments(bestRootElement);
            NodeTraversor.traverse(STYLE_CLEANER, bestRootElement);
            // This also rewrites relative src values in the tree to absolute ones, so the content
            // serialized next holds the same strings as imageRefs and indexOf below can find them.
            Set<String> imageRefs = collectImages(bestRootElement, opts.getLink());
            String bestImage;
            String leadImage = findLeadImage(doc);

            String content = HtmlUtils.clean(bestRootElement.toString(), HttpUtils.getHost(opts.getLink()));
            if (!StringUtils.isBlank(leadImage)) {
                // A lead image that is already among the inline images becomes the best image and
                // is not prepended a second time.
                bestImage = findImageInSet(leadImage, imageRefs);
                if (StringUtils.isBlank(bestImage)) {
                    bestImage = HttpUtils.normalizeUrl(leadImage);
                    boolean addLeadImage = true;
                    String firstInlineImage = CollectionUtils.first(imageRefs);
                    // If there is no first inline image, or it cannot be found in content, idx
                    // stays -1 and the lead image is prepended.
                    int idx = StringUtils.isBlank(firstInlineImage) ? -1 : content.indexOf(firstInlineImage);
                    if (idx != -1) {
                        String begin = content.substring(0, idx);
                        // idx points inside the src value, so the last '<' before it opens that
                        // img tag, and begin up to there is everything before the image.
                        int startElementIndex = begin.lastIndexOf("<");
                        if (startElementIndex != -1) {
                            // Example: "<div><p>Short</p>" strips to "Short", which is 5
                            // characters, so addLeadImage becomes false.
                            String lastElement = begin.substring(0, startElementIndex);
                            // remove html
                            lastElement = lastElement.replaceAll("<[^>]*>", "");
                            // only add the lead image when enough text precedes the first inline image
                            addLeadImage = !StringUtils.isBlank(lastElement) && (lastElement.length() > 20);
                        }
                    }
                    if (addLeadImage) {
                        content = "<img src=\"" + escapeAttribute(bestImage) + "\"><br>\n" + content;
                    }
                    // The lead image is added even when it was not prepended, so the result still
                    // lists it.
                    imageRefs.add(bestImage);
                }
            } else {
                // Without a lead image, the best image is the first inline one in document order,
                // or blank when there are none.
                bestImage = CollectionUtils.first(imageRefs);
            }
            // Last fallback: when neither the lead image nor any inline image gives a best image,
            // the image from the settings is prepended and used.
            if (StringUtils.isBlank(bestImage) && !StringUtils.isBlank(opts.getImage())) {
                content = "<img src=\"" + escapeAttribute(opts.getImage()) + "\"/><br/>" + content;
                imageRefs.add(opts.getImage());
                bestImage = opts.getImage();
            }
            result = new Result(content, bestImage, imageRefs);
        }
        return result;
    }

    /**
     * Escapes the five HTML-special characters so the value cannot end the double-quoted src
     * attribute it is placed in; "a&b" becomes "a&amp;b". value must not be null.
     */
    private static String escapeAttribute(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Tries an exact match first. Otherwise it takes the first inline image, in set order, whose
     * lower-cased form contains the lower-cased lead; for example, lead "img/a.jpg" matches
     * "IMG/A.JPG?w=2". Returns null for an empty set or when nothing hits.
     */
    private String findImageInSet(String leadImage, Set<String> inlineImages) {
        String image;
        if (CollectionUtils.isEmpty(inlineImages)) {
            image = null;
        } else if (inlineImages.contains(leadImage)) {
            image = leadImage;
        } else {
            leadImage = leadImage.toLowerCase();
            image = null;
            for (String check : inlineImages) {
                if (check.toLowerCase().contains(leadImage)) {
                    image = check;
                    break;
                }
            }
        }
        return image;
    }

    /**
     * Returns the content of the first element whose attribute equals attrValue exactly, or null
     * when none does. The collection passed in has no fixed order, so when several tags match, any
     * one of them may win.
     */
    private String findMetaContent(Collection<Element> metaEles, String attrName, String attrValue) {
        String content = null;
        for (Element meta : metaEles) {
            if (meta.hasAttr(attrName) && attrValue.equals(meta.attr(attrName))) {
                content = meta.attr("content");
                break;
            }
        }
        return content;
    }

    /**
     * Returns the image URLs in document order without duplicates. A src that does not start with
     * "http" in any case is resolved against the page URL and written back into the tree, while
     * "https" passes as absolute. If the page URL itself fails to parse, the outer catch returns
     * an empty set.
     */
    private Set<String> collectImages(Element bestRootElement, String url) {
        Set<String> imageUrls = new LinkedHashSet<>();
        try {
            Elements images = bestRootElement.select("img");
            if (images != null) {
                URL baseUrl = new URL(url);
                for (Element img : images) {
                    String linkHref = img.attr("src");
                    if ((!StringUtils.isBlank(linkHref)) && !linkHref.toLowerCase().startsWith("http")) {
                        try {
                            linkHref = new URL(baseUrl, linkHref).toString();
                        } catch (MalformedURLException e) {
                            // A src that cannot be resolved (e.g. "data:") is left out; the other
                            // images are still collected.
                            continue;
                        }
                        img.attr("src", linkHref);
                    }
                    imageUrls.add(linkHref);
                }
            }
        } catch (Throwable e) {
            // ignore
        }
        return imageUrls;
    }

    private void removeComments(Node rootNode) {
        // The index moves on only when the child is kept, because removing a node shifts its later
        // siblings down one place.
        for (int i = 0; i < rootNode.childNodes().size();) {
            Node child = rootNode.childNode(i);
            if (child.nodeName().equals("#comment")) {
                child.remove();
            } else {
                removeComments(child);
                i++;
            }
        }
    }

    /**
     * Runs before any scoring so the removed text never counts; the style selector matches only
     * the unspaced "display:none".
     */
    private void removeUnwantedElements(Document doc) {
        for (Element script : doc.getElementsByTag("script")) {
            script.remove();
        }
        for (Element noscr : doc.getElementsByTag("noscript")) {
            noscr.remove();
        }
        for (Element noscr : doc.getElementsByTag("style")) {
            noscr.remove();
        }
        for (Element comment : doc.select("div[id~=com(ment|bx|mentlist)|^answ],.adv")) {
            comment.remove();
        }
        for (Element e : doc.select("div[style~=display:none]")) {
            e.remove();
        }
        for (Element noscr : doc.getElementsByTag("select")) {
            noscr.remove();
        }
        for (Element noscr : doc.getElementsByTag("option")) {
            noscr.remove();
        }
    }

    /**
     * Looks only at direct children with at least 20 characters, using own text for p and all
     * descendant text for other tags.
     */
    private int scoreParagraphs(Element rootEle) {
        Element previousSibling = null;
        List<Element> lastParentHead = new ArrayList<>(5);
        int score = 0;
        for (Element child : rootEle.children()) {
            String childText = child.text();
            if (child.tagName().equals("p")) {
                childText = child.ownText();
            }
            int childTextLen = childText.length();
            if (childTextLen < 20) {
                continue;
            }
            // Any long child gains at least 50 whatever its tag, even one skipped just below.
            if (childTextLen > 190) {
                score += Math.max(50, childTextLen / 10);
            }
            if (child.tagName().equals("h1") || child.tagName().equals("h2")) {
                score += 30;
            } else if (!(child.tagName().equals("div") || child.tagName().equals("p"))) {
                continue;
            } else {
                // Example: a p with 250 characters of own text gains max(50, 25) = 50 above and
                // 250 / 25 = 10 here, 60 in all.
                score += scoreText(childText);
                if (child.tagName().equals("p") && childTextLen > 50) {
                    lastParentHead.add(child);
                }
                if (child.className().toLowerCase().equals("caption")) {
                    // This only records that some caption child exists; the bonus below is 30
                    // once, however many captions there are.
                    previousSibling = child;
                }
            }
        }
        if (previousSibling != null) {
            score += 30;
        }
        // With at least two paragraphs over 50 characters, each child whose tag name occurs in the
        // list string adds 20, including short headings that were skipped above.
        if (lastParentHead.size() >= 2) {
            for (Element child : rootEle.children()) {
                if ("h1;h2;h3;h4;h5;h6".contains(child.tagName())) {
                    score += 20;
                }
            }
        }
        return score;
    }

    /**
     * Tries og:image, then twitter:image, then the href of the first link rel=image_src, then the
     * thumbnail meta; the result is null or empty when none of them exist.
     */
    private String findLeadImage(Document doc) {
        String bestImage;
        Collection<Element> metaElements = findMetaElements(doc);
        bestImage = findMetaContent(metaElements, "property", "og:image");
        if (StringUtils.isBlank(bestImage)) {
            bestImage = findMetaContent(metaElements, "name", "twitter:image");
            if (StringUtils.isBlank(bestImage)) {
                Elements link = doc.select("link[rel=image_src]");
                bestImage = link.attr("href");
                if (StringUtils.isBlank(bestImage)) {
                    bestImage = findMetaContent(metaElements, "name", "thumbnail");
                }
            }
        }
        return bestImage;
    }

    /**
     * Example: class "article-content" with no id gives 40 (positive hint) + 60 (content hint) =
     * 100. lowerId holds the class and lowerClass holds the id; each is tested on its own, so a
     * hint present in both counts twice.
     */
    private int scoreClassAndId(Element ele) {
        int score = 0;
        String lowerId = ele.className().toLowerCase();
        String lowerClass = ele.id().toLowerCase();
        if (POSITIVE_HINT_PATTERN.matcher(lowerId).find()) {
            score += 40;
        }
        if (POSITIVE_HINT_PATTERN.matcher(lowerClass).find()) {
            score += 40;
        }
        if (ARTICLE_BODY_PATTERN.matcher(ele.attributes().toString()).find()) {
            score += 100;
        }
        if (CONTENT_HINT_PATTERN.matcher(lowerId).find()) {
            score += 60;
        }
        if (NEGATIVE_HINT_PATTERN.matcher(lowerId).find()) {
            score -= 20;
        }
        if (NEGATIVE_HINT_PATTERN.matcher(lowerClass).find()) {
            score -= 20;
        }
        if (UNLIKELY_HINT_PATTERN.matcher(lowerId).find()) {
            score -= 50;
        }
        if (UNLIKELY_HINT_PATTERN.matcher(lowerClass).find()) {
            score -= 50;
        }
        String hiddenStyle = ele.attr("style");
        if ((hiddenStyle != null) && !hiddenStyle.isEmpty() && HIDDEN_STYLE_PATTERN.matcher(hiddenStyle).find()) {
            score -= 50;
        }
        return score;
    }

    /**
     * Takes only the meta tags inside head; a document without a head gives an empty collection.
     */
    private Collection<Element> findMetaElements(Document doc) {
        Collection<Element> metaElements = new HashSet<>(64);
        Element nullableHead = doc.head();
        if (nullableHead != null) {
            Elements selected = nullableHead.select("meta");
            if (selected != null) {
                for (Element meta : selected) {
                    metaElements.add(meta);
                }
            }
        }
        return metaElements;
    }

    /**
     * Collects each body descendant with a block tag; nested candidates are scored on their own,
     * so a parent's text length includes its children's.
     */
    private Collection<Element> findCandidates(Document doc) {
        Collection<Element> candidates = new HashSet<>(64);
        Element nullableBody = doc.body();
        if (nullableBody != null) {
            Elements selected = nullableBody.select("*");
            if (selected != null) {
                for (Element el : selected) {
                    if (BLOCK_ELEMENTS.matcher(el.tagName()).matches()) {
                        candidates.add(el);
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * Throws IllegalArgumentException when the settings are null or the link is blank. Any
     * exception while fetching or extracting is logged and turned into null, as is a page where no
     * candidate scores above 0.
     */
    @Override
    public Result resolve(Settings opts) {
        if ((opts == null) || StringUtils.isBlank(opts.getLink())) {
            throw new IllegalArgumentException();
        }
        Result result;
        try {
            Document doc = HtmlUtils.fetchDocument(opts.getLink());
            result = extractArticle(doc, opts);
        } catch (Exception ex) {
            Logger.error("Downloader content failed", ex);
            result = null;
        }
        return result;
    }
}
