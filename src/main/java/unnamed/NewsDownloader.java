/*
 * Declares a downloader that queues news by id, with a flag for images, and processes its tasks
 * with a Filter holding an id, a tag set and a cancelled flag.
 */
package unnamed;

import java.util.Set;

public interface NewsDownloader {
    /**
     * There is no setter for cancelled, so isCancelled stays false. Setters return this for chaining.
     */
    class Filter {

        private boolean cancelled;
        private long id;
        /**
         * Stored by reference; getTags returns this same set, or null until setTags is called.
         */
        private Set<String> tags;

        public long getId() {
            return id;
        }

        public Filter setId(long id) {
            this.id = id;
            return this;
        }

        public Filter setTags(Set<String> tags) {
            this.tags = tags;
            return this;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Set<String> getTags() {
            return tags;
        }
    }

    boolean addTask(long newsId, boolean downloadImages);

    boolean hasTask(long newsId);

    void processTasks(Filter filter);
}
