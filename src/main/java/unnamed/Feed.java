package unnamed;

import java.util.Date;

/**
 * Read view of a feed. Only enabled and hidden can be changed after building.
 */
public interface Feed extends Identifiable {
    String getTitle();

    void setEnabled(boolean enabled);

    String getUrl();

    void setHidden(boolean hidden);

    String getDescription();

    Date getLastUpdated();

    String getLanguage();

    String getCategory();

    boolean isEnabled();

    boolean isHidden();

    String getDisplayName();

    String getIcon();

    String getSource();

    Date getCreated();

    abstract class FeedBuilderFactory<T extends FeedBuilder> {
        public abstract T create();
    }

    /**
     * Each public with* method calls ensureNotBuilt before delegating to the matching apply* hook,
     * which subclasses implement. create() returns build(), which returns buildFeed().
     */
    abstract class FeedBuilder extends LazyHolder {

        public FeedBuilder withId(long id) {
            ensureNotBuilt();
            return applyId(id);
        }

        public FeedBuilder withTitle(String title) {
            ensureNotBuilt();
            return applyTitle(title);
        }

        public FeedBuilder withLastUpdated(Date lastUpdated) {
            ensureNotBuilt();
            return applyLastUpdated(lastUpdated);
        }

        public FeedBuilder withEnabled(boolean enabled) {
            ensureNotBuilt();
            return applyEnabled(enabled);
        }

        protected Feed build() {
            return buildFeed();
        }

        protected abstract FeedBuilder applyId(long id);

        public FeedBuilder withUrl(String url) {
            ensureNotBuilt();
            return applyUrl(url);
        }

        public FeedBuilder withCreated(Date created) {
            ensureNotBuilt();
            return applyCreated(created);
        }

        public FeedBuilder withHidden(boolean hidden) {
            ensureNotBuilt();
            return applyHidden(hidden);
        }

        protected abstract Feed buildFeed();

        public FeedBuilder withDescription(String description) {
            ensureNotBuilt();
            return applyDescription(description);
        }

        protected abstract FeedBuilder applyLastUpdated(Date lastUpdated);

        protected abstract FeedBuilder applyEnabled(boolean enabled);

        @Override
        protected Object create() {
            return build();
        }

        protected abstract FeedBuilder applyCreated(Date date);

        protected abstract FeedBuilder applyHidden(boolean hidden);

        public FeedBuilder withLanguage(String language) {
            ensureNotBuilt();
            return applyLanguage(language);
        }

        public FeedBuilder withCategory(String category) {
            ensureNotBuilt();
            return applyCategory(category);
        }

        public FeedBuilder withDisplayName(String displayName) {
            ensureNotBuilt();
            return applyDisplayName(displayName);
        }

        public FeedBuilder withIcon(String icon) {
            ensureNotBuilt();
            return applyIcon(icon);
        }

        public FeedBuilder withSource(String source) {
            ensureNotBuilt();
            return applySource(source);
        }

        protected abstract FeedBuilder applyTitle(String title);

        protected abstract FeedBuilder applyUrl(String url);

        protected abstract FeedBuilder applyDescription(String description);

        protected abstract FeedBuilder applyLanguage(String language);

        protected abstract FeedBuilder applyCategory(String category);

        protected abstract FeedBuilder applyDisplayName(String displayName);

        protected abstract FeedBuilder applyIcon(String icon);

        protected abstract FeedBuilder applySource(String source);

    }
}
