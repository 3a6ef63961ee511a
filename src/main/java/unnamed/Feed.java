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

        public FeedBuilder withLastUpdated(Date lastUpdated) {
            ensureNotBuilt();
            return assignLastUpdated(lastUpdated);
        }

        public FeedBuilder withEnabled(boolean enabled) {
            ensureNotBuilt();
            return assignEnabled(enabled);
        }

        protected Feed build() {
            return buildFeed();
        }

        protected abstract FeedBuilder assignId(long id);

        public FeedBuilder withUrl(String url) {
            ensureNotBuilt();
            return assignUrl(url);
        }

        public FeedBuilder withCreated(Date created) {
            ensureNotBuilt();
            return applyCreated(created);
        }

        public FeedBuilder withHidden(boolean hidden) {
            ensureNotBuilt();
            return assignHidden(hidden);
        }

        protected abstract Feed buildFeed();

        public FeedBuilder withDescription(String description) {
            ensureNotBuilt();
            return assignDescription(description);
        }

        protected abstract FeedBuilder assignLastUpdated(Date lastUpdated);

        protected abstract FeedBuilder assignEnabled(boolean enabled);

        @Override
        protected Object create() {
            return build();
        }

        protected abstract FeedBuilder applyCreated(Date date);

        protected abstract FeedBuilder assignHidden(boolean hidden);

        public FeedBuilder withLanguage(String language) {
            ensureNotBuilt();
            return assignLanguage(language);
        }

        public FeedBuilder withCategory(String category) {
            ensureNotBuilt();
            return assignCategory(category);
        }

        public FeedBuilder withDisplayName(String displayName) {
            ensureNotBuilt();
            return assignDisplayName(displayName);
        }

        public FeedBuilder withIcon(String icon) {
            ensureNotBuilt();
            return assignIcon(icon);
        }

        public FeedBuilder withSource(String source) {
            ensureNotBuilt();
            return assignSource(source);
        }

        protected abstract FeedBuilder assignTitle(String title);

        protected abstract FeedBuilder assignUrl(String url);

        protected abstract FeedBuilder assignDescription(String description);

        protected abstract FeedBuilder assignLanguage(String language);

        protected abstract FeedBuilder assignCategory(String category);

        protected abstract FeedBuilder assignDisplayName(String displayName);

        protected abstract FeedBuilder assignIcon(String icon);

        protected abstract FeedBuilder assignSource(String source);

    }
}
