/*
 * Converts between an OPML XML document and a DataBundle of groups, feeds and filters, using JDOM.
 * read parses the stream and walks the outline elements under body. An outline with a link-like
 * attribute becomes a feed; any other outline becomes a group, whose children go back through
 * createFeeds and createGroup. write does the reverse, turning each group into an outline that
 * holds feed outlines and filter elements. Both directions look up attributes through alias lists
 * and take the first match, and both use getPlan() for the date format.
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

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Only write and the writers consult the plan's export-tags flag; read always tries to parse an id
 * and falls back to 0L.
 */
public final class OpmlCodec extends AbstractBundleSerializer {
    /**
     * Создание фида из элемента
     *
     * @param order   порядок следования
     * @param element jdom
     * @return фид
     */
    private FeedDTO createFeed(int order, Element element) {
        // Each field takes the first alias present. text serves as the title fallback and is also
        // read first for the description, so an outline carrying only text gets it in both fields.
        // The link goes through getText, so it is an empty string rather than null when absent.
        final FeedDTO result = new FeedDTO();
        result.setId(NumberUtils.parseLongOrDefault(getAttribute(element, "id", "externalId"), 0L));
        result.setTitle(getAttribute(element, "title", "name", "text"));
        result.setDescription(getAttribute(element, "text", "description"));
        result.setFullText(BooleanUtils.parseBoolean(getAttribute(element, "retrieveFullText", "fulltext")));
        result.setLink(getText(element, "xmlUrl", "url", "link", "ref"));
        result.setImage(getAttribute(element, "icon", "image", "picture"));
        result.setDate(getDate(element, "date"));
        result.setOrder(order);
        // Filters come from child filter elements; the list stays null when there are none.
        result.setFilters(createFilters(getChildren(element, "filter")));
        return result;
    }

