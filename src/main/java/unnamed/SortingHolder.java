/*
 * Keeps per-id sort types for special lists, feed groups and topic groups in one lazily created
 * shared instance. The constructor parses a single stored string of ";"-separated entries such as
 * "fg5=2", routing each by its two-letter prefix into one of three concurrent maps. Callers change
 * the maps returned by the getters directly and then call save, which writes all three maps back
 * in the same format.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SortingHolder {
    private static SortingSettings instance;

    private SortingHolder() {
    }

    public static SortingSettings getInstance() {
        if (instance == null) {
            synchronized (SortingHolder.class) {
                if (instance == null) {
                    instance = new SortingSettings();
                }
            }
        }
        return instance;
    }

    public static final class SortingSettings {
        private final Map<Long, Integer> specialSorts;
        private final Map<Long, Integer> feedGroupSorts;
        private final Map<Long, Integer> topicGroupSorts;

        /**
         * Example: "fg5=2;sp3=7;xx9=1" stores 5→2 in feedGroupSorts and 3→1 in specialSorts, since
         * 7 is out of range. It drops "xx9", because an unknown prefix leaves id at 0. A key with
         * no number, or one that does not parse, also gives id 0 and is dropped.
         */
        private SortingSettings() {
            final String sortings = Preferences.getString("com.mirero.news.sorting-types", null);
            final String[] array = StringUtils.isBlank(sortings) ? null : sortings.split(";");

            specialSorts = new ConcurrentHashMap<Long, Integer>();
            feedGroupSorts = new ConcurrentHashMap<Long, Integer>();
            topicGroupSorts = new ConcurrentHashMap<Long, Integer>();
            if (!CollectionUtils.isEmpty(array)) {
                for (String s : array) {
                    String[] tmp = s.split("=");
                    String key = tmp[0];

                    if (!StringUtils.isBlank(key)) {
                        Map<Long, Integer> map = specialSorts;
                        long id = 0;

                        if (key.startsWith("fg")) {
                            id = NumberUtils.parseLongOrDefault(key.substring(
                                    "fg".length()), 0);
                            map = feedGroupSorts;
                        } else if (key.startsWith("tg")) {
                            id = NumberUtils.parseLongOrDefault(key.substring(
                                    "tg".length()), 0);
                            map = topicGroupSorts;
                        } else if (key.startsWith("sp")) {
                            id = NumberUtils.parseLongOrDefault(key.substring(
                                    "sp".length()), 0);
                        }

                        if (id != 0) {
                            // An entry with no "=" part gets the default type 1.
                            map.put(id, parseSortType(tmp.length < 2 ? null : tmp[1]));
                        }
                    }
                }
            }
        }

        /**
         * A blank or non-numeric value, or any value outside 1..2, becomes 1.
         */
        private int parseSortType(String stringType) {
            int type = StringUtils.isBlank(stringType) ? 1 : NumberUtils.parseIntOrDefault(
                    stringType, 1);
            if (type < 1 || type > 2) {
                type = 1;
            }
            return type;
        }

        /**
         * Adds ";" before an entry only when the builder already holds text, so the output has no
         * leading separator.
         */
        private StringBuilder appendEntries(Map<Long, Integer> map, String prefix, StringBuilder sorts) {
            for (Map.Entry<Long, Integer> entry : map.entrySet()) {
                if (sorts.length() > 0) {
                    sorts.append(";");
                }
                sorts.append(prefix).append(entry.getKey()).append("=").append(entry.getValue());
            }
            return sorts;
        }

        public Map<Long, Integer> getSpecialSorts() {
            return specialSorts;
        }

        public Map<Long, Integer> getFeedGroupSorts() {
            return feedGroupSorts;
        }

        public Map<Long, Integer> getTopicGroupSorts() {
            return topicGroupSorts;
        }

        /**
         * The innermost call runs first, so special sorts are written before topic groups and
         * topic groups before feed groups. Synchronized so two saves do not interleave their
         * writes.
         */
        public synchronized void save() {
            StringBuilder sb = new StringBuilder();
            appendEntries(feedGroupSorts, "fg",
                    appendEntries(topicGroupSorts, "tg",
                            appendEntries(specialSorts, "sp", sb)));
            Preferences.putString("com.mirero.news.sorting-types", sb.toString(), true);
        }
    }
}
