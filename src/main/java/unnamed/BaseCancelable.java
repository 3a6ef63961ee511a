package unnamed;

/**
 * A standard implementation of Cancelable.
 */
public abstract class BaseCancelable implements Cancelable {
    protected boolean cancelled;

    public BaseCancelable() {
        cancelled = false;
    }

    /**
     * Cancel lock
     */
    public void cancel() {
        // Cancellation is one-way, and nothing here resets the flag.
        cancelled = true;
    }

    /**
     * Check cancel lock
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
