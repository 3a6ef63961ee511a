/*
 * Builds its value on the first get and keeps it until reset, which runs destroy and then clears
 * it so the next get calls create again; ensureNotBuilt throws once a value exists.
 */
package unnamed;

public abstract class LazyHolder<T> {
    protected T instance = null;

    protected abstract T create();

    protected abstract void destroy();

    public T get() {
        if (instance == null) instance = create();

        return instance;
    }

    public void reset() {
        destroy();

        //noinspection ConstantConditions
        this.instance = null;
    }

    protected void ensureNotBuilt() {
        if (instance != null)
            throw new IllegalStateException("Instance are already build");
    }
}
