package unnamed;

import java.util.Date;

/**
 * One news entry exposed through the Feed interface. The Feed accessors read differently named
 * fields: getUrl is link, getLanguage is favicon, getCategory is source, getDisplayName is
 * thumbnail, getIcon is author, getSource is content, getLastUpdated is publishedDate, getCreated
 * is updated, isEnabled is read and isHidden is starred.
 */
public class NewsItem extends Entity implements Feed {

    protected String title;

    protected String link;

    protected String description;

    protected String favicon;

    protected String source;

    protected Date publishedDate;

    protected String thumbnail;

    protected String author;

    protected String content;

    protected Date updated;

    protected boolean read;

    protected boolean starred;

    /**
     * Instances are meant to come from NewsItemBuilder, which fills the fields directly.
     */
    protected NewsItem() {
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        // Only favicon, the one field that equals compares (through getLanguage).
        return (favicon == null) ? 0 : favicon.hashCode();
    }

    /**
     * Gives FeedBuilderFactory callers a NewsItemBuilder behind the plain FeedBuilder type.
     */
    public static class NewsItemFactory extends FeedBuilderFactory {

        @Override
        public FeedBuilder create() {
            return newBuilder();
        }

        public NewsItemBuilder newBuilder() {
            return new NewsItemBuilder();
        }
    }

    /**
     * Maps each FeedBuilder assign step onto a NewsItem field through the apply methods. Several
     * Feed names land in differently named fields; see the mapping on the class.
     */
    public static class NewsItemBuilder extends FeedBuilder {

        protected NewsItem item;

        /**
         * destroy() creates the first item, so item is never null after construction.
         */
        public NewsItemBuilder() {
            super();
            destroy();
        }

        protected NewsItemBuilder applyId(long id) {
            item.setId(id);
            return this;
        }

        protected NewsItemBuilder applyTitle(String title) {
            item.setTitle(title);
            return this;
        }

        protected NewsItemBuilder applyPublishedDate(Date date) {
            item.setPublishedDate(date);
            return this;
        }

        protected NewsItemBuilder applyRead(boolean read) {
            item.setEnabled(read);
            return this;
        }

        protected NewsItemBuilder applyLink(String link) {
            item.setLink(link);
            return this;
        }

        @Override
        protected FeedBuilder applyCreated(Date date) {
            item.setUpdated(date);
            return this;
        }

        protected NewsItemBuilder applyStarred(boolean starred) {
            item.setHidden(starred);
            return this;
        }

        protected NewsItemBuilder applyDescription(String description) {
            item.setDescription(description);
            return this;
        }

        protected NewsItemBuilder applyFavicon(String favicon) {
            item.setFavicon(favicon);
            return this;
        }

        protected NewsItemBuilder applySource(String source) {
            item.setSource(source);
            return this;
        }

        protected NewsItemBuilder applyThumbnail(String thumbnail) {
            item.setThumbnail(thumbnail);
            return this;
        }

        protected NewsItemBuilder applyAuthor(String author) {
            item.setAuthor(author);
            return this;
        }

        @Override
        protected FeedBuilder assignId(long id) {
            return applyId(id);
        }

        /**
         * The Feed "last updated" value is stored as publishedDate.
         */
        @Override
        protected FeedBuilder assignLastUpdated(Date date) {
            return applyPublishedDate(date);
        }

        @Override
        protected FeedBuilder assignEnabled(boolean enabled) {
            return applyRead(enabled);
        }

        @Override
        protected FeedBuilder assignHidden(boolean hidden) {
            return applyStarred(hidden);
        }

        @Override
        protected FeedBuilder assignTitle(String title) {
            return applyTitle(title);
        }

        @Override
        protected FeedBuilder assignUrl(String url) {
            return applyLink(url);
        }

        @Override
        protected FeedBuilder assignDescription(String description) {
            return applyDescription(description);
        }

        /**
         * The Feed language value is stored in favicon, and getLanguage reads it back from there.
         */
        @Override
        protected FeedBuilder assignLanguage(String language) {
            return applyFavicon(language);
        }

        @Override
        protected FeedBuilder assignCategory(String category) {
            return applySource(category);
        }

        @Override
        protected FeedBuilder assignDisplayName(String displayName) {
            return applyThumbnail(displayName);
        }

        @Override
        protected FeedBuilder assignIcon(String icon) {
            return applyAuthor(icon);
        }

        /**
         * The Feed source value is stored in content.
         */
        @Override
        protected FeedBuilder assignSource(String source) {
            item.setContent(source);
            return this;
        }

        /**
         * Returns the live item, not a copy. Further apply calls on this builder would change an
         * item that was already handed out.
         */
        @Override
        protected Feed buildFeed() {
            return item;
        }

        /**
         * Replaces the item instead of clearing it, so items returned earlier keep their values.
         */
        @Override
        protected void destroy() {
            item = new NewsItem();
            item.mId = 0;
            item.title = null;
            // With no date assigned, an item is dated at the moment its builder was reset.
            item.publishedDate = new Date();
            item.link = null;
            item.favicon = null;
            item.source = null;
            item.read = false;
            item.starred = false;
        }
    }

    @Override
    public String getDisplayName() {
        return this.thumbnail;
    }

    @Override
    public String getUrl() {
        return link;
    }

    @Override
    public boolean isHidden() {
        return starred;
    }

    @Override
    public Date getLastUpdated() {
        return publishedDate;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isEnabled() {
        return read;
    }

    @Override
    public String getLanguage() {
        return favicon;
    }

    @Override
    public String getIcon() {
        return author;
    }

    @Override
    public Date getCreated() {
        return updated;
    }

    @Override
    public String getCategory() {
        return source;
    }

    /**
     * Two items of the same runtime class are equal when their getLanguage values (the favicon
     * field) match. No other field is compared.
     */
    @Override
    public boolean equals(Object two) {
        boolean equal = false;
        if (two == this) {
            equal = true;
        }
        else if (two != null) {
            if (two.getClass() == getClass()) {
                equal = ObjectUtils.equal(((Feed) two).getLanguage(), getLanguage());
            }
        }

        return equal;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    public void setPublishedDate(Date publishedDate) {
        this.publishedDate = publishedDate;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String getSource() {
        return content;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public void setEnabled(boolean read) {
        this.read = read;
    }

    @Override
    public void setHidden(boolean starred) {
        this.starred = starred;
    }


}
