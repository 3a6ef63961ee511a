/*
 * Mutable news item implementing Feed, created through NewsItemBuilder. The builder holds one
 * NewsItem, each assign step from FeedBuilder writes to it through a setter, buildFeed hands that
 * same instance out, and destroy swaps in a new one. Equality and hashing use only the link, so
 * items that share a link collapse into one in hash-based collections even when every other field
 * differs.
 */
package unnamed;

import java.util.Date;

/**
 * One news entry exposed through the Feed interface.
 */
public class NewsItem extends Entity implements Feed {

    protected String title;

    protected String description;

    protected String content;

    protected String link;

    protected String image;

    /**
     * destroy sets it to the current time, so a built item without an explicit date carries the
     * time at which its builder was last reset.
     */
    protected Date date;

    protected String author;

    protected String enclosure;

    protected String discussion;

    protected Date discussionDate;

    protected boolean read;

    protected boolean favorite;

    /**
     * Protected so instances come from NewsItemBuilder or subclasses.
     */
    protected NewsItem() {
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        // Only link, the one field that equals compares.
        return (link == null) ? 0 : link.hashCode();
    }

    /**
     * Factory whose create returns a new NewsItemBuilder; newBuilder gives the same kind of
     * builder typed as NewsItemBuilder.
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
     * Maps each FeedBuilder assign step onto a NewsItem field through the apply methods.
     */
    public static class NewsItemBuilder extends FeedBuilder {

        protected NewsItem item;

        /**
         * destroy runs here so item is never null before the first assign call.
         */
        public NewsItemBuilder() {
            super();
            destroy();
        }

        /**
         * Each apply method sets one field and returns this builder typed as NewsItemBuilder; the
         * assign overrides below forward to them.
         */
        protected NewsItemBuilder applyId(long id) {
            item.setId(id);
            return this;
        }

        protected NewsItemBuilder applyTitle(String title) {
            item.setTitle(title);
            return this;
        }

        protected NewsItemBuilder applyDate(Date date) {
            item.setDate(date);
            return this;
        }

        protected NewsItemBuilder applyRead(boolean read) {
            item.setRead(read);
            return this;
        }

        protected NewsItemBuilder applyDescription(String description) {
            item.setDescription(description);
            return this;
        }

        /**
         * Discussion date and discussion are written directly rather than through an apply method.
         */
        @Override
        protected FeedBuilder assignDiscussionDate(Date date) {
            item.setDiscussionDate(date);
            return this;
        }

        protected NewsItemBuilder applyFavorite(boolean favorite) {
            item.setFavorite(favorite);
            return this;
        }

        protected NewsItemBuilder applyContent(String content) {
            item.setContent(content);
            return this;
        }

        protected NewsItemBuilder applyLink(String link) {
            item.setLink(link);
            return this;
        }

        protected NewsItemBuilder applyImage(String image) {
            item.setImage(image);
            return this;
        }

        protected NewsItemBuilder applyAuthor(String author) {
            item.setAuthor(author);
            return this;
        }

        protected NewsItemBuilder applyEnclosure(String enclosure) {
            item.setEnclosure(enclosure);
            return this;
        }

        @Override
        protected FeedBuilder assignId(long id) {
            return applyId(id);
        }

        @Override
        protected FeedBuilder assignDate(Date date) {
            return applyDate(date);
        }

        @Override
        protected FeedBuilder assignRead(boolean read) {
            return applyRead(read);
        }

        @Override
        protected FeedBuilder assignFavorite(boolean favorite) {
            return applyFavorite(favorite);
        }

        @Override
        protected FeedBuilder assignTitle(String title) {
            return applyTitle(title);
        }

        @Override
        protected FeedBuilder assignDescription(String description) {
            return applyDescription(description);
        }

        @Override
        protected FeedBuilder assignContent(String content) {
            return applyContent(content);
        }

        @Override
        protected FeedBuilder assignLink(String link) {
            return applyLink(link);
        }

        @Override
        protected FeedBuilder assignImage(String image) {
            return applyImage(image);
        }

        @Override
        protected FeedBuilder assignAuthor(String author) {
            return applyAuthor(author);
        }

        @Override
        protected FeedBuilder assignEnclosure(String enclosure) {
            return applyEnclosure(enclosure);
        }

        @Override
        protected FeedBuilder assignDiscussion(String discussion) {
            item.setDiscussion(discussion);
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy: assign calls made before the next
         * destroy change an item already handed out.
         */
        @Override
        protected Feed buildFeed() {
            return item;
        }

        @Override
        protected void destroy() {
            // A new instance is created instead of clearing the old one, so items already built
            // keep their values.
            item = new NewsItem();
            item.mId = 0;
            item.title = null;
            // A fresh item starts with id 0, the current time as its date, read and favorite
            // false, and every other field null.
            item.date = new Date();
            item.description = null;
            item.link = null;
            item.image = null;
            item.read = false;
            item.favorite = false;
        }
    }

    @Override
    public String getAuthor() {
        return this.author;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public boolean isRead() {
        return read;
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public String getEnclosure() {
        return enclosure;
    }

    @Override
    public Date getDiscussionDate() {
        return discussionDate;
    }

    @Override
    public String getImage() {
        return image;
    }

    /**
     * Two items of the same runtime class are equal when their links match. No other field is
     * compared.
     */
    @Override
    public boolean equals(Object two) {
        boolean equal = false;
        if (two == this) {
            equal = true;
        }
        else if (two != null) {
            // The exact runtime class must match, so a subclass instance never equals a NewsItem
            // with the same link.
            if (two.getClass() == getClass()) {
                equal = ObjectUtils.equal(((Feed) two).getLink(), getLink());
            }
        }

        return equal;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Changing the link of an item already in a HashSet or used as a HashMap key changes its hash,
     * so lookups stop finding it.
     */
    public void setLink(String link) {
        this.link = link;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setEnclosure(String enclosure) {
        this.enclosure = enclosure;
    }

    public void setDiscussion(String discussion) {
        this.discussion = discussion;
    }

    @Override
    public String getDiscussion() {
        return discussion;
    }

    public void setDiscussionDate(Date discussionDate) {
        this.discussionDate = discussionDate;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }


}
