package unnamed;

import java.util.Set;

public interface ReadStateStore {
    /**
     * There is no setter for enabled, so isEnabled stays false. Setters return this for chaining.
     */
    class Filter {

        private boolean enabled;
        private long id;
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

        public boolean isEnabled() {
            return enabled;
        }

        public Set<String> getTags() {
            return tags;
        }
    }

    boolean setSelected(long articleId, boolean selected);

    boolean isSelected(long id);

    void apply(Filter filter);
}
