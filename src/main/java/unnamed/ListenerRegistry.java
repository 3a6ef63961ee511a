/*
 * Keeps listeners in a Vector without duplicates; add and remove each do their membership check
 * and their change inside one lock on the list, so no other thread can change it in between.
 */
package unnamed;

import java.util.List;
import java.util.Vector;

public abstract class ListenerRegistry<T> implements Subscribable<T> {
    protected final transient List<T> listeners;

    public ListenerRegistry() {
        listeners = new Vector<T>();
    }

    protected void forEach(Consumer<T> consumer) {
        if (!CollectionUtils.isEmpty(listeners)) {
            for (T listener : listeners) {
                consumer.accept(listener);
            }
        }
    }

    @Override
    public boolean addListener(T listener) {
        return addListenerWithPriority(listener, VALUE_ONE);
    }

    public boolean addListenerWithPriority(T listener, Integer priority) {
        Preconditions.requireNonNull(listener, "The listener is null");

        boolean added = false;

        synchronized (this.listeners) {
            // Membership uses equals, so adding an equal listener a second time returns false and
            // leaves one entry.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);

                added = true;
            }
        }

        return added;
    }

    public boolean removeListener(T listener) {
        Preconditions.requireNonNull(listener, "The listener is null");

        boolean removed = false;

        synchronized (this.listeners) {
            if (this.listeners.contains(listener)) {
                // The contains check makes removing an absent listener return false without
                // touching the list; remove drops only the first equal entry.
                removed = this.listeners.remove(listener);
            }
        }

        return removed;
    }

    public interface Consumer<T> {
        void accept(T t);
    }
}
