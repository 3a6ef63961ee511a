/*
 * Holds two values of independent types, set once in the constructor and read through getters.
 */
package unnamed;

/**
 * Tuple
 */
public final class Pair<First, Second> {
    protected First first;
    protected Second second;

    public Pair(First first, Second second) {
        this.first = first;
        this.second = second;
    }

    public First getFirst() {
        return this.first;
    }

    public Second getSecond() {
        return this.second;
    }
}
