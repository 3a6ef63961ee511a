package unnamed;

import java.util.Set;

/**
 * Turns settings into a Result made of a code, a label and a tag set.
 */
public interface Resolver {
    Result resolve(Settings billingSettings);

    final class Result {
        private final String code;
        private final String label;
        private final Set<String> tags;

        /**
         * References are kept as passed; the tag set is not copied.
         */
        public Result(String code, String label, Set<String> tags) {
            this.code = code;
            this.label = label;
            this.tags = tags;
        }

        public String getCode() {
            return code;
        }

        public Set<String> getTags() {
            return tags;
        }

        public String getLabel() {
            return label;
        }
    }
}
