package unnamed;

/**
 * Read view of a filter rule. How the pattern is applied is defined by matches().
 */
public interface Filter2 extends Identifiable, Ordered {

    String getPattern();

    void setOrder(int order);

    boolean matches(String value);

    boolean isRegex();

    boolean isInverted();

    boolean isEnabled();

    abstract class FilterBuilderFactory<T extends FilterBuilder> {
        public abstract T create();
    }


    /**
     * Each public with* method calls ensureNotBuilt before delegating to the matching apply* hook.
     * create() returns build(), which returns buildFilter().
     */
    abstract class FilterBuilder extends LazyHolder {
        public FilterBuilder withOrder(int order) {
            ensureNotBuilt();
            return applyOrder(order);
        }

        public FilterBuilder withId(long id) {
            ensureNotBuilt();
            return applyId(id);
        }

        public FilterBuilder withPattern(String pattern) {
            ensureNotBuilt();
            return applyPattern(pattern);
        }

        public FilterBuilder withRegex(boolean regex) {
            ensureNotBuilt();
            return applyRegex(regex);
        }

        public Filter2 build() {
            return buildFilter();
        }

        protected abstract FilterBuilder applyOrder(int order);

        protected abstract FilterBuilder applyId(long id);

        protected abstract FilterBuilder applyPattern(String pattern);

        public FilterBuilder withInverted(boolean inverted) {
            ensureNotBuilt();
            return applyInverted(inverted);
        }

        protected abstract Filter2 buildFilter();

        public FilterBuilder withEnabled(boolean enabled) {
            ensureNotBuilt();
            return applyEnabled(enabled);
        }

        @Override
        protected Object create() {
            return build();
        }

        protected abstract FilterBuilder applyRegex(boolean regex);

        protected abstract FilterBuilder applyInverted(boolean inverted);

        protected abstract FilterBuilder applyEnabled(boolean enabled);

    }
}
