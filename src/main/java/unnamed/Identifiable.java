package unnamed;

/**
 * Interface identificators
 */
public interface Identifiable {
    /**
     * Entity returns 0 until an id is set.
     */
    long getId();
}
