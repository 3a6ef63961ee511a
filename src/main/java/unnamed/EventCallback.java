/*
 * Applies one dispatched event to one listener; dispatch calls it once per listener.
 */
package unnamed;

public interface EventCallback<E extends Cancelable, T> {
    void onEvent(E event, T listener);
}
