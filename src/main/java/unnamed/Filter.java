/*
 * Defines a filter rule as an ordered, identifiable value that can test a string, together with a
 * builder protocol for creating it. Concrete builders implement the protected apply* hooks and
 * buildFilter, and inherit the public chaining methods and the ensureNotBuilt guard.
 * FilterBuilderFactory gives a typed way to get a fresh builder of one concrete kind.
 */
package unnamed;

/**
 * Read view of a filter rule. How the pattern is applied is defined by matches().
 */
public interface Filter extends Identifiable, Ordered {

    String getPattern();

    /**
     * The only setter in the interface; all other methods read the rule.
     */
    void setOrder(int order);

    boolean matches(String value);

    boolean isRegex();

    boolean isForTitle();

    boolean isAllow();

    /**
     * Each create() call is meant to supply a new builder of type T, so one rule does not share
     * builder state with another.
     */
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

        public Filter build() {
            return buildFilter();
        }

        protected abstract FilterBuilder applyOrder(int order);

        protected abstract FilterBuilder applyId(long id);

        protected abstract FilterBuilder applyPattern(String pattern);

        public FilterBuilder withForTitle(boolean forTitle) {
            ensureNotBuilt();
            return applyForTitle(forTitle);
        }

        protected abstract Filter buildFilter();

        public FilterBuilder withAllow(boolean allow) {
            ensureNotBuilt();
            return applyAllow(allow);
        }

        @Override
        protected Object create() {
            // LazyHolder's create hook gets the filter produced by build().
            return build();
        }

        protected abstract FilterBuilder applyRegex(boolean regex);

        protected abstract FilterBuilder applyForTitle(boolean forTitle);

        protected abstract FilterBuilder applyAllow(boolean allow);

    }
}
