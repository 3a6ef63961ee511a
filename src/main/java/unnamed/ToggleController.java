/*
 * Holds an enabled flag and reports every enable or disable call to an optional ToggleListener,
 * even when the flag doesn't change.
 */
package unnamed;

public final class ToggleController {
    private boolean enabled;
    private ToggleListener listener;

    public ToggleController() {
        this(false);
    }

    /**
     * The listener is still null here, so construction notifies nobody; setListener reports the
     * current state instead.
     */
    public ToggleController(boolean enabled) {
        if(enabled) {
            enable();
        } else {
            disable();
        }
    }

    private void notifyListener() {
        if(listener != null) {
            if(enabled) {
                listener.onEnabled();
            } else {
                listener.onDisabled();
            }
        }
    }

    /**
     * Calls onEnabled or onDisabled at once for the current state.
     */
    public ToggleController setListener(ToggleListener listener) {
        this.listener = listener;
        notifyListener();
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() {
        enabled = true;
        if(listener != null) {
            listener.onEnabled();
        }
    }

    public void disable() {
        enabled = false;
        if(listener != null) {
            listener.onDisabled();
        }
    }
}
