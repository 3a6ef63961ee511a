package unnamed;

/**
 * Interface support of message sending <tt>EventCallback</tt>
 */
public interface Subscribable<T> {
    /**
     * VALUE_ONE is the priority ListenerRegistry.addListener passes. Interface fields are
     * implicitly public static final.
     */
    Integer VALUE_ONE = 1;
    Integer VALUE_TWO = 2;
    Integer VALUE_THREE = 3;
    Integer VALUE_FOUR = 4;
    Integer VALUE_FIVE = 5;

    /**
     * Add listener
     */
    boolean addListener(T listener);
}
