/*
 * Declares the read contract of an entry, its fixed states with integer codes, and an abstract
 * builder. Each public with* method calls the inherited ensureNotBuilt and then delegates to a
 * protected apply* hook that a subclass implements. withActive instead maps the flag to a state
 * through applyState. The inherited create() hook returns build(), which returns buildEntry().
 */
package unnamed;

import java.util.Date;

public interface Entry extends Identifiable, Ordered {
    String getUrl();

    /**
     * The only mutator in this interface.
     */
    void setOrder(int order);

    String getTitle();

    String getLink();

    /**
     * Returns the main image. If the images is null, entry have no main image
     *
     * @return image url
     */
    String getImage();

    EntryState getState();

    long getParentId();

    boolean isFullText();

    boolean isAutoImages();

    abstract class EntryBuilderFactory<T extends EntryBuilder> {
        public abstract T create();
    }

    /**
     * There is no equals override, so states compare by identity; the constructor is
     * package-private, so only this package can make new instances.
     */
    final class EntryState {
        public static final EntryState INACTIVE = new EntryState(0);
        public static final EntryState PENDING = new EntryState(1);
        public static final EntryState RUNNING = new EntryState(2);
        public static final EntryState DONE = new EntryState(3);
        public static final EntryState FAILED = new EntryState(4);
        public static final EntryState ACTIVE = new EntryState(5);

        private int code;

        EntryState(int code) {
            this.code = code;
        }

        /**
         * Codes 1 to 5 map to their states; 0 and any other value, including negative ones, give
         * INACTIVE.
         */
        public static EntryState fromCode(int code) {
            EntryState state;

            if (code == 1) {
                state = PENDING;
            } else if (code == 2) {
                state = RUNNING;
            } else if (code == 3) {
                state = DONE;
            } else if (code == 4) {
                state = FAILED;
            } else if (code == 5) {
                state = ACTIVE;
            } else {
                state = INACTIVE;
            }

            return state;
        }

        public int getCode() {
            return code;
        }
    }

    abstract class EntryBuilder extends LazyHolder {

        /**
         * Written by withActive; the entry itself sees it only through the state chosen there.
         */
        private boolean active = false;

        public EntryBuilder withOrder(int order) {
            ensureNotBuilt();
            return applyOrder(order);
        }

        public EntryBuilder withId(long id) {
            ensureNotBuilt();
            return applyId(id);
        }

        protected abstract EntryBuilder applyState(EntryState state);

        public EntryBuilder withUrl(String url) {
            ensureNotBuilt();
            return applyUrl(url);
        }

        public EntryBuilder withPublishDate(Date publishDate) {
            ensureNotBuilt();
            return applyPublishDate(publishDate);
        }

        /**
         * Sets the state to ACTIVE or INACTIVE through applyState, ignores the hook's return value
         * and returns this.
         */
        public EntryBuilder withActive(boolean active) {
            ensureNotBuilt();
            this.active = active;
            applyState(active ? Entry.EntryState.ACTIVE : Entry.EntryState.INACTIVE);
            return this;
        }

        /**
         * Protected, which in Java also lets this package call it; the create() override routes
         * here.
         */
        protected Entry build() {
            return buildEntry();
        }

        protected abstract EntryBuilder applyOrder(int order);

        public EntryBuilder withParentId(long parentId) {
            ensureNotBuilt();
            return applyParentId(parentId);
        }

        public EntryBuilder withTitle(String title) {
            ensureNotBuilt();
            return applyTitle(title);
        }

        protected abstract EntryBuilder applyPublishDate(Date publishDate);

        public EntryBuilder withFullText(boolean fullText) {
            ensureNotBuilt();
            return applyFullText(fullText);
        }

        protected abstract Entry buildEntry();

        protected abstract EntryBuilder applyId(long id);

        public EntryBuilder withLink(String link) {
            ensureNotBuilt();
            return applyLink(link);
        }

        public EntryBuilder withAutoImages(boolean autoImages) {
            ensureNotBuilt();
            return applyAutoImages(autoImages);
        }

        @Override
        protected Object create() {
            return build();
        }

        protected abstract EntryBuilder applyParentId(long parentId);

        public EntryBuilder withImage(String image) {
            ensureNotBuilt();
            return applyImage(image);
        }

        protected abstract EntryBuilder applyFullText(boolean fullText);

        protected abstract EntryBuilder applyUrl(String url);

        protected abstract EntryBuilder applyAutoImages(boolean autoImages);

        protected abstract EntryBuilder applyTitle(String title);

        protected abstract EntryBuilder applyLink(String link);

        protected abstract EntryBuilder applyImage(String image);

    }
}