    /**
     * Создание фильтров
     *
     * @param list список с элементами
     * @return результат
     */
    private List<FilterDTO> createFilters(List list) {
        // A null or empty input gives null rather than an empty list, and callers store that null
        // as is.
        List<FilterDTO> result = null;
        if (!CollectionUtils.isEmpty(list)) {
            result = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                Element element = (Element) list.get(i);
                FilterDTO filter = new FilterDTO();
                filter.setId(NumberUtils.parseLongOrDefault(getAttribute(element, "id", "externalId"), 0L));
                filter.setText(getText(element, "text", "value"));
                // Each flag accepts several alias names; writeFilters emits only the first name of
                // each list, so written files read back under it.
                filter.setAllow(BooleanUtils.parseBoolean(getAttribute(element, "isAcceptRule", "isAllow")));
                filter.setForTitle(BooleanUtils.parseBoolean(getAttribute(element, "isAppliedToTitle", "isForTitle")));
                filter.setRegular(BooleanUtils.parseBoolean(getAttribute(element, "isRegex", "isRegular", "regex", "regular")));
                // Order is the position among filter elements, so the first filter gets 0.
                filter.setOrder(i);
                result.add(filter);
            }
        }
        return result;
    }

    /**
     * Создание фидов из списка
     *
     * @param list   список фидов
     * @param groups список групп
     * @return результат
     */
    private List<FeedDTO> createFeeds(List list, List<GroupDTO> groups) {
        // Children with any link-like attribute become feeds. The rest become groups appended to
        // the shared groups list rather than nested in the current group, so the hierarchy comes
        // out flat.
        List<FeedDTO> feeds = null;
        if (!CollectionUtils.isEmpty(list)) {
            feeds = new ArrayList<>();
            for (Element element : ((List<Element>) list)) {
                if (!StringUtils.isBlank(getAttribute(element, "xmlUrl", "url", "link", "ref"))) {
                    // Order is the number of feeds added so far, so groups do not use up
                    // positions: outlines [feed, group, feed] give feed orders 0 and 1.
                    feeds.add(createFeed(feeds.size(), element));
                } else {
                    groups.add(createGroup(element, groups));
                }
            }
        }
        return feeds;
    }

    /**
     * Запись фидов в элемент
     *
     * @param element элемент, в который приклеим фиды
     * @param feeds   фиды
     */
    private void writeFeeds(Element element, List<FeedDTO> feeds) {
        // Null feeds are skipped. Each feed becomes an outline with type rss, using the attribute
        // names that createFeed tries first, with its filters as child elements.
        if (!CollectionUtils.isEmpty(feeds)) {
            for (FeedDTO feed : feeds) {
                if (feed != null) {
                    Element container = new Element("outline");
                    // Ids are written only when export tags are enabled; without them, reading
                    // yields id 0.
                    if (getPlan().isExportTags()) {
                        setAttributeIfPresent(container, "id", Long.toString(feed.getId()));
                    }
                    setAttributeIfPresent(container, "title", feed.getTitle());
                    setAttributeIfPresent(container, "text", feed.getDescription());
                    setAttributeIfPresent(container, "type", "rss");
                    setAttributeIfPresent(container, "retrieveFullText", Boolean.toString(feed.isFullText()));
                    setAttributeIfPresent(container, "xmlUrl", feed.getLink());
                    setAttributeIfPresent(container, "icon", feed.getImage());
                    setDateAttribute(container, "date", feed.getDate());
                    writeFilters(container, feed.getFilters());
                    element.addContent(container);
                }
            }
        }
    }

    /**
     * Запись фильтров контейнер
     *
     * @param element   контейнер
     * @param filterDTO фильтры
     */
    private void writeFilters(Element element, List<FilterDTO> filterDTO) {
        if (!CollectionUtils.isEmpty(filterDTO)) {
            for (FilterDTO filter : filterDTO) {
                if (filter != null) {
                    Element filterElement = new Element("filter");
                    if (getPlan().isExportTags()) {
                        setAttributeIfPresent(filterElement, "id", Long.toString(filter.getId()));
                    }
                    setAttributeIfPresent(filterElement, "text", filter.getText());
                    setAttributeIfPresent(filterElement, "isAcceptRule", Boolean.toString(filter.isAllow()));
                    setAttributeIfPresent(filterElement, "isAppliedToTitle", Boolean.toString(filter.isForTitle()));
                    setAttributeIfPresent(filterElement, "isRegex", Boolean.toString(filter.isRegular()));
                    element.addContent(filterElement);
                }
            }
        }
    }

    /**
     * Создание группы
     *
     * @param parent элемент группы
     * @param groups список групп
     * @return группа
     */
    private GroupDTO createGroup(Element parent, List<GroupDTO> groups) {
        // createFeeds runs before setOrder, so any nested groups are added to groups first and
        // this group's order counts them. For A containing B, B gets order 0 and A gets order 1,
        // and once the caller adds A the list reads [B, A].
        GroupDTO group = new GroupDTO();
        group.setId(NumberUtils.parseLongOrDefault(getAttribute(parent, "id", "externalId"), 0L));
        group.setTitle(getText(parent, "title", "name", "text"));
        group.setFeeds(createFeeds(getChildren(parent, "outline"), groups));
        group.setFilters(createFilters(getChildren(parent, "filter")));
        group.setOrder(groups.size());
        return group;
    }

    /**
     * External general and parameter entities and external DTD loading are switched off, and
     * entity references stay unexpanded, so the parser is not asked to fetch external entity or
     * DTD content.
     */
    private SAXBuilder createBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setExpandEntities(false);
        return builder;
    }

    @Override
    public DataBundle read(InputStream input) throws IOException {
        // Stays the immutable empty list when body or its outlines are missing.
        List<GroupDTO> result = Collections.emptyList();
        try {
            Document document = createBuilder().build(input);
            Element root = document.getRootElement();
            Element body = root.getChild("body");
            if (body != null) {
                List outline = body.getChildren("outline");
                if (!CollectionUtils.isEmpty(outline)) {
                    result = new ArrayList<>(outline.size());
                    // Gathers top-level outlines that are feeds. This group has no id or title
                    // set, and it is appended after all other groups only if it received at least
                    // one feed.
                    GroupDTO feedsGroup = new GroupDTO();
                    for (int i = 0; i < outline.size(); i++) {
                        Element container = (Element) outline.get(i);
                        if (!StringUtils.isBlank(getAttribute(container, "xmlUrl", "url", "link", "ref"))) {
                            if (feedsGroup.getFeeds() == null) {
                                feedsGroup.setFeeds(new ArrayList<>());
                            }
                            feedsGroup.getFeeds().add(createFeed(feedsGroup.getFeeds().size(), container));
                        } else {
                            // Passing result lets createGroup add nested groups to it before this
                            // group itself is added.
                            result.add(createGroup(container, result));
                        }
                    }
                    if (!CollectionUtils.isEmpty(feedsGroup.getFeeds())) {
                        result.add(feedsGroup);
                    }
                }
            }
        } catch (JDOMException e) {
            // Parse errors are wrapped so the method only throws IOException.
            throw new IOException(e);
        }
        DataBundle dataBundle = new DataBundle();
        dataBundle.setGroups(result);
        return dataBundle;
    }

    /**
     * Получение атрибута
     *
     * @param element  элемент, содержащий аттрибуты
     * @param variants перечень возможных атрибутов
     * @return результат
     */
    protected String getText(Element element, String... variants) {
        // An absent attribute gives an empty string instead of null; a present but empty attribute
        // also gives an empty string.
        String result = getAttribute(element, variants);
        return result == null ? "" : result;
    }

    /**
     * Получение детей
     *
     * @param element исходный элемент
     * @param child   искомый
     * @return результат
     */
    protected List getChildren(Element element, String child) {
        // Any exception from the lookup is swallowed and yields null.
        List result = null;
        try {
            result = element.getChildren(child);
        } catch (Exception e) {
            // nothing
        }
        return result;
    }

    @Override
    public void write(DataBundle bundle, OutputStream output) throws IOException {
        // A null bundle writes nothing. With no groups, no XML is written, although the tag and
        // news checks below still run.
        if (bundle != null) {
            List<GroupDTO> groups = bundle.getGroups();
            if (!CollectionUtils.isEmpty(groups)) {
                Element root = new Element("opml").setAttribute(new Attribute("version", "1.0"));
                Document doc = new Document(root);
                // The head has a fixed title, and dateCreated holds milliseconds since the epoch
                // rather than a formatted date.
                Element head = new Element("head").addContent(new Element("title").addContent("NewsCracker"))
                        .addContent(new Element("dateCreated").addContent(Long.toString(System.currentTimeMillis())));
                Element body = new Element("body");
                for (GroupDTO group : groups) {
                    if (group != null) {
                        // Feed outlines are added before filter elements; read selects children by
                        // element name, so this order does not affect reading.
                        Element groupElement = new Element("outline");
                        if (getPlan().isExportTags()) {
                            setAttributeIfPresent(groupElement, "id", Long.toString(group.getId()));
                        }
                        setAttributeIfPresent(groupElement, "title", group.getTitle());
                        writeFeeds(groupElement, group.getFeeds());
                        writeFilters(groupElement, group.getFilters());
                        body.addContent(groupElement);
                    }
                }
                // Head and body are attached after the body is filled, giving opml with head then
                // body.
                doc.getRootElement().addContent(head).addContent(body);
                XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
                // The whole document is rendered to a string in memory before writeString sends it
                // to the output.
                writeString(outputter.outputString(doc), output);
            }
            // Tags and news have no OPML form here and are only reported through the logger.
            if (!CollectionUtils.isEmpty(bundle.getTags())) {
                Logger.warn("Exporting tags not support");
            }
            if (!CollectionUtils.isEmpty(bundle.getNews())) {
                Logger.warn("Exporting news not support");
            }
        }
    }

    /**
     * Запись строки в аттрибут
     *
     * @param element элемент, в который запишем
     * @param name    имя аттрибута
     * @param value   значение
     */
    protected void setAttributeIfPresent(Element element, String name, String value) {
        // The attribute is set only when isPresent accepts the value; otherwise the element is left
        // unchanged.
        if (isPresent(value)) {
            element.setAttribute(name, value);
        }
    }

    /**
     * Запись даты в аттрибут
     *
     * @param element элемент, в который запишем
     * @param name    имя аттрибута
     * @param date    значение
     */
    protected void setDateAttribute(Element element, String name, Date date) {
        // Uses the plan's date format, the same one getDate parses with. A null date becomes null
        // and is handed to setAttributeIfPresent like any other value.
        String result = date == null ? null : getPlan().getDateFormat().format(date);
        setAttributeIfPresent(element, name, result);
    }

    /**
     * Чтение данных из элемента XML
     *
     * @param element    элемент, из которого будет читать аттрибут
     * @param attributes перечень возможных атрибутов, берется первый найденный
     * @return результат
     */
    protected String getAttribute(Element element, String... attributes) {
        String result = null;

        // Aliases are tried in order and the first non-null value wins, even an empty one. With
        // text="News" and no title or name, the list title, name, text yields "News". Lookup
        // exceptions count as absent, and null means no alias matched.
        for (String attribute : attributes) {
            String value;
            try {
                Attribute attr = element.getAttribute(attribute);
                value = attr == null ? null : attr.getValue();
            } catch (Exception e) {
                value = null;
            }
            if (value != null) {
                result = value;
                break;
            }
        }
        return result;
    }

    /**
     * Получение даты
     *
     * @param element элемент, берем дату
     * @param tag     тэг
     * @return дата
     */
    protected Date getDate(Element element, String tag) {
        // Blank, missing or unparsable dates, and any other exception, give null instead of
        // failing the read.
        try {
            String date = getAttribute(element, tag);
            if (!StringUtils.isBlank(date)) {
                return getPlan().getDateFormat().parse(date);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
