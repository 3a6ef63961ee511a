package unnamed;

/**
 * ListenerDispatcher calls the callback for each listener and stops once the event is cancelled.
 */
public interface Dispatcher<E extends Cancelable, T> extends Subscribable<T> {
    /**
     * Public api for distribute event to all subscribers
     */
    void dispatch(E event, EventCallback<E, T> callback);
}
