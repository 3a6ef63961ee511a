/*
 * Delivers an event to each registered listener in registration order through a callback, holding
 * the listener list's lock the whole time; it stops as soon as the event reports cancelled and
 * does nothing while disabled.
 */
package unnamed;

public class ListenerDispatcher<E extends Cancelable, T> extends ListenerRegistry<T> implements Dispatcher<E, T> {
    protected transient volatile boolean enabled = true;

    public void dispatch(E event, EventCallback<E, T> callback) {
        if (enabled) {
            synchronized (listeners) {
                if (!CollectionUtils.isEmpty(listeners)) {
                    for (T listener : listeners) {
                        if (!event.isCancelled())
                            callback.onEvent(event, listener);
                        else return;
                    }
                }
            }
        }
    }

    public int size() {
        return listeners.size();
    }
}
