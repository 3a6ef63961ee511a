/*
 * Declares a two-argument acceptance check plus two helper types: Status, a closed set of
 * integer-coded constants compared by code, and Callback, a progress sink that reports total and
 * current counts and has a done check.
 */
package unnamed;

public interface Outcome<T, V> {
    boolean accepts(boolean export, T value);

    public final class Status {
        public static final Status ONE = new Status(1);
        public static final Status TWO = new Status(2);
        public static final Status THREE = new Status(3);
        public static final Status FOUR = new Status(4);

        public static final Status MINUS_ONE = new Status(-1);
        public static final Status MINUS_TWO = new Status(-2);

        private int code;

        private Status(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only to another Status with the same code; hashCode scales that code by 31 to
            // stay consistent with this.
            return (o == this) || (o != null && o.getClass() == getClass() && ((Status) o).getCode() == getCode());
        }

        @Override
        public int hashCode() {
            return getCode() * 31;
        }
    }


    public interface Callback {
        public void onUpdate(int total, int current);

        boolean isDone();
    }
}
