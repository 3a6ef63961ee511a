/*
 * Base for objects identified by a long id that defaults to 0. Two entities are equal only with
 * the same runtime class and the same id, and the hash is 31 times the id cast to int, so id 2
 * gives 62.
 */
package unnamed;

/**
 * Entity
 */
public abstract class Entity implements Identifiable {
    protected long mId;

    public Entity() {
        this(0);
    }

    public Entity(long mId) {
        this.mId = mId;
    }

    @Override
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    @Override
    public int hashCode() {
        return (int) (31 * mId);
    }

    @Override
    public boolean equals(Object other) {
        boolean result = true;

        if (other == this) {
            result = true;
        } else if (other == null) {
            result = false;
        } else if (other.getClass() != this.getClass() || ((Entity) other).mId != mId) {
            result = false;
        }

        return result;
    }
}
