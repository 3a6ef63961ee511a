package unnamed;

/**
 * A row of an {@link ItemDialog}, known by its id.
 */
public abstract class ListEntry implements Identifiable {
    private long id;

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
