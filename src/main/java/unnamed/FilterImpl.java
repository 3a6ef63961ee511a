package unnamed;

import java.util.regex.Pattern;

/**
 * A filter matches by regular expression or by comma-separated keywords. Equality is by id alone.
 */
public class FilterImpl extends Entity implements Filter2 {

    private boolean regex;
    private String pattern;
    private boolean inverted;
    private boolean enabled;
    private int order;

    /**
     * Not serialized; rebuilt from the pattern on the first keyword match after it is set.
     */
    private transient String[] keywords = null;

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
     * A blank value or a blank pattern never matches. inverted and enabled are not consulted here.
     */
    @Override
    public boolean matches(String value) {
        boolean matches = false;
        if ((!StringUtils.isBlank(value)) && (!StringUtils.isBlank(pattern))) {
            if (isRegex()) {
                // Compiled on every call, so an invalid expression throws PatternSyntaxException
                // each time. find() matches anywhere in the value.
                final Pattern pat = Pattern.compile(pattern);
                matches = pat.matcher(value).find();
            } else {
                if (keywords == null) {
                    // Built once, at first use. Keywords are uppercased but not trimmed, so "a, b"
                    // yields "A" and " B", and the space is part of the second keyword.
                    keywords = pattern.toUpperCase().split(",");
                }
                // Uppercasing both sides makes the keyword test case-insensitive.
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
        keywords = null;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    @Override
    public boolean isRegex() {
        return regex;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isInverted() {
        return inverted;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEquals;
        if (o == this) {
            isEquals = true;
        } else if (o == null) {
            isEquals = false;
        } else if (o.getClass() == this.getClass()) {
            final FilterImpl other = (FilterImpl) o;
            // Compares ids only; the other fields are ignored.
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
        final int prime = 31;
        int result = 0;
        // Only the id, as in equals.
        result = prime * result + (int) (prime * mId);
        return result;
    }

    /**
     * The constructor is private, so only FilterImplBuilderFactory creates builders.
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
            return withId2(id);
        }

        protected FilterImplBuilder withId2(long id) {
            filter.setId(id);
            return this;
        }

        @Override
        protected FilterBuilder applyPattern(String pattern) {
            return withPattern2(pattern);
        }

        protected FilterImplBuilder withPattern2(String pattern) {
            filter.setPattern(pattern);
            return this;
        }

        @Override
        protected Filter2 buildFilter() {
            return filter;
        }

        @Override
        protected FilterBuilder applyRegex(boolean regex) {
            return withRegex2(regex);
        }

        protected FilterImplBuilder withRegex2(boolean regex) {
            filter.setRegex(regex);
            return this;
        }

        @Override
        protected FilterBuilder applyInverted(boolean inverted) {
            return withInverted2(inverted);
        }

        protected FilterImplBuilder withInverted2(boolean inverted) {
            filter.setInverted(inverted);
            return this;
        }

        @Override
        protected FilterBuilder applyEnabled(boolean enabled) {
            return withEnabled2(enabled);
        }

        protected FilterImplBuilder withEnabled2(boolean enabled) {
            filter.setEnabled(enabled);
            return this;
        }

        @Override
        protected void destroy() {
            // A fresh filter is disabled, non-regex, non-inverted, with a null pattern, until the
            // with* methods set it.
            filter = new FilterImpl();
        }
    }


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
