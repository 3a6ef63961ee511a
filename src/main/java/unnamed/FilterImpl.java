/*
 * Holds a filter that tests a string against either a regular expression or a list of
 * comma-separated keywords; allow, forTitle and order are only stored for callers. Identity is the
 * inherited id alone, for both equals and hashCode. A private constructor means instances come
 * from the nested builder, which in turn comes from the nested factory. The builder writes into
 * one held filter and returns it as is.
 */
package unnamed;

import java.util.regex.Pattern;

public class FilterImpl extends Entity implements Filter {

    private boolean regex;
    private String pattern;
    private boolean forTitle;
    private boolean allow;
    private int order;

    /**
     * Not serialized; rebuilt from the pattern on the first keyword match after it is set.
     */
    private transient String[] keywords = null;

    /**
     * Private, so only code inside FilterImpl, namely its builder, can create filters.
     */
    private FilterImpl() {
    }

    @Override
    public String getPattern() {
        return pattern;
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    public void setRegex(boolean regex) {
        this.regex = regex;
    }

    /**
     * A blank value or a blank pattern never matches. forTitle and allow are not consulted here.
     */
    @Override
    public boolean matches(String value) {
        boolean matches = false;
        if ((!StringUtils.isBlank(value)) && (!StringUtils.isBlank(pattern))) {
            if (isRegex()) {
                // Compiled again on every call. find() lets the pattern match anywhere in value,
                // and an invalid pattern throws PatternSyntaxException from here.
                final Pattern pat = Pattern.compile(pattern);
                matches = pat.matcher(value).find();
            } else {
                // Keywords are upper-cased once and cached, while value is upper-cased on each
                // call, so the test ignores case. Example: "news,sport" gives NEWS and SPORT, and
                // "Sports today" matches through SPORT.
                if (keywords == null) {
                    keywords = pattern.toUpperCase().split(",");
                }
                value = value.toUpperCase();
                for (String keyword : keywords) {
                    if (value.contains(keyword)) {
                        matches = true;
                        break;
                    }
                }
            }
        }
        return matches;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
        // Clears the cache so the next keyword match splits the new pattern.
        keywords = null;
    }

    public void setForTitle(boolean forTitle) {
        this.forTitle = forTitle;
    }

    @Override
    public boolean isRegex() {
        return regex;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    @Override
    public boolean isForTitle() {
        return forTitle;
    }

    @Override
    public boolean isAllow() {
        return allow;
    }

    /**
     * Same runtime class and same id; the pattern and flags are ignored.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEquals;
        if (o == this) {
            isEquals = true;
        } else if (o == null) {
            isEquals = false;
        } else if (o.getClass() == this.getClass()) {
            final FilterImpl other = (FilterImpl) o;
            isEquals = other.getId() == getId();
        } else {
            isEquals = false;
        }
        return isEquals;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public int hashCode() {
        // Works out to (int) (31 * mId), computed as a long before the narrowing cast; for
        // example, id 2 gives 62.
        final int prime = 31;
        int result = 0;
        // Only the id, as in equals.
        result = prime * result + (int) (prime * mId);
        return result;
    }

    /**
     * Its constructor is private, so only the factory in this class creates it; buildFilter
     * returns the held filter itself.
     */
    public static class FilterImplBuilder extends FilterBuilder {
        private FilterImpl filter;

        private FilterImplBuilder() {
            destroy();
        }

        @Override
        protected FilterBuilder applyOrder(int order) {
            filter.setOrder(order);
            return this;
        }

        @Override
        protected FilterBuilder applyId(long id) {
            return setId(id);
        }

        protected FilterImplBuilder setId(long id) {
            filter.setId(id);
            return this;
        }

        @Override
        protected FilterBuilder applyPattern(String pattern) {
            return setPattern(pattern);
        }

        protected FilterImplBuilder setPattern(String pattern) {
            filter.setPattern(pattern);
            return this;
        }

        @Override
        protected Filter buildFilter() {
            return filter;
        }

        @Override
        protected FilterBuilder applyRegex(boolean regex) {
            return setRegex(regex);
        }

        protected FilterImplBuilder setRegex(boolean regex) {
            filter.setRegex(regex);
            return this;
        }

        @Override
        protected FilterBuilder applyForTitle(boolean forTitle) {
            return setForTitle(forTitle);
        }

        protected FilterImplBuilder setForTitle(boolean forTitle) {
            filter.setForTitle(forTitle);
            return this;
        }

        @Override
        protected FilterBuilder applyAllow(boolean allow) {
            return setAllow(allow);
        }

        protected FilterImplBuilder setAllow(boolean allow) {
            filter.setAllow(allow);
            return this;
        }

        @Override
        protected void destroy() {
            // A fresh filter denies, is not a regex, tests the content and has a null pattern, until the
            // with* methods set it.
            filter = new FilterImpl();
        }
    }


    /**
     * Each create() call returns a new builder.
     */
    public static class FilterImplBuilderFactory extends FilterBuilderFactory {

        @Override
        public FilterBuilder create() {
            return createBuilder();
        }

        public FilterImplBuilder createBuilder() {
            return new FilterImplBuilder();

        }

    }


}
