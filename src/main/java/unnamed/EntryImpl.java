/*
 * Mutable Entry with plain field setters, plus a builder that fills one held instance and a
 * factory that makes builders. Equality depends on state: two ACTIVE entries compare by id, and
 * all other pairs compare by link, so the hash cannot use either field. The builder's destroy()
 * resets it by creating a fresh entry with defaults, and buildEntry hands out that very instance.
 */
package unnamed;

import java.util.Date;

public class EntryImpl extends Entity implements Entry {

    /** Entry URL */
    protected String url;

    protected String title;
    protected String link;
    protected String image;
    protected Date publishDate;
    protected EntryState state;
    protected String note;
    protected int order;
    protected boolean fullText;
    protected long parentId;
    protected boolean autoImages;

    /**
     * Protected, so instances come from the builder or a subclass, with fields left at Java
     * defaults until they are set.
     */
    protected EntryImpl() {
        super();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setState(EntryState state) {
        this.state = state;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public void setAutoImages(boolean autoImages) {
        this.autoImages = autoImages;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFullText(boolean fullText) {
        this.fullText = fullText;
    }

    @Override
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public EntryState getState() {
        return state;
    }

    /**
     * Only objects of the same runtime class can be equal. Two ACTIVE entries compare by id; in
     * every other case, entries compare by link alone.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEquals;
        if (o == this) {
            isEquals = true;
        } else if (o == null) {
            isEquals = false;
        } else if (o.getClass() == this.getClass()) {
            // The entry is read through the Entry getters, so state and link are compared in the
            // same way for both sides.
            final Entry entry = (Entry) o;
            if (Entry.EntryState.ACTIVE.equals(getState()) && Entry.EntryState.ACTIVE.equals(entry.getState())) {
                isEquals = getId() == entry.getId();
            } else {
                isEquals = ObjectUtils.equal(entry.getLink(), getLink());
            }
        } else {
            isEquals = false;
        }
        return isEquals;
    }

    @Override
    public long getParentId() {
        return parentId;
    }

    @Override
    public boolean isFullText() {
        return fullText;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public boolean isAutoImages() {
        return autoImages;
    }

    /**
     * Equal entries may differ in id (compared by link) and in link (two ACTIVE entries,
     * compared by id), so neither goes into the hash: all entries of a class share it.
     */
    @Override
    public int hashCode() {
        return getClass().hashCode();
    }

    /**
     * Each hook writes straight into the held entry and returns this; buildEntry returns that same
     * object without copying.
     */
    public static class EntryImplBuilder extends EntryBuilder {
        protected EntryImpl entry;

        public EntryImplBuilder() {
            // Starts from a fresh entry with defaults: id 0, publish date set to the current time,
            // state INACTIVE, and autoImages set to true.
            destroy();
        }

        @Override
        protected EntryBuilder applyState(EntryState state) {
            return setState(state);
        }

        @Override
        protected EntryBuilder applyOrder(int order) {
            return setOrder(order);
        }

        @Override
        protected EntryBuilder applyPublishDate(Date publishDate) {
            return setPublishDate(publishDate);
        }

        @Override
        protected Entry buildEntry() {
            return entry;
        }

        /**
         * These set* helpers return EntryImplBuilder rather than EntryBuilder, so a subclass can
         * chain calls on the concrete type.
         */
        protected EntryImplBuilder setState(EntryState state) {
            entry.setState(state);
            return this;
        }

        @Override
        protected EntryBuilder applyId(long id) {
            return setId(id);
        }

        protected EntryImplBuilder setOrder(int order) {
            entry.setOrder(order);
            return this;
        }

        protected EntryImplBuilder setPublishDate(Date publishDate) {
            entry.setPublishDate(publishDate);
            return this;
        }

        /**
         * Unlike most hooks, this one writes to the entry directly instead of going through a set*
         * helper.
         */
        @Override
        protected EntryBuilder applyParentId(long parentId) {
            entry.setParentId(parentId);
            return this;
        }

        @Override
        protected EntryBuilder applyFullText(boolean fullText) {
            return setFullText(fullText);
        }

        /**
         * Replaces the held entry rather than clearing it, so an entry already returned by
         * buildEntry keeps its values; title is not listed here but starts null in the new object.
         */
        @Override
        protected void destroy() {
            entry = new EntryImpl();
            entry.mId = 0;
            entry.url = null;
            entry.link = null;
            entry.image = null;
            entry.publishDate = new Date();
            entry.state = EntryState.INACTIVE;
            entry.note = null;
            entry.order = 0;
            entry.fullText = false;
            entry.parentId = 0;
            entry.autoImages = true;
        }

        @Override
        protected EntryBuilder applyUrl(String url) {
            return setUrl(url);
        }

        @Override
        protected EntryBuilder applyAutoImages(boolean autoImages) {
            entry.setAutoImages(autoImages);
            return this;
        }

        protected EntryImplBuilder setId(long id) {
            entry.setId(id);
            return this;
        }

        @Override
        protected EntryBuilder applyTitle(String title) {
            return setTitle(title);
        }

        protected EntryImplBuilder setFullText(boolean fullText) {
            entry.setFullText(fullText);
            return this;
        }

        @Override
        protected EntryBuilder applyLink(String link) {
            return setLink(link);
        }

        @Override
        protected EntryBuilder applyImage(String image) {
            return setImage(image);
        }

        protected EntryImplBuilder setUrl(String url) {
            entry.setUrl(url);
            return this;
        }

        protected EntryImplBuilder setTitle(String title) {
            entry.setTitle(title);
            return this;
        }

        protected EntryImplBuilder setLink(String link) {
            entry.setLink(link);
            return this;
        }

        protected EntryImplBuilder setImage(String image) {
            entry.setImage(image);
            return this;
        }
    }

    /**
     * Extends the raw factory type; each create() returns a new builder, so no two callers share
     * one.
     */
    public static class EntryImplBuilderFactory extends EntryBuilderFactory {

        @Override
        public EntryBuilder create() {
            return createBuilder();
        }

        public EntryImplBuilder createBuilder() {
            return new EntryImplBuilder();
        }

    }
}
