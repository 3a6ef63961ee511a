/*
 * Declares a news item whose fields are fixed by a builder, and an abstract factory that produces
 * builders. ModelBuilders holds one such factory and casts each builder it creates to the caller's
 * type. A subclass of FeedBuilder supplies the assign* hooks and buildFeed; the with* methods only
 * guard and delegate. read and favorite are the two fields with setters on the item, so a builder
 * sets only their starting values.
 */
package unnamed;

import java.util.Date;

/**
 * Read view of a news item. Only read and favorite can be changed after building.
 */
public interface Feed extends Identifiable {
    String getTitle();

    void setRead(boolean read);

    String getDescription();

    void setFavorite(boolean favorite);

    String getContent();

    Date getDate();

    String getLink();

    String getImage();

    boolean isRead();

    boolean isFavorite();

    String getAuthor();

    String getEnclosure();

    String getDiscussion();

    Date getDiscussionDate();

    /**
     * Generic over the builder type that a subclass produces; ModelBuilders calls create() through
     * a raw reference and casts the result.
     */
    abstract class FeedBuilderFactory<T extends FeedBuilder> {
        public abstract T create();
    }

    /**
     * Each public with* method calls ensureNotBuilt before delegating to the matching assign* hook,
     * which subclasses implement. create() returns build(), which returns buildFeed().
     */
    abstract class FeedBuilder extends LazyHolder {

        public FeedBuilder withId(long id) {
            ensureNotBuilt();
            return assignId(id);
        }

        public FeedBuilder withTitle(String title) {
            ensureNotBuilt();
            return assignTitle(title);
        }

        public FeedBuilder withDate(Date date) {
            ensureNotBuilt();
            return assignDate(date);
        }

        /**
         * Feed also exposes setRead and setFavorite, so this value and the one from withFavorite
         * can change after building.
         */
        public FeedBuilder withRead(boolean read) {
            ensureNotBuilt();
            return assignRead(read);
        }

        /**
         * Protected, which in Java also admits callers in this package.
         */
        protected Feed build() {
            return buildFeed();
        }

        protected abstract FeedBuilder assignId(long id);

        public FeedBuilder withDescription(String description) {
            ensureNotBuilt();
            return assignDescription(description);
        }

        public FeedBuilder withDiscussionDate(Date discussionDate) {
            ensureNotBuilt();
            return assignDiscussionDate(discussionDate);
        }

        public FeedBuilder withFavorite(boolean favorite) {
            ensureNotBuilt();
            return assignFavorite(favorite);
        }

        /**
         * The subclass decides what object is returned; the base class adds nothing around it.
         */
        protected abstract Feed buildFeed();

        public FeedBuilder withContent(String content) {
            ensureNotBuilt();
            return assignContent(content);
        }

        protected abstract FeedBuilder assignDate(Date date);

        protected abstract FeedBuilder assignRead(boolean read);

        @Override
        protected Object create() {
            return build();
        }

        protected abstract FeedBuilder assignDiscussionDate(Date date);

        protected abstract FeedBuilder assignFavorite(boolean favorite);

        public FeedBuilder withLink(String link) {
            ensureNotBuilt();
            return assignLink(link);
        }

        public FeedBuilder withImage(String image) {
            ensureNotBuilt();
            return assignImage(image);
        }

        public FeedBuilder withAuthor(String author) {
            ensureNotBuilt();
            return assignAuthor(author);
        }

        public FeedBuilder withEnclosure(String enclosure) {
            ensureNotBuilt();
            return assignEnclosure(enclosure);
        }

        public FeedBuilder withDiscussion(String discussion) {
            ensureNotBuilt();
            return assignDiscussion(discussion);
        }

        protected abstract FeedBuilder assignTitle(String title);

        protected abstract FeedBuilder assignDescription(String description);

        protected abstract FeedBuilder assignContent(String content);

        protected abstract FeedBuilder assignLink(String link);

        protected abstract FeedBuilder assignImage(String image);

        protected abstract FeedBuilder assignAuthor(String author);

        protected abstract FeedBuilder assignEnclosure(String enclosure);

        protected abstract FeedBuilder assignDiscussion(String discussion);

    }
}
