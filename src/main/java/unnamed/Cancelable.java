package unnamed;

/**
 * Interface lock repetition event
 */
public interface Cancelable {
    /**
     * ListenerDispatcher checks this before each listener and stops at the first true.
     */
    boolean isCancelled();
}
